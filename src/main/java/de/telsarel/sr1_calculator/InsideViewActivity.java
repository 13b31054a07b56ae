/*
 * Shows the inside view with one back button whose size and margins scale with the screen width
 * passed in the intent extras, as RearSideActivity sends them. onCreate copies padding and width
 * into the inherited setters first, because every layout value below reads them back through
 * getPadding and getWidth. The button vibrates if the preference allows, then closes this screen
 * with a fade.
 */
package de.telsarel.sr1_calculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import kotlin.jvm.internal.Intrinsics;

public final class InsideViewActivity extends CalculatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inside_view);

        // reference passed values
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle intentExtras = intent.getExtras();

        if (intentExtras != null) {
            // Bundle.getInt yields 0 for a missing key, which would give a zero-size button.
            setPadding(intentExtras.getInt("padding"));
            setWidth(intentExtras.getInt("width"));
        }

        // remember - should vibrate
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here and captured by the listener; the preference counts as on when it was
        // never stored.
        final boolean shouldVibrate = sharedPreferences.getBoolean(
                getString(R.string.should_vibrate), true);

        // setup buttons
        ImageButton backToRearBtn = findViewById(R.id.back_to_rear_button);
        Intrinsics.checkExpressionValueIsNotNull(backToRearBtn, "findViewById(R.id.back_to_rear_button)");

        // For width 1000, buttonSize is 90, so the button is 67 by 180 pixels once the casts
        // truncate 67.5 and 180.0.
        double buttonSize = getWidth() * 0.09;
        double buttonWidth = 0.75 * buttonSize;
        double buttonHeight = buttonSize * 2.0;

        RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(
                (int) buttonWidth, (int) buttonHeight);
        backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The side margins equal the shared padding, and the top margin is 5% of the width, which
        // is 50 for width 1000.
        backBtnParams.setMargins(getPadding(), (int) (0.05 * getWidth()), getPadding(), 0);
        backToRearBtn.setLayoutParams(backBtnParams);

        backToRearBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (shouldVibrate) {
                            vibrate();
                        }
                        finish();
                        // Called right after finish so that closing uses the fade animations
                        // instead of the default transition.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
        );
    }
}
