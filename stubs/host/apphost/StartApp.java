/*
 * Runs one Robolectric test that starts the app through AppHost, waits for each screen's loading
 * dialog or meal rows to appear, and saves a PNG of the window for the opening screen, menu
 * entries 1 and 2, and entry 0 again; the API server stops in finally.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.brivaria.dietfix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): runs the app in its Robolectric host
 * against the API stand-in and saves a picture of the opening screen and of each menu entry's
 * screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(AppHost.SUBSCRIBER);
        try {
            showPackageQuestions(host);
            save(host, "1-opening-help-me-select-package.png");
            for (int entry = 1; entry <= 2; entry++) {
                host.openMenuEntry(entry);
                host.waitFor(() -> ((ViewGroup) host.activity.findViewById(R.id.ll_meals_container)).getChildCount() > 0);
                save(host, entry == 1 ? "2-menu-meals-calendar.png" : "3-menu-next-subscription-calendar.png");
            }
            host.openMenuEntry(0);
            showPackageQuestions(host);
            save(host, "4-menu-help-me-select-package.png");
        } finally {
            host.close();
        }
    }

    private static void showPackageQuestions(AppHost host) throws InterruptedException {
        Dialog loading = ShadowDialog.getLatestDialog();
        host.waitFor(() -> !loading.isShowing());
        host.activity.findViewById(R.id.tv_gradual_weight_loss).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets the card fade in
    }

    private static void save(AppHost host, String name) throws Exception {
        View root = host.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
