/*
 * Wraps an AppHost and the MealsSelection fragment so tests can drive the meals calendar by date.
 * Dates are yyyy-MM-dd strings counted from today. They serve as keys into the fragment's
 * date-to-position map and appear in the notice it shows once a day's meals are loaded. loaded
 * polls that notice, so opening a day is a click followed by that wait. api, serverDays and
 * savedItems read host.api answers directly to check what the server holds.
 */
package net.brivaria.dietfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apphost.AppHost;

/** Drives the meals calendar of an app started by AppHost, as a user would. */
class CalendarScreen {
    final AppHost host;
    /**
     * Read once, right after the menu entry opens; the cast throws if a fragment of another type
     * fills the content container.
     */
    final MealsSelection screen;

    /** Signs in with apiToken and opens menu entry 1 (meals calendar) or 2 (next subscription's). */
    CalendarScreen(String apiToken, int menuEntry) throws Exception {
        this(new AppHost(apiToken), menuEntry);
    }

    CalendarScreen(AppHost host, int menuEntry) {
        this.host = host;
        host.openMenuEntry(menuEntry);
        screen = (MealsSelection) host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /**
     * day(0) is LocalDate.now() printed as yyyy-MM-dd, and day(-1) is the day before it, matching
     * the keys of hashMap_date_index.
     */
    static String day(int offsetFromToday) {
        return LocalDate.now().plusDays(offsetFromToday).toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void loaded(String date) throws InterruptedException {
        // Only an exact match ends the wait, so a date formatted another way never satisfies it.
        host.waitFor(() -> screen.tv_notice.getText().toString().equals("Meals loaded for " + date));
    }

    View cell(String date) {
        // Unboxing the map's value throws NullPointerException for a date that has no cell.
        int position = screen.hashMap_date_index.get(date);
        RecyclerView strip = host.activity.findViewById(R.id.calendarRecyclerView);
        strip.scrollToPosition(position);
        // Advancing the main looper by 100 ms lets the strip lay out the scrolled-to holder;
        // otherwise findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    void open(String date) throws InterruptedException {
        // The wait must come after the click, since it looks for the new date's notice.
        cell(date).performClick();
        loaded(date);
    }

    /** Taps a cell and returns the warning that it shows. */
    String refusal(View control) {
        // Clearing first makes a tap that sets no warning return an empty string rather than an
        // older warning.
        screen.tv_warning.setText("");
        control.performClick();
        return screen.tv_warning.getText().toString();
    }

    View page(int meal, String itemTitle) {
        ViewPager pager = screen.ll_meals_container.getChildAt(meal).findViewById(R.id.vp_items);
        // Searches only the page views the ViewPager has attached, so an item title outside them
        // ends in AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.tv_meal_item_title).equals(itemTitle)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + itemTitle);
    }

    void select(int meal, String itemTitle) {
        page(meal, itemTitle).findViewById(R.id.btn_select).performClick();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Confirms the latest dialog and returns its message. */
    static String confirm() {
        Dialog dialog = dialog();
        // The message is read before the yes click, which may dismiss the dialog.
        String message = text(dialog.getWindow().getDecorView(), R.id.tv_msg);
        dialog.findViewById(R.id.btn_yes).performClick();
        return message;
    }

    JSONObject api(String endpoint, String date) throws Exception {
        // Always sends AppHost.SUBSCRIBER as the token, whatever token the screen was opened with.
        return host.api.answer("GET", endpoint, Map.of("api_token", AppHost.SUBSCRIBER, "day", date), new JSONObject());
    }

    List<String> serverDays(String endpoint) throws Exception {
        // An empty day is passed, and each entry's date is kept in the server's order.
        JSONArray days = api(endpoint, "").getJSONObject("data").getJSONArray("user_days");
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < days.length(); i++) {
            dates.add(days.getJSONObject(i).getString("date"));
        }
        return dates;
    }

    /** The item ids of a day's saved order, meal by meal. */
    List<String> savedItems(String endpoint, String date) throws Exception {
        JSONArray meals = api(endpoint, date).getJSONObject("data").getJSONArray("meals");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < meals.length(); i++) {
            // Takes the first item of each meal's first category, so each meal yields one id; a
            // meal with no category or item throws JSONException.
            items.add(meals.getJSONObject(i).getJSONArray("categories").getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("id"));
        }
        return items;
    }
}
