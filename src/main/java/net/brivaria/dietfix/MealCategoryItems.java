/*
 * Carries one food item of a meal category, with every value kept as the API's text, its add-ons,
 * its meal id and its place in the category. Most fields have getters; rating is the only field
 * with a setter, so it alone can change after construction. selected is a text flag, not a
 * boolean.
 */
package net.brivaria.dietfix;

import java.util.ArrayList;

/**
 * A food item of a category; item_count is its index in the category and selected is "1" when the
 * saved order chose it.
 */
public class MealCategoryItems {
    /**
     * The nutrition values and the rating stay text; any reader that needs a number must parse it,
     * and parsing fails on empty or non-numeric text.
     */
    String id, titleAr, titleEn, active, protien, fat, carb, calories, photo, detailsAr, detailsEn, category_id, rating;
    ArrayList<MealItemAddons> addons;
    String meal_id;
    int item_count;
    String selected;

    public MealCategoryItems(String id, String titleAr, String titleEn, String active, String protien, String fat,
                             String carb, String calories, String photo, String detailsAr, String detailsEn,
                             String category_id, String rating, ArrayList<MealItemAddons> addons, String meal_id,
                             int item_count, String selected) {
        this.id = id;
        this.titleAr = titleAr;
        this.titleEn = titleEn;
        this.active = active;
        this.protien = protien;
        this.fat = fat;
        this.carb = carb;
        this.calories = calories;
        this.photo = photo;
        this.detailsAr = detailsAr;
        this.detailsEn = detailsEn;
        this.category_id = category_id;
        this.rating = rating;
        this.addons = addons;
        this.meal_id = meal_id;
        this.item_count = item_count;
        this.selected = selected;
    }

    public String getId() { return id; }
    public String getTitleAr() { return titleAr; }
    public String getTitleEn() { return titleEn; }
    public String getActive() { return active; }
    public String getProtien() { return protien; }
    public String getFat() { return fat; }
    public String getCarb() { return carb; }
    public String getCalories() { return calories; }
    public String getPhoto() { return photo; }
    public String getDetailsAr() { return detailsAr; }
    public String getDetailsEn() { return detailsEn; }
    public String getCategory_id() { return category_id; }
    public String getRating() { return rating; }
    public int getItem_count() { return item_count; }
    public String getSelected() { return selected; }

    /**
     * Replaces the stored rating text; nothing checks that the new value is numeric.
     */
    public void setRating(String rating) { this.rating = rating; }
}
