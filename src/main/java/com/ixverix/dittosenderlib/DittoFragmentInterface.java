/*
 * Contract that both fragment bases fill in, combining listener and shower roles with
 * enable/disable, layout id, title and listener injection.
 */
package com.ixverix.dittosenderlib;

public interface DittoFragmentInterface extends DittoActivityListener, DittoFragmentListener, DittoFragmentShower {
    void disable();
    void enable();
    Class<?> getDittoFragmentClass();
    DittoFragmentType getDittoFragmentType();
    int getRoot();
    String getTitle();
    void onShow();
    void setListener( DittoFragmentListener listener );
}
