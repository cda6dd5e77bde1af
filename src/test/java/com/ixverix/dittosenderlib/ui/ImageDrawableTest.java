/*
 * Recolors the same shaded image once and twice and compares a pixel, to check that each color
 * filter starts from the unfiltered image.
 */
package com.ixverix.dittosenderlib.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ImageDrawable: the recolored images of the app's buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDrawableTest {

	@Test
	public void aSecondRecolorStartsFromTheOriginalImage() {
		Device device = Device.start();
		Activity activity = device.top();
		Bitmap shade = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// A 4 by 4 black image at alpha 51 out of 255, so the filter's effect shows in a partly
		// transparent pixel.
		shade.eraseColor(Color.argb(51, 0, 0, 0));

		ImageDrawable twice = new ImageDrawable(activity);
		twice.setTag(1001);
		twice.setImageDrawable(new BitmapDrawable(activity.getResources(), shade));
		twice.setDrawableColorFilter(new DittoColorFilter(Color.RED));
		twice.setDrawableColorFilter(new DittoColorFilter(Color.GREEN));
		ImageDrawable once = new ImageDrawable(activity);
		once.setTag(1002);
		once.setImageDrawable(new BitmapDrawable(activity.getResources(), shade));
		once.setDrawableColorFilter(new DittoColorFilter(Color.GREEN));

		// Hex strings make a mismatch read as ARGB values; the view filtered red and then green
		// must equal the view filtered green only.
		assertEquals(Integer.toHexString(pixel(once)), Integer.toHexString(pixel(twice)));
	}

	private static int pixel(ImageDrawable view) {
		// Reads pixel (1,1) of the bitmap behind the view, which must hold a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}
}
