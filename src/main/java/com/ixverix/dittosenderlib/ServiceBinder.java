package com.ixverix.dittosenderlib;

/**
 * Tracks whether DittoService is bound.
 */
public interface ServiceBinder {
	boolean getIsServiceBound();
	void setIsServiceBound(boolean isBound);
}
