package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import net.brivaria.dietfix.MainActivity;
import net.brivaria.dietfix.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import mealsapi.MealsApiServer;

/**
 * Stand-in for the app's host and for sign-in, which are not rebuilt: inside a Robolectric test it
 * starts the meals API stand-in, writes what a signed-in session keeps in the app's preferences
 * (API_TOKEN, SUBSCRIPTION_END_DATE) with the stand-in's address (API_URL), launches MainActivity,
 * and runs the main looper while the API's answers land.
 */
public class AppHost {
    public static final String SUBSCRIBER = "demo-subscriber-token";

    public final MealsApiServer api;
    public final MainActivity activity;

    public AppHost(String apiToken) throws Exception {
        this(apiToken, UnaryOperator.identity());
    }

    /** As above, with the app sent to front(the stand-in's address) instead, for a test's gateway. */
    public AppHost(String apiToken, UnaryOperator<String> front) throws Exception {
        api = new MealsApiServer().start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("net.brivaria.dietfix", Context.MODE_PRIVATE).edit()
                .putString("API_TOKEN", apiToken)
                .putString("SUBSCRIPTION_END_DATE", api.subscriptionEndDate(apiToken))
                .putString("API_URL", front.apply(api.baseUrl()))
                .commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens entry 0, 1 or 2 of the menu behind the menu control. */
    public void openMenuEntry(int entry) {
        activity.findViewById(R.id.fl_drawer).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        api.stop();
    }
}
