package com.ixverix.dittosenderlib;

/**
 * Errors of a direct connection. name() doubles as the alert tag.
 */
public enum DirectConnectError {
	NONE,
	BAD_IP_ADDRESS,
	BAD_QUICK_CONNECT_CODE,
	BAD_QR_CODE,
	CACHE_LIMIT_ERROR,
	FRAME_BUFFER_ERROR
}
