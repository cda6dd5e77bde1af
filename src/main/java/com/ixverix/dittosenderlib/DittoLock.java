package com.ixverix.dittosenderlib;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The reentrant lock used across Ditto.
 */
public class DittoLock extends ReentrantLock {
	private static final String TAG = "DT-Lock";

	public DittoLock() {
		super();
	}
}
