package com.ixverix.dittosenderlib;

/**
 * DittoThread whose run() calls trigger() over and over. The loop stops once end() clears the
 * alive flag, the thread is interrupted, or trigger() returns false.
 */
public abstract class DittoLoop extends DittoThread {
	private static final String TAG = "DT-Loop";

	public DittoLoop() {
		super();
	}

	@Override
	public void run() {
		Logger.i(TAG, "!!! LOOP BEGIN !!!");

		// The alive flag is checked on every pass, because a trigger() that catches the interrupt
		// also clears the interrupt flag.
		while (getIsAlive() && !isInterrupted()) {
			if (!trigger()) break;
		}

		Logger.i(TAG, "!!! LOOP END !!!");
	}

	/**
	 * One pass of the loop. Returns false to stop looping.
	 */
	protected abstract boolean trigger();

	@Override
	protected void onBegin() {

	}

	@Override
	protected void onEnd() {

	}
}
