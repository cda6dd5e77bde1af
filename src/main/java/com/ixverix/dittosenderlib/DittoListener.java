/*
 * Callbacks for a component that follows handlers and threads being gained, lost or failing to
 * register or unregister. Because it extends Lock, every implementer must also provide the
 * java.util.concurrent Lock methods.
 */
package com.ixverix.dittosenderlib;

import java.util.concurrent.locks.Lock;

public interface DittoListener extends DittoHandler, KillerListener, Lock {
    void onGainedHandler( DittoHandler handler );
    void onGainedThread( DittoThread thread );
    void onHandlerRegistrationFailure( DittoHandler handler );
    void onHandlerUnregistrationFailure( DittoHandler handler );
    void onLostHandler( DittoHandler handler );
    void onLostThread( DittoThread thread );
    void onThreadRegistrationFailure( DittoThread thread );
    void onThreadUnregistrationFailure( DittoThread thread );
}
