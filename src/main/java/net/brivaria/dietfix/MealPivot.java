package net.brivaria.dietfix;

/**
 * Links a meal to the user's package.
 */
public class MealPivot {
    String package_id, meal_id;

    public MealPivot(String package_id, String meal_id) {
        this.package_id = package_id;
        this.meal_id = meal_id;
    }
}
