/*
 * Holds one meal as parsed from the API, with its link to the user's package and its categories;
 * only the id has a getter, and code in the same package reads the other fields directly.
 */
package net.brivaria.dietfix;

import java.util.ArrayList;

/**
 * One meal of a day (breakfast, lunch ...) with its categories of items.
 */
public class Meal {
    String id, titleAr, titleEn, ordering, active;
    MealPivot pivot;
    ArrayList<MealCategories> categories;

    public Meal(String id, String titleAr, String titleEn, String ordering, String active, MealPivot pivot,
                ArrayList<MealCategories> categories) {
        this.id = id;
        this.titleAr = titleAr;
        this.titleEn = titleEn;
        this.ordering = ordering;
        this.active = active;
        this.pivot = pivot;
        this.categories = categories;
    }

    public String getId() { return id; }
}
