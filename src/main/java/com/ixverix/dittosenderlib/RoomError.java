package com.ixverix.dittosenderlib;

/**
 * Result of a room code config request. name() doubles as the alert tag.
 */
public enum RoomError {
	NONE,
	UNSUPPORTED_RECEIVER
}
