/*
 * Holds one add-on of a food item as the API's text values; selected is the only field that can
 * change after construction, through setSelected.
 */
package net.brivaria.dietfix;

/**
 * An add-on of a food item; selected is "1" while it is ticked.
 */
public class MealItemAddons {
    String id, titleAr, titleEn, code, photo, active, item_id, addon_id, selected;

    public MealItemAddons(String id, String titleAr, String titleEn, String code, String photo, String active,
                          String item_id, String addon_id, String selected) {
        this.id = id;
        this.titleAr = titleAr;
        this.titleEn = titleEn;
        this.code = code;
        this.photo = photo;
        this.active = active;
        this.item_id = item_id;
        this.addon_id = addon_id;
        this.selected = selected;
    }

    public String getId() { return id; }
    public String getSelected() { return selected; }

    /**
     * The flag is stored as given, so any value other than "1", null included, counts as unticked.
     */
    public void setSelected(String selected) { this.selected = selected; }
}
