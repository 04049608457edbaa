package net.brivaria.dietfix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class HelpMeSelectPackageTest {
    private AppHost host;
    private HelpMeSelectPackageFragment screen;

    @Before
    public void openScreen() throws Exception {
        host = new AppHost(AppHost.SUBSCRIBER);
        screen = (HelpMeSelectPackageFragment) host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        host.waitFor(() -> screen.DietPurpose_Weight_Gain != null);
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void gradualWeightLossAsksItsFirstQuestion() {
        host.activity.findViewById(R.id.tv_gradual_weight_loss).performClick();
        View card = screen.ll_questions_container.getChildAt(0);
        assertEquals("Do you exercise three times a week or more?", ((TextView) card.findViewById(R.id.tv_question)).getText().toString());
    }
}
