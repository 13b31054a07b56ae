/*
 * Shows the rear side of the calculator full-screen: a top-left button that returns to the
 * previous screen, a top-right button that opens InsideViewActivity, and an optional note with
 * tappable links. Every size and margin is derived from the padding and width received in the
 * intent extras, so those are stored through the inherited setters before any layout step. Both
 * buttons vibrate when the preference allows and change screens with a fade. The inside view
 * receives the same padding and width so that it lays out its button the same way.
 */
package de.telsarel.sr1_calculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class RearSideActivity extends CalculatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rear_side);

        // Hides the status bar so the layout can use the full screen height.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // reference passed values
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle intentExtras = intent.getExtras();

        // Without extras, the inherited width and padding stay as they were; a missing key reads
        // as 0.
        if (intentExtras != null) {
            setPadding(intentExtras.getInt("padding"));
            setWidth(intentExtras.getInt("width"));
        }

        ImageButton toFrontBtn = findViewById(R.id.to_front_button);
        Intrinsics.checkExpressionValueIsNotNull(toFrontBtn, "findViewById(R.id.to_front_button)");

        TextView rearTextView = findViewById(R.id.rear_text_view);
        Intrinsics.checkExpressionValueIsNotNull(rearTextView, "findViewById(R.id.rear_text_view)");

        ImageButton toInsideViewBtn = findViewById(R.id.to_inside_view_button);
        Intrinsics.checkExpressionValueIsNotNull(toInsideViewBtn, "findViewById(R.id.to_inside_view_button)");

        // Both buttons share these sizes: width 1000 gives 90, so each button is 67 pixels wide
        // and 180 pixels tall.
        double buttonSize = getWidth() * 0.09;
        double buttonWidth = 0.75 * buttonSize;
        double buttonHeight = buttonSize * 2.0;

        RelativeLayout.LayoutParams frontBtnParams = new RelativeLayout.LayoutParams(
                (int) buttonWidth, (int) buttonHeight);
        // The left rule covers layouts without direction support, and the start rule moves the
        // button to the right edge in right-to-left layouts.
        frontBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        frontBtnParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        frontBtnParams.setMargins(getPadding(), (int) (0.05 * getWidth()), getPadding(), 0);
        toFrontBtn.setLayoutParams(frontBtnParams);

        RelativeLayout.LayoutParams insideBtnParams = new RelativeLayout.LayoutParams(
                (int) buttonWidth, (int) buttonHeight);
        // Mirror image of the front button: pinned to the right or end edge, with the same top
        // margin of 5% of the width.
        insideBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        insideBtnParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        insideBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        insideBtnParams.setMargins(getPadding(), (int) (0.05 * getWidth()), getPadding(), 0);
        toInsideViewBtn.setLayoutParams(insideBtnParams);

        View.OnClickListener onClickListener;

        // remember - should vibrate and should show note on rear side
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean shouldVibrate = sharedPreferences.getBoolean(
                getString(R.string.should_vibrate), true);

        // The note is shown unless the preference is stored as false; a missing value counts as
        // shown.
        if (sharedPreferences.getBoolean(getString(R.string.should_show_note_on_rear_side), true)) {

            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // For width 1000 and padding 20, the side margins are 160 and the top margin is 250.
            // That keeps the note clear of both buttons, which reach 87 pixels in from the sides
            // and 230 pixels down.
            textViewParams.setMargins(getPadding() + (int) (0.14 * getWidth()),
                    (int) (0.25 * getWidth()),
                    getPadding() + (int) (0.14 * getWidth()), 0);
            rearTextView.setLayoutParams(textViewParams);

            // The size is in pixels and scales with the width: width 1000 gives about 52.6 px.
            rearTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, getWidth() / 19.0f);
            // enable links, external support and primary color
            rearTextView.setMovementMethod(LinkMovementMethod.getInstance());
            rearTextView.setLinkTextColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        } else {
            // GONE removes the view from the layout, so it takes no space instead of leaving a
            // blank area.
            rearTextView.setVisibility(View.GONE);
        }

        // add on click listeners to buttons
        onClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (shouldVibrate) {
                    vibrate();
                }
                // Ends this screen and returns to whichever activity started it; the fade is
                // applied to that return.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };
        toFrontBtn.setOnClickListener(onClickListener);

        onClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (shouldVibrate) {
                    vibrate();
                }

                // The same padding and width are forwarded so that InsideViewActivity computes
                // identical button sizes.
                Intent intent = new Intent(RearSideActivity.this, InsideViewActivity.class);
                // If an InsideViewActivity is already in the task, the activities above it are
                // cleared instead of a second copy piling up.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("padding", getPadding());
                intent.putExtra("width", getWidth());
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };
        toInsideViewBtn.setOnClickListener(onClickListener);
    }
}
