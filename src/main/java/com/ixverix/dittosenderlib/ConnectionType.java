package com.ixverix.dittosenderlib;

/**
 * How the room connection fragment is connecting: room code, QR code or direct address.
 */
public enum ConnectionType {
	ROOM_CODE,
	QR,
	DIRECT
}
