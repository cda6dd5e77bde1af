/*
 * Callback TextEntry invokes with itself after its text actually changes.
 */
package com.ixverix.dittosenderlib.ui;

public interface TextEntryListener {
    void onChange(TextEntry textEntry);
}
