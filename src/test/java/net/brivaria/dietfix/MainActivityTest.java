/*
 * Checks the main activity's navigation. Menu entry 1 shows MealsSelection with the back button in
 * place of the drawer button. fl_back restores HelpMeSelectPackageFragment, the drawer button and
 * the toolbar title. Each test creates its own host, and the After method closes it.
 */
package net.brivaria.dietfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost host;

    @After
    public void stop() {
        host.close();
    }

    private int visibility(int id) {
        return host.activity.findViewById(id).getVisibility();
    }

    @Test
    public void theMenuOpensTheCalendarAndBackReturns() throws Exception {
        host = new AppHost(AppHost.SUBSCRIBER);
        host.openMenuEntry(1);
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof MealsSelection);
        assertEquals(View.VISIBLE, visibility(R.id.fl_back));
        assertEquals(View.GONE, visibility(R.id.fl_drawer));

        host.activity.findViewById(R.id.fl_back).performClick();
        // Idling the main looper lets the fragment change from the back click finish before the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof HelpMeSelectPackageFragment);
        assertEquals(View.GONE, visibility(R.id.fl_back));
        assertEquals(View.VISIBLE, visibility(R.id.fl_drawer));
        assertEquals("Help me select a package", ((TextView) host.activity.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
