/*
 * A Thread base that ties its life to the Ditto singleton. begin runs the onBegin hook, records
 * the calling thread as parent, registers with Ditto, marks itself alive and starts. end runs
 * onEnd, clears the alive flag, unregisters, interrupts and then joins. The uninterruptible flag
 * lets a subclass make end keep retrying until the interrupt is allowed.
 */
package com.ixverix.dittosenderlib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DittoThread extends Thread {
	private static final String			TAG	= "DT-Thread";


	private AtomicBoolean				isAlive;
	private AtomicBoolean				isUninterruptible;
	private Thread						parent;

	public DittoThread() {
		super();

		parent = null;

		isAlive = null;

		isUninterruptible = null;

		isAlive = new AtomicBoolean(false);

		isUninterruptible = new AtomicBoolean(false);
	}

	public void begin() {
		Logger.i(TAG, "!!! THREAD BEGIN !!!");

		// A second begin only logs here; start then throws IllegalThreadStateException, which is
		// caught, so onBegin and registration run again without a new thread.
		if (isAlive.get()) Logger.i(TAG, "Already alive...");

		onBegin();

		parent = currentThread();

		Logger.i(TAG, Utilities.getIdentifier(this) + " has been started from parent thread: " + Utilities.getIdentifier(parent));

		getOwner().register(this);

		isAlive.set(true);

		try {
			start();
		}
		catch (IllegalThreadStateException e) {
			e.printStackTrace();
		}
	}

	public void end() {
		if (!isAlive.get()) Logger.i(TAG, "Not alive yet...");

		onEnd();

		isAlive.set(false);

		getOwner().unregister(this);

		// When the first interrupt is refused, the loop calls Utilities.preventThreadLock and
		// retries. It exits only once doInterrupt succeeds and the thread is neither WAITING nor
		// TIMED_WAITING, so each pass may interrupt again.
		if (!doInterrupt()) {
			do {
				Utilities.preventThreadLock();

				Logger.i(TAG, "Breaking wait...");
			} while (!doInterrupt() || getState() == State.WAITING || getState() == State.TIMED_WAITING);
		}

		Logger.i(TAG, "Terminating...");

		try {
			// join blocks the caller until run returns.
			join();
		}
		catch (InterruptedException e) {
			Logger.i(TAG, "Interrupted...");

			e.printStackTrace();
		}

		Logger.i(TAG, "!!! THREAD END !!!");
	}

	/**
	 * Killing is left to the owning Ditto instance.
	 */
	public void kill() {
		getOwner().kill(this);
	}

	/**
	 * Returns false without interrupting while uninterruptible; otherwise calls the onInterrupt
	 * hook before interrupt and returns true.
	 */
	public boolean doInterrupt() {
		if (getIsUninterruptible()) {
			Logger.i(TAG, "Not yet...");

			return false;
		}

		Logger.i(TAG, "Interrupting...");

		onInterrupt();

		interrupt();

		Logger.i(TAG, "Interrupted!");

		return true;
	}

	protected abstract void onBegin();

	protected abstract void onEnd();

	public void onInterrupt() {
		Logger.i(TAG, "Interrupting!");
	}

	public boolean getIsAlive() {
		return isAlive.get();
	}

	public boolean getIsUninterruptible() {
		return isUninterruptible.get();
	}

	public void setIsUninterruptible(boolean value) {
		isUninterruptible.set(value);
	}

	public static Ditto getOwner() {
		return Ditto.getInstance();
	}

	public Thread getParent() {
		return parent;
	}
}
