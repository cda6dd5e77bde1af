package com.ixverix.dittosenderlib;

/**
 * Unchecked, so the helpers that throw it can be called from methods without a throws clause.
 */
public class DittoException extends RuntimeException {
	public DittoException(String message) {
		super(message);
	}
}
