/*
 * A wrapper listener that also hears capture begin, end and error.
 */
package com.ixverix.dittosenderlib;

public interface DittoCaptureListener extends DittoWrapperListener {
    void captureBegin();
    void captureEnd();
    void captureError();
}
