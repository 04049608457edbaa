/*
 * Tests the meals calendar through CalendarScreen: choosing, refusing and replacing days, picking
 * one item per meal with add-ons, saving, random food, the guide dialog and the next
 * subscription's calendar. Each test opens the app, waits for today's meals and then acts on date
 * offsets from today. The expected messages and counts therefore depend on the subscriber's day
 * layout. curSelectedDate, arr_selectedDays and hashMap_isMealSelected are static fields of
 * MealsSelection. Saved results are read back from the server through CalendarScreen.api.
 */
package net.brivaria.dietfix;

import static net.brivaria.dietfix.CalendarScreen.confirm;
import static net.brivaria.dietfix.CalendarScreen.day;
import static net.brivaria.dietfix.CalendarScreen.dialog;
import static net.brivaria.dietfix.CalendarScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import apphost.AppHost;

/**
 * The stand-in's subscriber has chosen days at -3, -1, 0, 2, 4, 5, 7 (frozen), 9 (frozen), 10, 12,
 * 14 and 15 days from today, with meals saved for -3, 0, 2 and 4; the next subscription starts
 * 16 days from today.
 */
@RunWith(RobolectricTestRunner.class)
public class MealsSelectionTest {
    private CalendarScreen calendar;
    private MealsSelection screen;

    private void open(String apiToken, int menuEntry) throws Exception {
        calendar = new CalendarScreen(apiToken, menuEntry);
        screen = calendar.screen;
    }

    private void openOn(String date) throws Exception {
        open(AppHost.SUBSCRIBER, 1);
        calendar.loaded(day(0));
        // The screen always opens on today, so another date is opened only after today's notice
        // has appeared.
        if (!date.equals(day(0))) {
            calendar.open(date);
        }
    }

    @After
    public void stop() {
        calendar.host.close();
    }

    @Test
    public void opensOnTodayWithItsSavedMealsAndTheGuideCounts() throws Exception {
        openOn(day(0));
        int cells = 0;
        // The strip covers this month and the next twelve. Twelve consecutive months hold 365 or
        // 366 days, and the thirteenth adds 28 to 31, so the size is between 393 and 397.
        for (int i = 0; i < 13; i++) {
            cells += YearMonth.now().plusMonths(i).lengthOfMonth();
        }
        assertEquals(cells, screen.arr_daysInMonth.size());
        assertEquals(day(0), MealsSelection.curSelectedDate);
        assertEquals(12, MealsSelection.arr_selectedDays.size());
        assertEquals(3, screen.ll_meals_container.getChildCount());
        // Index [meal][2] holds the chosen item id; today's saved breakfast is item 101, Omelette.
        assertEquals("101", screen.arr_selected_meals[0][2]);
        assertEquals("Selected", text(calendar.page(0, "Omelette"), R.id.btn_select));
        assertEquals(View.GONE, screen.btn_save.getVisibility());
        assertEquals("Selected days: 12", screen.calendarOptList.get(1));
        // 4 of the 12 days have saved meals: days −3, 0, 2 and 4.
        assertEquals("Days with meals: 4 / 12", screen.calendarOptList.get(2));
    }

    @Test
    public void aChosenDayLoadsItsMealsAndALockedOneIsReadOnly() throws Exception {
        openOn(day(5));
        // Day 5 is editable and has no saved order, so save shows and breakfast has no chosen
        // item: null, not an empty string.
        assertEquals(View.VISIBLE, screen.btn_save.getVisibility());
        assertEquals(View.GONE, screen.ll_warning.getVisibility());
        assertNull(screen.arr_selected_meals[0][2]);
        assertEquals("Add-on", text(calendar.page(0, "Omelette"), R.id.btn_addon));

        calendar.open(day(2));
        assertEquals(View.GONE, screen.btn_save.getVisibility());
        // Day 2 is locked. Save hides, the warning names the date after which editing is allowed,
        // and the saved choice still shows but cannot be clicked.
        assertEquals("You can't edit this record; you can only edit your meals after " + day(2), screen.tv_warning.getText().toString());
        assertEquals("101", screen.arr_selected_meals[0][2]);
        assertFalse(calendar.page(0, "Omelette").findViewById(R.id.btn_select).isClickable());
    }

