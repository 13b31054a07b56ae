/*
 * Immutable value object for one display entry: a non-null text plus negative, error,
 * memory-active and highlighted flags, all fixed by the constructor and exposed only through
 * getters.
 */
package de.telsarel.sr1_calculator.util;

import kotlin.jvm.internal.Intrinsics;

public final class DisplayItem {

    private final String text;
    private final boolean negative;
    private final boolean error;
    private final boolean memoryActive;
    private final boolean highlighted;

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isError() {
        return this.error;
    }

    public final boolean isMemoryActive() {
        return this.memoryActive;
    }

    public final boolean isNegative() {
        return this.negative;
    }


    public DisplayItem(String textToDisplay, boolean negative, boolean error, boolean memoryActive, boolean highlighted) {
        // Rejects a null text at construction, so getText never returns null.
        Intrinsics.checkParameterIsNotNull(textToDisplay, "textToDisplay");
        this.text = textToDisplay;
        this.negative = negative;
        this.error = error;
        this.memoryActive = memoryActive;
        this.highlighted = highlighted;
    }
}
