/*
 * Checks addColors and colorize with values that would change if red and blue traded places.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.ColorMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The color helpers the app's tinted icons are drawn with. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	@Test
	public void colorsComeBackWithRedAndBlueInPlace() {
		assertEquals(Integer.toHexString(Color.RED), Color.RED, Utilities.addColors(Color.RED, Color.BLACK));
		// 0xFF336699 has unequal red and blue, so the identity matrix must return it unchanged.
		assertEquals(0xFF336699, Utilities.colorize(0xFF336699, new ColorMatrix()));
	}
}