    @Test
    public void pastDaysTheFirstThreeDaysAndFrozenDaysAreRefused() throws Exception {
        openOn(day(0));
        String firstOfMonth = LocalDate.now().withDayOfMonth(1).toString();
        // Skipped when today is the first of the month, because today is a valid cell.
        if (!firstOfMonth.equals(day(0))) {
            assertEquals("This date is not a valid selection", calendar.refusal(calendar.cell(firstOfMonth)));
        }
        assertEquals("This date is not a valid selection", calendar.refusal(calendar.cell(day(1))));
        assertEquals("You can't select frozen days " + day(9), calendar.refusal(calendar.cell(day(9))));
        // None of the refused taps changes the selected date.
        assertEquals(day(0), MealsSelection.curSelectedDate);
    }

    @Test
    public void withAllPackageDaysInUseAFreeDayTakesTheLatestDaysPlace() throws Exception {
        openOn(day(0));
        calendar.cell(day(6)).performClick();
        // All 12 package days are in use, so tapping the free day 6 offers to replace the latest
        // chosen day, day 15.
        assertEquals("Do you want to replace " + day(15) + " with " + day(6) + "?", confirm());
        calendar.loaded(day(6));
        assertTrue(MealsSelection.arr_selectedDays.contains(day(6)));
        assertFalse(MealsSelection.arr_selectedDays.contains(day(15)));
        // The swap also reaches the server's day list.
        List<String> server = calendar.serverDays("getUserDays");
        assertTrue(server.contains(day(6)));
        assertFalse(server.contains(day(15)));

        // The count stays at 12, so any further free day, such as day 20, is refused.
        assertEquals("You can't select more days than your package has: 12", calendar.refusal(calendar.cell(day(20))));
    }

    @Test
    public void replacingSwapsAChosenDayForTheDayAfterTheLatest() throws Exception {
        openOn(day(0));
        calendar.cell(day(5)).findViewById(R.id.iv_cancel).performClick();
        // The cancel icon offers to move a chosen day to the day after the latest one: the latest
        // is 15, so day 5 becomes day 16.
        assertEquals("Do you want to replace " + day(5) + " with " + day(16) + "?", confirm());
        calendar.loaded(day(16));
        assertFalse(calendar.serverDays("getUserDays").contains(day(5)));
        assertEquals(View.VISIBLE, screen.btn_save.getVisibility());
        assertEquals(View.GONE, screen.ll_warning.getVisibility());

        calendar.open(day(10));
        calendar.refusal(calendar.cell(day(1)));
        // ll_replace acts on the selected date, which stays day 10 after the refused tap on day 1;
        // the latest is now 16, so the new day is 17.
        screen.ll_replace.performClick();
        assertEquals("Do you want to replace " + day(10) + " with " + day(17) + "?", confirm());
        calendar.loaded(day(17));
        List<String> server = calendar.serverDays("getUserDays");
        assertTrue(server.contains(day(16)) && server.contains(day(17)));
        assertFalse(server.contains(day(10)));
    }

    @Test
    public void replacingIsRefusedForLockedAndFrozenDays() throws Exception {
        openOn(day(0));
        assertEquals("You can't replace this date; you can replace any date after " + day(2),
                calendar.refusal(calendar.cell(day(2)).findViewById(R.id.iv_cancel)));
        assertEquals("You can't select frozen days", calendar.refusal(calendar.cell(day(7)).findViewById(R.id.iv_cancel)));
        assertEquals("You can't replace this date; you can replace any date after " + day(2), calendar.refusal(screen.ll_replace));
        // The refusals left the server's 12 days untouched.
        assertEquals(12, calendar.serverDays("getUserDays").size());
    }

    @Test
    public void replacingWithNoDayChosenAsksForADate() throws Exception {
        open("new-subscriber-token", 1);
        // Waiting for the first toast lets this token's load finish before replace is tapped.
        calendar.host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please select a date first", calendar.refusal(screen.ll_replace));
    }

