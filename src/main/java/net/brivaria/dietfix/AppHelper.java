package net.brivaria.dietfix;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

/**
 * Date, text and view helpers shared by the screens. Dates are yyyy-MM-dd text, as the API sends
 * them.
 */
public class AppHelper {

    public static String getTodayDate() {
        return LocalDate.now().toString();
    }

    public static String getDateByIncrement(String date, int days) {
        return LocalDate.parse(date).plusDays(days).toString();
    }

    /**
     * True when date a is on or before date b; false when either is not a date.
     */
    public static boolean CheckDates(String a, String b) {
        try {
            return !LocalDate.parse(a).isAfter(LocalDate.parse(b));
        } catch (DateTimeParseException | NullPointerException e) {
            return false;
        }
    }

    /**
     * True when date a is before date b.
     */
    public static boolean compareTwoDates(String a, String b) {
        return LocalDate.parse(a).isBefore(LocalDate.parse(b));
    }

    /**
     * The earliest chosen day on or after today, the latest one when all are past, and "" when
     * there is none.
     */
    public static String getClosestValidDateFromToday() {
        String today = getTodayDate();
        for (String date : MealsSelection.arr_selectedDays) {
            if (CheckDates(today, date)) {
                return date;
            }
        }
        return MealsSelection.arr_selectedDays.isEmpty() ? "" : MealsSelection.arr_selectedDays.get(MealsSelection.arr_selectedDays.size() - 1);
    }

    /**
     * The next subscription starts the day after the current one ends; "" when the end is unknown.
     */
    public static String getNewSubscriptionStartingDate(String subscriptionEndDate) {
        return isEmptyString(subscriptionEndDate) ? "" : getDateByIncrement(subscriptionEndDate, 1);
    }

    public static boolean isAr(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar");
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    public static ArrayList<String> convertJsonArrayToArrayList(JSONArray jsonArray) {
        ArrayList<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.optString(i));
            }
        }
        return list;
    }

    /**
     * Drops the null and empty slots.
     */
    public static String[] removeNullValues(String[] values) {
        ArrayList<String> kept = new ArrayList<>();
        for (String value : values) {
            if (!isEmptyString(value)) {
                kept.add(value);
            }
        }
        return kept.toArray(new String[0]);
    }

    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300);
    }

    public static void collapse(View view) {
        view.animate().alpha(0f).setDuration(300).withEndAction(() -> view.setVisibility(View.GONE));
    }

    /**
     * Fades shown in and hidden out after delay milliseconds.
     */
    public static void crossfade(Context ctx, View shown, View hidden, long delay) {
        int duration = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);
        shown.setAlpha(0f);
        shown.setVisibility(View.VISIBLE);
        shown.animate().alpha(1f).setStartDelay(delay).setDuration(duration);
        hidden.animate().alpha(0f).setStartDelay(delay).setDuration(duration).withEndAction(() -> {
            hidden.setVisibility(View.GONE);
            hidden.setAlpha(1f);
        });
    }

    /**
     * Mirrors an arrow icon for Arabic's right-to-left layout.
     */
    public static void flipIcon(Context ctx, View view) {
        view.setRotationY(isAr(ctx) ? 180f : 0f);
    }
}
