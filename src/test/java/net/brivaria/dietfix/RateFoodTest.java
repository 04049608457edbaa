/*
 * Tests rating a meal item. The Before method opens today's calendar, taps the picture of Chicken
 * wrap in the second meal and waits until RateFood is on top. rate sets the stars and taps the
 * rate button. An accepted rating returns to MealsSelection with the new value on that item and on
 * the server. A refused one keeps RateFood open and shows the server's message.
 */
package net.brivaria.dietfix;

import static net.brivaria.dietfix.CalendarScreen.day;
import static net.brivaria.dietfix.CalendarScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apphost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RateFoodTest {
    private CalendarScreen calendar;
    private View chickenWrap;

    @Before
    public void openRatingOfAnItemOfTheSecondMeal() throws Exception {
        calendar = new CalendarScreen(AppHost.SUBSCRIBER, 1);
        calendar.loaded(day(0));
        // The page view is kept so its rating can be read again after returning to the calendar.
        chickenWrap = calendar.page(1, "Chicken wrap");
        chickenWrap.findViewById(R.id.iv_pic).performClick();
        calendar.host.waitFor(() -> top() instanceof RateFood);
    }

    @After
    public void stop() {
        calendar.host.close();
    }

    private Fragment top() {
        return calendar.host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private void rate(float stars) {
        ((RatingBar) top().getView().findViewById(R.id.rb_rate)).setRating(stars);
        top().getView().findViewById(R.id.btn_rate).performClick();
    }

    private float shownRating(View page) {
        return ((RatingBar) page.findViewById(R.id.rb_rating)).getRating();
    }

    @Test
    public void theRatingComesBackToItsOwnItem() throws Exception {
        assertEquals("Chicken wrap", text(top().getView(), R.id.tv_title));
        // Greek salad's rating is read first, so the check below shows that only Chicken wrap
        // changed.
        float greekSalad = shownRating(calendar.page(2, "Greek salad"));
        rate(2);
        calendar.host.waitFor(() -> top() instanceof MealsSelection);

        assertEquals(2f, shownRating(chickenWrap), 0f);
        assertEquals(greekSalad, shownRating(calendar.page(2, "Greek salad")), 0f);
        // Chicken wrap is item 1 of the first category of meal 1, the same position checked on the
        // server below.
        assertEquals("2.0", calendar.screen.all_day_meals.get(1).categories.get(0).items.get(1).rating);
        JSONObject wrap = calendar.api("meals", day(0)).getJSONObject("data").getJSONArray("meals").getJSONObject(1)
                .getJSONArray("categories").getJSONObject(0).getJSONArray("items").getJSONObject(1);
        assertEquals("2.0", wrap.getString("rating"));
        // The calendar came back to the current subscription's context.
        assertEquals("current_subscription", calendar.screen.context);
    }

    @Test
    public void aRefusedRatingShowsTheServersMessage() throws Exception {
        // Zero stars is outside the range the server accepts.
        rate(0);
        calendar.host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please choose from one to five stars", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof RateFood);
    }
}