    @Test
    public void itemsAreChosenOnePerMealThroughChipsAndArrows() throws Exception {
        openOn(day(5));
        View omelette = calendar.page(0, "Omelette");
        calendar.select(0, "Omelette");
        assertEquals("Selected", text(omelette, R.id.btn_select));
        assertEquals("101", screen.arr_selected_meals[0][2]);

        calendar.select(0, "Boiled eggs");
        // While breakfast holds item 101, selecting another item is refused with a toast and the
        // choice stays.
        assertEquals("Another item is chosen for this meal; deselect it first", ShadowToast.getTextOfLatestToast());
        assertEquals("101", screen.arr_selected_meals[0][2]);

        calendar.select(0, "Omelette");
        assertEquals("Select", text(omelette, R.id.btn_select));
        // A second tap on the chosen item deselects it and leaves an empty string, not null, in
        // [0][2].
        assertEquals("", screen.arr_selected_meals[0][2]);

        ViewPager pager = screen.ll_meals_container.getChildAt(0).findViewById(R.id.vp_items);
        omelette.findViewById(R.id.iv_next).performClick();
        // The arrow on a page moves the pager on by one item.
        assertEquals(1, pager.getCurrentItem());

        RecyclerView chips = screen.ll_meals_container.getChildAt(0).findViewById(R.id.rv_categories);
        chips.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Chip 1's category has one item, Oatmeal (103); the pager's count shows when it has been
        // loaded.
        calendar.host.waitFor(() -> pager.getAdapter().getCount() == 1);
        calendar.select(0, "Oatmeal");
        assertEquals("103", screen.arr_selected_meals[0][2]);

        chips.findViewHolderForAdapterPosition(0).itemView.performClick();
        calendar.host.waitFor(() -> pager.getAdapter().getCount() == 3);
        chips.findViewHolderForAdapterPosition(1).itemView.performClick();
        calendar.host.waitFor(() -> pager.getAdapter().getCount() == 1);
        View oatmeal = calendar.page(0, "Oatmeal");
        // After switching to chip 0 (3 items) and back, Oatmeal still shows as Selected.
        assertEquals("Selected", text(oatmeal, R.id.btn_select));
        oatmeal.findViewById(R.id.btn_addon).performClick();
        dialog().findViewById(R.id.ll_addon_1).performClick();
        assertEquals("103", screen.arr_selected_meals[0][2]);
        // Ticking add-on 1 stores its id at [0][3][0] and leaves the item choice alone.
        assertEquals("1003", ((String[]) screen.arr_selected_meals[0][3])[0]);
        dialog().findViewById(R.id.btn_done).performClick();
        calendar.select(0, "Oatmeal");
        assertEquals("Select", text(oatmeal, R.id.btn_select));
        // Deselecting the item afterwards clears [0][2].
        assertEquals("", screen.arr_selected_meals[0][2]);
    }

