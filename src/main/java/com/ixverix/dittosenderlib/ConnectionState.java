/*
 * Enumerates the states a connection can be in, including waiting on authentication.
 */
package com.ixverix.dittosenderlib;

public enum ConnectionState {
    CONNECTED,
    DISCONNECTED,
    CONNECTING,
    WAITING_ON_AUTH,
    UNKNOWN,
}
