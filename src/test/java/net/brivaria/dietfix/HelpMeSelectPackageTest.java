/*
 * Tests the package-choosing questionnaire that the app opens on. Tapping a purpose builds
 * question cards in ll_questions_container, and each answer adds or removes later cards. The
 * continue button appears once an answer settles a package, and it opens ResultPackageFragment.
 * Each test builds a fresh AppHost, sometimes with a FailingGateway in front so that
 * helpMeChoosePackage fails, and the After method closes it.
 */
package net.brivaria.dietfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.UnaryOperator;

import apphost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class HelpMeSelectPackageTest {
    private AppHost host;
    private HelpMeSelectPackageFragment screen;

    private void open(String apiToken) throws Exception {
        open(apiToken, UnaryOperator.identity());
    }

    /**
     * front receives the API address and returns the one the app uses: identity keeps it, while
     * FailingGateway.failing returns its own gateway's address.
     */
    private void open(String apiToken, UnaryOperator<String> front) throws Exception {
        host = new AppHost(apiToken, front);
        // Read right after startup, so this is the fragment the app opens on; later screen changes
        // do not update the field.
        screen = (HelpMeSelectPackageFragment) host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private void openLoaded() throws Exception {
        open(AppHost.SUBSCRIBER);
        // Tapping a purpose before data arrives adds no card (see the failed-request test), so
        // every flow test waits here first.
        host.waitFor(() -> screen.arrayList_single_meals.size() > 0);
    }

    @After
    public void stop() {
        host.close();
    }

    private View card(int index) {
        // Cards are in the order asked, so index 0 is the first question.
        return screen.ll_questions_container.getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void answer(int cardIndex, int answerId) {
        card(cardIndex).findViewById(answerId).performClick();
    }

    private boolean continueShown() {
        return screen.btn_continue.getVisibility() == View.VISIBLE;
    }

    /** Continue opens the result screen; returns its view. */
    private View continueToResult() throws InterruptedException {
        screen.btn_continue.performClick();
        // The result fragment may not be in place right after the click, so the wait on the
        // container's fragment type comes before its view is read.
        host.waitFor(() -> host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof ResultPackageFragment);
        return host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container).getView();
    }

    @Test
    public void gradualWeightLossAsksCardByCardAndAChangedAnswerRemovesEveryLaterCard() throws Exception {
        openLoaded();
        screen.tv_gradual_weight_loss.performClick();
        assertEquals("Do you exercise three times a week or more?", text(card(0), R.id.tv_question));
        answer(0, R.id.ll_yes);
        answer(1, R.id.tv_yes);
        answer(2, R.id.iv_yes);
        // Three yes answers lead to a fourth card, and continue stays hidden while the dessert
        // question is open.
        assertEquals(4, screen.ll_questions_container.getChildCount());
        assertEquals("Do you eat dessert most days?", text(card(3), R.id.tv_question));
        assertEquals(false, continueShown());

        // Changing card 1's answer drops cards 2 and 3 and asks a different third question.
        answer(1, R.id.ll_no);
        assertEquals(3, screen.ll_questions_container.getChildCount());
        assertEquals("Do you prefer five small meals a day?", text(card(2), R.id.tv_question));
        assertEquals(false, continueShown());

        // A no on the first card drops every later card, leaves counter at 1 and settles the
        // package, so continue shows.
        answer(0, R.id.ll_no);
        assertEquals(1, screen.ll_questions_container.getChildCount());
        assertEquals(1, screen.counter);
        assertEquals(true, continueShown());

        View result = continueToResult();
        assertEquals("Gradual Gentle 1000", text(result, R.id.tv_title));
        // The listed price of 1100 becomes 990 after the discount, that is 1100 − 110, or 10% off.
        assertEquals("Price: 1100", text(result, R.id.tv_price));
        assertEquals("After discount: 990", text(result, R.id.tv_price_after_discount));
        host.activity.onBackPressed();
        // Idling the main looper lets the back navigation finish before the toolbar title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Help me select a package", text(host.activity.getWindow().getDecorView(), R.id.toolbar_title));
    }

    @Test
    public void lastQuestionAnswerShowsContinue() throws Exception {
        openLoaded();
        screen.tv_gradual_weight_loss.performClick();
        // Card i exists only after answer i−1, so the answers must go in this order.
        for (int i = 0; i < 4; i++) {
            answer(i, R.id.ll_yes);
        }
        assertEquals(true, continueShown());
        assertEquals("Gradual Slim 1200", screen.Selected_Package.titleEn);
    }

    @Test
    public void fastWeightLossSecondQuestionIsCalorieControlledOrLowCarb() throws Exception {
        openLoaded();
        screen.tv_fast_weight_loss.performClick();
        answer(0, R.id.ll_yes);
        // This purpose's second card labels its yes and no views with diet kinds, and tv_no stands
        // for Low carb.
        assertEquals("Calorie controlled", text(card(1), R.id.tv_yes));
        assertEquals("Low carb", text(card(1), R.id.tv_no));
        answer(1, R.id.tv_no);
        assertEquals(true, continueShown());
        assertEquals("Fast Low Carb", text(continueToResult(), R.id.tv_title));
    }

    @Test
    public void weightGainWithNoFurtherQuestionTakesTheFirstPackage() throws Exception {
        openLoaded();
        screen.tv_weight_gain.performClick();
        answer(0, R.id.ll_yes);
        // A single answer ends the weight-gain flow with no further card.
        assertEquals(1, screen.ll_questions_container.getChildCount());
        assertEquals(true, continueShown());
        assertEquals("Lean Gain", text(continueToResult(), R.id.tv_title));
    }

    @Test
    public void specialCasesListTheirPackagesToPickOneAlsoAfterTheScreenComesBack() throws Exception {
        openLoaded();
        // Keeps the first load's object, so the wait below can tell when coming back to this
        // screen has loaded the data again.
        DietPurpose firstLoad = screen.DietPurpose_Weight_Gain;
        host.openMenuEntry(1);
        // Leaving for the calendar and returning through fl_back triggers the reload, and the
        // checks after it run on the reloaded data.
        host.activity.findViewById(R.id.fl_back).performClick();
        host.waitFor(() -> screen.DietPurpose_Weight_Gain != firstLoad);
        screen.tv_special_cases.performClick();
        assertEquals(3, screen.ll_questions_container.getChildCount());
        assertEquals("Gluten Free", text(card(1), R.id.tv_option));
        card(1).findViewById(R.id.ll_option).performClick();
        assertEquals(true, continueShown());
        assertEquals("Gluten Free", text(continueToResult(), R.id.tv_title));
    }

    @Test
    @Config(qualifiers = "ar")
    public void singleMealsInArabicTakeTheirTitlesFromTheArray() throws Exception {
        openLoaded();
        screen.tv_single_meals.performClick();
        String[] titles = host.activity.getResources().getStringArray(R.array.single_meals);
        assertEquals(4, screen.ll_questions_container.getChildCount());
        // Card 2 shows the array's third entry, and the result screen shows the same title.
        assertEquals(titles[2], text(card(2), R.id.tv_option));
        card(2).findViewById(R.id.ll_option).performClick();
        assertEquals(titles[2], text(continueToResult(), R.id.tv_title));
    }

    @Test
    public void aFailedRequestIsShownAndAPurposeTappedWithoutDataAddsNoCard() throws Exception {
        // The gateway answers helpMeChoosePackage with an HTML page and status 502 and passes
        // other calls on.
        open(AppHost.SUBSCRIBER, FailingGateway.failing("helpMeChoosePackage", 502));
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong; please try again", ShadowToast.getTextOfLatestToast());
        // The progress dialog must be closed after the failure, not left spinning.
        assertEquals(false, screen.pd.isShowing());
        screen.tv_gradual_weight_loss.performClick();
        // With no data loaded, tapping a purpose adds no card.
        assertEquals(0, screen.ll_questions_container.getChildCount());
    }

    @Test
    public void aBodyThatIsNotJsonEndsTheWaitWithoutData() throws Exception {
        // Status 200 with an HTML body: the wait ends when the progress dialog closes, and the
        // purpose field stays null because nothing was parsed.
        open(AppHost.SUBSCRIBER, FailingGateway.failing("helpMeChoosePackage", 200));
        host.waitFor(() -> !screen.pd.isShowing());
        assertNull(screen.DietPurpose_Gradual_Weight_Loss);
    }

    @Test
    public void anUnknownTokenShowsTheServersMessage() throws Exception {
        // The server doesn't know this token, and the toast repeats the message from its reply.
        open("signed-out-token");
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unauthenticated: please sign in again", ShadowToast.getTextOfLatestToast());
    }
}