    @Test
    public void addOnsOfTheChosenItemAreTickedInTheirDialog() throws Exception {
        openOn(day(5));
        View omelette = calendar.page(0, "Omelette");
        omelette.findViewById(R.id.btn_addon).performClick();
        // Add-ons are refused with a toast until the item is selected.
        assertEquals("Select the meal first", ShadowToast.getTextOfLatestToast());

        calendar.select(0, "Omelette");
        omelette.findViewById(R.id.btn_addon).performClick();
        Dialog addons = dialog();
        assertEquals(View.VISIBLE, addons.findViewById(R.id.ll_addon_2).getVisibility());
        assertEquals(View.GONE, addons.findViewById(R.id.ll_addon_3).getVisibility());
        addons.findViewById(R.id.ll_addon_1).performClick();
        assertEquals("1001", ((String[]) screen.arr_selected_meals[0][3])[0]);
        addons.findViewById(R.id.ll_addon_1).performClick();
        // A second tap unticks the add-on and leaves an empty string in its slot.
        assertEquals("", ((String[]) screen.arr_selected_meals[0][3])[0]);
        addons.findViewById(R.id.btn_done).performClick();
        // With nothing ticked, done leaves the button reading Add-on.
        assertEquals("Add-on", text(omelette, R.id.btn_addon));

        omelette.findViewById(R.id.ll_addon).performClick();
        dialog().findViewById(R.id.ll_addon_2).performClick();
        dialog().findViewById(R.id.iv_close).performClick();
        assertFalse(dialog().isShowing());
        // ll_addon also opens the dialog; add-on 2 ticked there is kept when the dialog is closed
        // with iv_close, and the button reads Added.
        assertEquals("Added", text(omelette, R.id.btn_addon));

        omelette.findViewById(R.id.ll_addon).performClick();
        dialog().findViewById(R.id.ll_addon_2).performClick();
        // The reopened dialog shows add-on 2 ticked, so this tap unticks it and empties slot
        // [0][3][1].
        assertEquals("", ((String[]) screen.arr_selected_meals[0][3])[1]);

        dialog().findViewById(R.id.ll_addon_2).performClick();
        dialog().findViewById(R.id.btn_done).performClick();
        calendar.select(1, "Grilled chicken");
        calendar.select(2, "Greek salad");
        screen.btn_save.performClick();
        // After add-on 2 is ticked again, every meal has an item, so save succeeds and moves on to
        // day 7, the next chosen day.
        calendar.loaded(day(7));
        calendar.open(day(5));
        View saved = calendar.page(0, "Omelette");
        assertEquals("Added", text(saved, R.id.btn_addon));
        saved.findViewById(R.id.ll_addon).performClick();
        dialog().findViewById(R.id.ll_addon_2).performClick();
        dialog().findViewById(R.id.btn_done).performClick();
        // Reopening day 5 restores the saved add-on, and unticking it turns the button back to
        // Add-on.
        assertEquals("Add-on", text(saved, R.id.btn_addon));
    }

    @Test
    public void savingSendsTheDaysChoicesOnlyWhenEveryMealHasAnItem() throws Exception {
        openOn(day(5));
        calendar.select(0, "Omelette");
        screen.btn_save.performClick();
        // Save is refused while meals 1 and 2 have no item.
        assertEquals("Please choose an item for every meal", ShadowToast.getTextOfLatestToast());

        calendar.select(1, "Grilled chicken");
        calendar.select(2, "Greek salad");
        screen.btn_save.performClick();
        calendar.loaded(day(7));
        assertEquals(List.of("101", "201", "301"), calendar.savedItems("getOrderUser", day(5)));
        assertEquals("Your meals for " + day(5) + " are saved", text(dialog().getWindow().getDecorView(), R.id.tv_msg));
        // One more day has meals, so the count goes from 4 to 5 of 12.
        assertEquals("Days with meals: 5 / 12", screen.calendarOptList.get(2));
        assertEquals(day(7), MealsSelection.curSelectedDate);
    }

    @Test
    public void aSavedOrderReopensOnItsItemsAndAnItemPickedAgainHasNoAddOns() throws Exception {
        openOn(day(4));
        calendar.select(0, "Omelette");
        // Day 4 has a saved order, and tapping Omelette twice deselects it and then picks it
        // again.
        calendar.select(0, "Omelette");
        calendar.select(1, "Grilled chicken");
        RecyclerView chips = screen.ll_meals_container.getChildAt(1).findViewById(R.id.rv_categories);
        // Lunch switches to chip 1's category to pick Salmon (203).
        chips.findViewHolderForAdapterPosition(1).itemView.performClick();
        calendar.select(1, "Salmon");
        screen.btn_save.performClick();
        calendar.loaded(day(5));
        assertEquals(List.of("101", "203", "301"), calendar.savedItems("getOrderUser", day(4)));
        JSONObject breakfast = calendar.api("getOrderUser", day(4)).getJSONObject("data").getJSONArray("meals").getJSONObject(0);
        // Breakfast was picked again, so the saved order holds it with an empty add-ons array.
        assertEquals(0, breakfast.getJSONArray("categories").getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("addons").length());

        calendar.open(day(4));
        assertEquals("Selected", text(calendar.page(1, "Salmon"), R.id.btn_select));
        screen.btn_save.performClick();
        // Reopening day 4 shows Salmon selected from the saved order, and saving again moves on to
        // day 5.
        calendar.loaded(day(5));
    }

