/*
 * Builds AdjustableLinearLayouts in a 1200 by 100 box and checks that adjust keeps children added
 * later attached and leaves weighted widths as LinearLayout measured them.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustableLinearLayoutTest {
	/**
	 * Measures exactly 1200 by 100 and lays out at the origin, as a parent would.
	 */
	private static void layOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1200, 100);
	}

	@Test
	public void aViewAddedAfterTheFirstAdjustStaysInTheLayout() {
		AdjustableLinearLayout layout = new AdjustableLinearLayout(RuntimeEnvironment.getApplication());
		layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT));
		layOut(layout);
		layout.adjust();

		View added = new View(layout.getContext());
		// Added after the first adjust with default parameters; the second adjust must keep it as
		// a child.
		layout.addView(added);
		layout.adjust();

		assertEquals(3, layout.getChildCount());
		assertSame(layout, added.getParent());
	}

	@Test
	public void aZeroWidthWeightedChildKeepsItsShareBesideAFixedOne() {
		AdjustableLinearLayout layout = new AdjustableLinearLayout(RuntimeEnvironment.getApplication());
		View weighted = new View(layout.getContext());
		View fixed = new View(layout.getContext());
		layout.addView(weighted, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		layout.addView(fixed, new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
		layOut(layout);
		// The weighted child gets what the fixed one leaves: 1200 minus 300 is 900.
		assertEquals(900, weighted.getWidth());

		// Calling adjust and then laying out again must change neither width.
		layout.adjust();
		layOut(layout);

		assertEquals(900, weighted.getWidth());
		assertEquals(300, fixed.getWidth());
	}
}
