/*
 * Shows the settings screen full-screen, with a custom toolbar as the action bar whose up arrow
 * finishes the activity. onCreate installs the toolbar before reading back the action bar, then
 * places a PreferencesFragment built from the preferences XML into the container.
 * PreferenceFragment stores edited values in the default shared preferences, the same store the
 * calculator screens read through PreferenceManager.getDefaultSharedPreferences.
 */
package de.telsarel.sr1_calculator;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // hide status bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // setup custom Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_preferences);
        Intrinsics.checkExpressionValueIsNotNull(toolbar, "findViewById(R.id.toolbar_preferences)");
        toolbar.setTitle(R.string.settings);
        // Must precede getSupportActionBar so that the bar read next is backed by this toolbar.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // A null from getSupportActionBar() ends onCreate with an exception, so the call below can
        // rely on a bar being present.
        if (actionBar == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        // create and display PreferencesFragment
        getFragmentManager().beginTransaction()
                .replace(R.id.preferences_container, new PreferencesActivity.PreferencesFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onCreate adds this fragment with replace, which removes any fragment already in the
     * container, such as one restored after a configuration change, so that only one copy is
     * shown.
     */
    public static final class PreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Runs after super.onCreate and builds this screen's preferences from the XML
            // resource.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