    @Test
    public void randomFoodIsChosenForTheDayAfterConfirmation() throws Exception {
        openOn(day(5));
        screen.ll_select_random_meals.performClick();
        assertEquals("Do you want us to choose random food for " + day(5) + "?", confirm());
        // After confirming, the wait ends only when both the saved meals and the day's meals have
        // three entries.
        calendar.host.waitFor(() -> screen.all_saved_day_meals.size() == 3 && screen.all_day_meals.size() == 3);
        List<String> saved = calendar.savedItems("getOrderUser", day(5));
        for (int meal = 0; meal < 3; meal++) {
            assertEquals(saved.get(meal), screen.arr_saved_selected_meals[meal][2]);
        }
        // The static map marks day 5 with "1", its sign that meals are saved.
        assertEquals("1", MealsSelection.hashMap_isMealSelected.get(day(5)));
        assertEquals("Days with meals: 5 / 12", screen.calendarOptList.get(2));

        calendar.open(day(4));
        // Clearing the notice keeps loaded from passing at once on day 4's earlier text.
        screen.tv_notice.setText("");
        screen.ll_select_random_meals.performClick();
        confirm();
        calendar.loaded(day(4));
        screen.ll_guide.performClick();
        // Day 4 already had meals, so random food for it leaves the count at 5 of 12.
        assertEquals("5 / 12", text(dialog().getWindow().getDecorView(), R.id.tv_meals_selected_count));
    }

    @Test
    public void aMealsListThatIsNotJsonLeavesTheDayWithoutCards() throws Exception {
        // The gateway answers the meals endpoint with an HTML page and status 200; the day still
        // reports loaded, but no meal cards are built.
        calendar = new CalendarScreen(new AppHost(AppHost.SUBSCRIBER, FailingGateway.failing("meals", 200)), 1);
        screen = calendar.screen;
        calendar.loaded(day(0));
        assertEquals(0, screen.ll_meals_container.getChildCount());
    }

    @Test
    public void theGuideShowsDaysWithAndWithoutMeals() throws Exception {
        openOn(day(0));
        screen.ll_guide.performClick();
        View guide = dialog().getWindow().getDecorView();
        assertEquals("4 / 12", text(guide, R.id.tv_meals_selected_count));
        // 4 of the 12 days have meals and 12 − 4 = 8 do not.
        assertEquals("8 / 12", text(guide, R.id.tv_meals_not_selected_count));
    }

    @Test
    public void theNextSubscriptionUsesItsOwnDays() throws Exception {
        open(AppHost.SUBSCRIBER, 2);
        // Menu entry 2 opens on day 16, the next subscription's first day, with 8 days and
        // breakfast 101 already saved.
        calendar.loaded(day(16));
        assertEquals(8, MealsSelection.arr_selectedDays.size());
        assertEquals(View.VISIBLE, screen.btn_save.getVisibility());
        assertEquals("101", screen.arr_selected_meals[0][2]);

        calendar.open(day(17));
        calendar.select(0, "Boiled eggs");
        calendar.select(1, "Chicken wrap");
        calendar.select(2, "Quinoa bowl");
        screen.btn_save.performClick();
        calendar.loaded(day(19));
        // The next subscription's orders go to getOrderUserTemp, and getOrderUser reports 404 for
        // the same day.
        assertEquals(List.of("102", "202", "302"), calendar.savedItems("getOrderUserTemp", day(17)));
        assertEquals(404, calendar.api("getOrderUser", day(17)).getInt("status"));

        screen.ll_guide.performClick();
        // The guide for this subscription hides the ll_underprep row.
        assertEquals(View.GONE, dialog().findViewById(R.id.ll_underprep).getVisibility());
    }
}
