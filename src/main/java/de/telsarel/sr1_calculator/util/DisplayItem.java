package de.telsarel.sr1_calculator.util;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable holder of a label and four display flags. Every field is set once in the constructor
 * and only read afterwards.
 */
public final class DisplayItem {

    private final String text;
    private final boolean enabled;
    private final boolean checked;
    private final boolean selected;
    private final boolean highlighted;

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }


    public DisplayItem(String textToDisplay, boolean enabled, boolean checked, boolean selected, boolean highlighted) {
        Intrinsics.checkParameterIsNotNull(textToDisplay, "textToDisplay");
        this.text = textToDisplay;
        this.enabled = enabled;
        this.checked = checked;
        this.selected = selected;
        this.highlighted = highlighted;
    }
}
