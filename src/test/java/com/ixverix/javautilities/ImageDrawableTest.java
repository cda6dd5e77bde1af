/*
 * Robolectric tests, with native graphics, of ImageDrawable setting a SquirrelsColorFilter. Each
 * test builds a view over a plain bitmap and reads the bitmap the view then shows. The tests
 * expect that a second filter is applied to the unfiltered picture, and that the view registers as
 * an activity lifecycle callback and is removed when its activity is destroyed. They also expect
 * size limits to scale the result with its aspect ratio kept, and two views never to share a
 * converted picture.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDrawableTest {
	/**
	 * Makes an untagged view over a width by height ARGB_8888 bitmap filled with one colour and
	 * wrapped in a BitmapDrawable.
	 */
	private static ImageDrawable view(int width, int height, int color) {
		Application application = RuntimeEnvironment.getApplication();
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		ImageDrawable view = new ImageDrawable(application);
		view.setImageDrawable(new BitmapDrawable(application.getResources(), picture));
		return view;
	}

	private static Bitmap shown(ImageDrawable view) {
		// The cast holds only while the view shows a BitmapDrawable, which every test here expects
		// after a filter is set.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void eachConversionStartsFromTheOriginalPicture() {
		ImageDrawable view = view(4, 4, Color.argb(0x40, 0, 0, 0));
		view.setDrawableColorFilter(new SquirrelsColorFilter(0xFF808080));
		// The picture's alpha 0x40 survives the first filter; after the black filter it must still
		// be 0x40, so the second conversion has to start from the original picture.
		assertEquals(0x40, Color.alpha(shown(view).getPixel(0, 0)));

		view.setDrawableColorFilter(new SquirrelsColorFilter(0xFF000000));

		assertEquals(0x40, Color.alpha(shown(view).getPixel(0, 0)));
	}

	@Test
	public void aDestroyedScreenLetsGoOfItsViews() {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		ImageDrawable view = new ImageDrawable(screen.get());
		// Reads the Application's private list of lifecycle callbacks by reflection; the view is
		// expected to be in it as soon as it is built with an Activity context.
		List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
		assertTrue(callbacks.contains(view));

		// The activity is taken through pause, stop and destroy, after which the view must be gone
		// from the list.
		screen.pause().stop().destroy();

		assertFalse(callbacks.contains(view));
	}

	@Test
	public void conversionsFitTheSizeLimitsSetOnEitherEdge() {
		// A 20×40 picture with maximum height 10 gives a factor of 10/40 = 0.25, so the width is
		// 20×0.25 = 5.
		ImageDrawable tall = view(20, 40, Color.BLACK);
		tall.setMaxHeight(10);
		tall.setDrawableColorFilter(new SquirrelsColorFilter(0xFF102030));
		assertEquals(5, shown(tall).getWidth());
		assertEquals(10, shown(tall).getHeight());

		// A 40×20 picture with maximum width 10 gives a factor of 10/40 = 0.25 and a height of 5;
		// the height limit of 100 is not reached.
		ImageDrawable wide = view(40, 20, Color.BLACK);
		wide.setMaxWidth(10);
		wide.setMaxHeight(100);
		wide.setDrawableColorFilter(new SquirrelsColorFilter(0xFF102031));
		assertEquals(10, shown(wide).getWidth());
		assertEquals(5, shown(wide).getHeight());

		// A 40×20 picture with minimum height 96 is scaled up by 96/20 = 4.8, so the width is
		// 40×4.8 = 192.
		ImageDrawable small = view(40, 20, Color.BLACK);
		small.setMinimumHeight(96);
		small.setDrawableColorFilter(new SquirrelsColorFilter(0xFF102032));
		assertEquals(192, shown(small).getWidth());
		assertEquals(96, shown(small).getHeight());
	}

	@Test
	public void untaggedViewsEachConvertTheirOwnPicture() {
		ImageDrawable first = view(4, 4, Color.argb(0x40, 0, 0, 0));
		ImageDrawable second = view(6, 6, Color.BLACK);

		first.setDrawableColorFilter(new SquirrelsColorFilter(0xFF204060));
		second.setDrawableColorFilter(new SquirrelsColorFilter(0xFF204060));

		// Both views use the same filter colour, yet the second must show its own 6×6 opaque
		// picture, not the first view's 4×4 picture with alpha 0x40.
		assertEquals(6, shown(second).getWidth());
		assertEquals(0xFF, Color.alpha(shown(second).getPixel(0, 0)));
	}
}
