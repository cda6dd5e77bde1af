/*
 * Runs one Runnable on its own thread, writing verbose logs before and after it; a null Runnable
 * only produces the two logs. toString wraps the thread's own description with the tag.
 */
package com.ixverix.dittosenderlib;

public class Runner extends Thread {

    private static final String TAG = "DT-Runner";

    private Runnable runnable;

    public Runner(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Logger.v(TAG, "Running...");
        if(runnable != null) {
            runnable.run();
        }
        Logger.v(TAG, "Ran!");
    }

    @Override
    public String toString() {
        return "<" + TAG + " (" + super.toString() + ")>";
    }
}
