package net.brivaria.dietfix;

import java.util.ArrayList;

/**
 * A category of a meal; meal_count and category_count are its meal's and its own index in the
 * day's lists, and selected is "1" when the saved order chose it.
 */
public class MealCategories {
    String id, titleAr, titleEn, ordering, meal_id, active;
    ArrayList<MealCategoryItems> items;
    int meal_count, category_count;
    String selected;

    public MealCategories(String id, String titleAr, String titleEn, String ordering, String meal_id, String active,
                          ArrayList<MealCategoryItems> items, int meal_count, int category_count, String selected) {
        this.id = id;
        this.titleAr = titleAr;
        this.titleEn = titleEn;
        this.ordering = ordering;
        this.meal_id = meal_id;
        this.active = active;
        this.items = items;
        this.meal_count = meal_count;
        this.category_count = category_count;
        this.selected = selected;
    }

    public String getId() { return id; }
    public String getSelected() { return selected; }
}
