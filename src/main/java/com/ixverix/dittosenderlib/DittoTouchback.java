/*
 * A touchback handler on DittoContext whose begin and end hooks only log, reporting its
 * DittoTouchback type and class, with its tag as toString.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;

public class DittoTouchback extends DittoContext {
	private static final String TAG = "DT-Touchback";

	public DittoTouchback(Context context) {
		super(context);
	}

	@Override
	public void onBegin() {
		Logger.i(TAG, "!!! TOUCHBACK BEGIN !!!");
	}

	@Override
	public void onEnd() {
		Logger.i(TAG, "!!! TOUCHBACK END !!!");
	}

	@Override
	public DittoHandlerType getType() {
		return DittoHandlerType.DittoTouchback;
	}

	@Override
	public Class<?> getDittoHandlerClass() {
		return DittoTouchback.class;
	}

	@Override
	public String toString() {
		return TAG;
	}
}
