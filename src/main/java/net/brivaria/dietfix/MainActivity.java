package net.brivaria.dietfix;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Hosts the screens under the app's bar: it opens on HelpMeSelectPackageFragment, the menu control
 * puts a screen in content_container with a back-stack entry, and the back control goes back.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.fl_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.fl_drawer).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setItems(R.array.menu_entries, (dialog, which) -> openScreen(which))
                .show());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_container, new HelpMeSelectPackageFragment()).commit();
        }
    }

    /**
     * Entry 0 is help me select a package, 1 the meals calendar and 2 the next subscription's.
     */
    private void openScreen(int entry) {
        Fragment screen = entry == 0 ? new HelpMeSelectPackageFragment() : new MealsSelection();
        if (entry > 0) {
            Bundle args = new Bundle();
            args.putString("context", entry == 1 ? "current_subscription" : "future_subscription");
            screen.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_container, screen).addToBackStack(null).commit();
    }
}
