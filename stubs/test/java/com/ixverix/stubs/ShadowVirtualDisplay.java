/*
 * Stand-in for the device's compositor, which draws the screen into a virtual display's surface.
 * Robolectric creates the virtual display but draws nothing into it. This shadow of VirtualDisplay
 * (listed in robolectric.properties) draws what is on the phone's screen (the app's windows, the
 * activity first and dialogs centred over it; black when none is shown) every 100 ms of the app's
 * clock, from its creation until its release, into the display's surface when that surface is an
 * encoder's input (ShadowEncoder).
 */
package com.ixverix.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

@Implements(value = VirtualDisplay.class, isInAndroidSdk = false)
public class ShadowVirtualDisplay {
	private static final long FRAME_MS = 100;

	@RealObject
	private VirtualDisplay display;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable compose = this::compose;

	@Implementation
	protected void __constructor__(DisplayManagerGlobal global, Display shown, IVirtualDisplayCallback token, Surface surface) {
		Shadow.invokeConstructor(VirtualDisplay.class, display,
				ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, shown),
				ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
		handler.postDelayed(compose, FRAME_MS);
	}

	@Implementation
	protected void release() {
		handler.removeCallbacks(compose);
		reflector(VirtualDisplayReflector.class, display).release();
	}

	private void compose() {
		Surface surface = display.getSurface();
		ShadowEncoder encoder = surface == null ? null : ShadowEncoder.forSurface(surface);
		if (encoder != null) encoder.frame(screen());
		handler.postDelayed(compose, FRAME_MS);
	}

	/** What the phone's screen shows now. */
	private static Bitmap screen() {
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		Object global = ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance");
		List<View> views = ReflectionHelpers.getField(global, "mViews");
		boolean first = true;
		for (View root : new ArrayList<>(views)) {
			if (!root.isShown()) continue;
			canvas.save();
			if (!first) canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restore();
			first = false;
		}
		return bitmap;
	}

	@ForType(VirtualDisplay.class)
	interface VirtualDisplayReflector {
		@Direct
		void release();
	}
}
