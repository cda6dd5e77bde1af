/*
 * Callbacks DittoService sends to its listener for capture begin, end and error and for service
 * bind and unbind.
 */
package com.ixverix.dittosenderlib;

public interface DittoServiceListener {
	void captureBegin();
	void captureEnd();
	void captureError();

	void onServiceBound();
	void onServiceUnbound();
}
