package com.ixverix.javautilities.keyboard;

/**
 * Receives what BasicKeyboard reports: the key that gained focus, and each HID code pressed,
 * with fromGrid true when it came from the on-screen grid.
 */
public interface BasicKeyboardListener
{
    void onKeyFocus(GenericKeyboard.Key key);

    void onKey(int hidCode, boolean fromGrid);
}
