/*
 * Checks AppHelper's date helpers with days built relative to the running day, so the results hold
 * on whatever day the tests run. One test replaces the static MealsSelection.arr_selectedDays that
 * getClosestValidDateFromToday reads, which changes shared state for code that runs later.
 */
package net.brivaria.dietfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The date rules that decide which calendar days are past, locked or current. */
public class AppHelperTest {

    /**
     * offset counts days from today, so -2 is two days ago, returned as yyyy-MM-dd text.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    @Test
    public void checkDatesHoldsOnOrBeforeAndNeverForAMissingDate() {
        assertTrue(AppHelper.CheckDates(day(2), day(2)));
        assertTrue(AppHelper.CheckDates(day(1), day(2)));
        assertFalse(AppHelper.CheckDates(day(3), day(2)));
        // An empty string is not a date, so CheckDates returns false instead of throwing.
        assertFalse(AppHelper.CheckDates(day(0), ""));
        // compareTwoDates is strict, so equal dates give false where CheckDates gives true.
        assertFalse(AppHelper.compareTwoDates(day(0), day(0)));
        assertTrue(AppHelper.compareTwoDates(day(-1), day(0)));
    }

    @Test
    public void theClosestValidDateIsTheFirstFromTodayOrElseTheLatest() {
        // The two past days are skipped and day(3) is the first on or after today in list order,
        // so it wins over day(5).
        MealsSelection.arr_selectedDays = new ArrayList<>(List.of(day(-4), day(-2), day(3), day(5)));
        assertEquals(day(3), AppHelper.getClosestValidDateFromToday());
        MealsSelection.arr_selectedDays = new ArrayList<>(List.of(day(-4), day(-2)));
        assertEquals(day(-2), AppHelper.getClosestValidDateFromToday());
        MealsSelection.arr_selectedDays = new ArrayList<>();
        assertEquals("", AppHelper.getClosestValidDateFromToday());
    }

    @Test
    public void theNextSubscriptionStartsTheDayAfterTheCurrentEnds() {
        // The step across the end of the month comes from LocalDate.plusDays.
        assertEquals("2027-03-01", AppHelper.getNewSubscriptionStartingDate("2027-02-28"));
        assertEquals("", AppHelper.getNewSubscriptionStartingDate(""));
    }

    @Test
    public void removeNullValuesDropsUntickedSlots() {
        // Null and empty slots are both dropped, and the kept values stay in their order.
        assertArrayEquals(new String[]{"1001", "1003"}, AppHelper.removeNullValues(new String[]{"1001", null, "", "1003", null}));
    }
}
