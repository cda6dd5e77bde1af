/*
 * Lays out a ScrollingText of eight lines in a 300 by 40 box, far less than the text needs, then
 * checks where the scroll ends.
 */
package com.ixverix.dittosenderlib.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ScrollingText: the scrolling labels of the app's alerts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollingTextTest {

	@Test
	public void aScrollOfSeveralLinesEndsOnceTheLastHasPassed() {
		Device device = Device.start();
		ScrollingText text = new ScrollingText(device.top());
		text.setText("One\nTwo\nThree\nFour\nFive\nSix\nSeven\nEight");
		text.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		text.layout(0, 0, 300, 40);

		text.startScroll();
		device.waitSeconds(5);
		// computeScroll applies the scroller's position after five seconds; scrollY must reach the
		// text layout's full height, past the last line.
		text.computeScroll();
		int end = text.getScrollY();
		assertTrue(end + " < " + text.getLayout().getHeight(), end >= text.getLayout().getHeight());
	}
}
