/*
 * Assigns each navigation button a fixed integer tag from 1 to 8, set once at construction.
 */
package com.ixrevio.android.enums;

public enum NavigationButtonType {
    ACTIVITY(1), EXPERIMENTS(2), INVENTORY(3), PROTOCOLS(4),
    NOTES(5), IMAGES(6), AUTH(7), MORE(8);

    private int buttonTag;

    private NavigationButtonType(int buttonTag) {
        this.buttonTag = buttonTag;
    }

    public int getButtonTag() {
        return buttonTag;
    }
}
