/*
 * An ImageButton that carries an extra string value, which is empty after any constructor and
 * never null, since the setter rejects null. The three constructors cover creation from code and
 * from XML attributes, and each checks its arguments for null before handing them to ImageButton.
 */
package de.telsarel.sr1_calculator.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import kotlin.jvm.internal.Intrinsics;

public final class ReflectionButton extends ImageButton {

    /**
     * Free-form text attached to the button; this class never reads it itself.
     */
    private String value;

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.value = value;
    }

    public ReflectionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(checkNotNull(context, "context"), checkNotNull(attrs, "attrs"), defStyleAttr);
        this.value = "";
    }

    public ReflectionButton(Context context, AttributeSet attrs) {
        super(checkNotNull(context, "context"), checkNotNull(attrs, "attrs"));
        this.value = "";
    }

    public ReflectionButton(Context context) {
        super(checkNotNull(context, "context"));
        this.value = "";
    }

    // runs the parameter check before the super constructor is called
    private static <T> T checkNotNull(T argument, String name) {
        Intrinsics.checkParameterIsNotNull(argument, name);
        return argument;
    }
}
