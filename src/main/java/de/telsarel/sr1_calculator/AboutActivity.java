/*
 * Shows the about screen full-screen, with a custom toolbar as the action bar whose up arrow
 * closes the activity, and makes links in the about text tappable. onCreate builds the screen in a
 * fixed order: layout, window flags, toolbar, the action bar read back from that toolbar, then the
 * text view. onOptionsItemSelected acts only on the up arrow.
 */
package de.telsarel.sr1_calculator;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // hide status bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // setup custom Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_info);
        // Throws at once if the layout has no view with this id, rather than failing later at
        // setTitle.
        Intrinsics.checkExpressionValueIsNotNull(toolbar, "findViewById(R.id.toolbar_info)");
        toolbar.setTitle(R.string.text_nav_about);
        // Must run before getSupportActionBar so that the bar read next is the one backed by this
        // toolbar.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // A null from getSupportActionBar() ends onCreate with an exception, so the call below can
        // rely on a bar being present.
        if (actionBar == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        // set support for external links
        TextView aboutTextView = findViewById(R.id.about_text);
        Intrinsics.checkExpressionValueIsNotNull(aboutTextView, "findViewById(R.id.about_text)");
        // Without a movement method, link spans in the text are drawn but do not react to taps.
        aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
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

        // The up arrow arrives as android.R.id.home, and finishing returns to whichever activity
        // started this one.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
