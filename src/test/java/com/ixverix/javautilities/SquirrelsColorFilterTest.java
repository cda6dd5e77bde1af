/*
 * Robolectric tests, with native graphics, that SquirrelsColorFilter's static colour helpers
 * return ints packed as Android's Color packs ARGB, and that drawing black through a Paint
 * carrying the filter gives the filter's colour.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquirrelsColorFilterTest {
	@Test
	public void colorsComeBackAsAndroidPacksThem() {
		// Black passed through the filter's matrix comes out as exactly the filter colour.
		assertEquals(0xFF336699, SquirrelsColorFilter.colorize(Color.BLACK, new SquirrelsColorFilter(0xFF336699).getColorMatrix()));
		// Channels add one by one: alpha 0x80 + 0x7F = 0xFF, red 0x10 + 0x01 = 0x11, green 0x22,
		// blue 0x33.
		assertEquals(Color.argb(0xFF, 0x11, 0x22, 0x33), SquirrelsColorFilter.addColors(Color.argb(0x80, 0x10, 0x20, 0x30), Color.argb(0x7F, 0x01, 0x02, 0x03)));
		// Here 0x80 is about half of full, so every channel of the first colour is halved: 0x80
		// becomes 0x40, 0x40 becomes 0x20 and 0x20 becomes 0x10.
		assertEquals(Color.argb(0x40, 0x40, 0x20, 0x10), SquirrelsColorFilter.multiplyColors(Color.argb(0x80, 0x80, 0x40, 0x20), Color.argb(0x80, 0x80, 0x80, 0x80)));
	}

	@Test
	public void drawingThroughTheFilterGivesItsColor() {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setColorFilter(new SquirrelsColorFilter(0xFF336699));

		new Canvas(bitmap).drawRect(0, 0, 2, 2, paint);

		assertEquals(0xFF336699, bitmap.getPixel(1, 1));
	}
}
