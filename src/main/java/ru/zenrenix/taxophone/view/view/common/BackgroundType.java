/*
 * Names bar background colors as packed ARGB ints, which TopBarView.applyStyle passes to
 * setBackgroundColor.
 */
package ru.zenrenix.taxophone.view.view.common;

public enum BackgroundType {
    SECONDARY_ACCENT(0xFF00897B);

    private final int color;

    BackgroundType(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
