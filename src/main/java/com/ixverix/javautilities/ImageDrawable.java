package com.ixverix.javautilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImageDrawable extends AppCompatImageView implements Application.ActivityLifecycleCallbacks
	{
	// Declare our constants:
	private final static String TAG = "SQ-ImgDraw";
		
	// Declare our variables:
	private ImageDrawable		that;			// local self reference
	/**
	 * Set on every resume of any activity in the application. Used only to post the dimmed bitmap
	 * to the UI thread; while it is null, dim results are dropped.
	 */
	private Activity			activity;		// parent activity
	private Context				context;		// controlling activity context
	private Bitmap				image;			// current applied bitmap
	/**
	 * Guards only the image field, the one member the dim thread reads; color and conversions are
	 * not locked.
	 */
	private ReentrantLock		imageLock;		// threaded lock for image
	private Drawable			original;		// the original base drawable
	private SquirrelsColorFilter drawableColorFilter;	// the desired color filter
	private int					color;			// the currently applied color value
	
	/**
	 * Shared by every instance: maps the view's tag to a map of color to converted bitmap. Entries
	 * are never removed.
	 */
	private static HashMap<Integer, HashMap<Integer, Bitmap>> conversions; 		// storage for converted drawable mapping
	
	// Private class to abstract the dimming functions:
	private class Dimmer implements Runnable
		{
		// Declare our variables:
		private ImageDrawable 		owner;			// my creator
		/**
		 * The grayscaled copy. Applying it through setImageBitmap also makes it the current image.
		 */
		private Bitmap				image;			// dimmed image
		
		// Our primary constructor:
		public Dimmer(ImageDrawable owner, Bitmap image)
			{
			// Store our parameters:
			this.owner = owner;
			this.image = image;
			}
		
		// Applies the dimmed image to the parent drawable:
		@Override
		public void run()
			{
			// Make sure our parent is not null:
			if (owner == null)
				return;
				
			// Set the dim image:
			owner.setImageBitmap(image);
			}
		
		// Gets the owner's object for inspection:
		public ImageDrawable getOwner() { return owner; }
		}
	
	// Our primary constructor:
	public ImageDrawable(Context context)
		{
		// Continue the superclass:
		super(context);
		
		// Perform our default initialization:
		doInitialize(context, null);
		}
	
	// Our primary constructor:
	public ImageDrawable(Context context, AttributeSet attrs)
		{
		// Continue the superclass:
		super(context, attrs);
		
		// Perform our default initialization:
		doInitialize(context, attrs);
		}
	
	// Our primary constructor:
	public ImageDrawable(Context context, AttributeSet attrs, int defStyleAttr)
		{
		// Continue the superclass:
		super(context, attrs, defStyleAttr);
		
		// Perform our default initialization:
		doInitialize(context, attrs);
		}
	
	// Performs our primary initialization:
	private void doInitialize(Context context, AttributeSet attrs)
		{
		// Set our local variables:
		that = this;
		image = null;
		imageLock = new ReentrantLock();
		// Picks up any drawable the superclass constructor already applied from the XML
		// attributes.
		original = getDrawable();
		drawableColorFilter = null;
		// Starting at transparent means a filter whose color is transparent returns false without
		// any conversion.
		color = ContextCompat.getColor(context, android.R.color.transparent);

		// Store our context:
		that.context = context;
			
		// Register ourselves as a callback:
		((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
		}
	
	// Converts the currently set drawable to the desired color filter:
	public boolean convertDrawable()
		{
		// Make sure we have a color filter:
		if (drawableColorFilter == null)
			{ Log.w(TAG, "Null color filter at drawable conversion..."); return false; }

		// Store our temporary resource identifier:
		Integer resource = (Integer)getTag();

		// Get the desired color:
		int newcolor = drawableColorFilter.getColor();

		// If the new color is the same as the current color, we don't need to bother:
		if (color == newcolor)
			return false;

		// If the conversion map is empty, initialize:
		if (conversions == null)
			conversions = new HashMap<Integer, HashMap<Integer, Bitmap>>();

		// If the conversion map contains this resource, grab it:
		HashMap<Integer, Bitmap> res = null;
		// The tag may be null. Untagged views may show different pictures, so their conversions
		// are not kept below and none is found here.
		if (conversions.containsKey(resource))
			res = conversions.get(resource);

		// If we have a resource list and it contains the desired color, use that:
		if (res != null && res.containsKey(newcolor))
			{
			// Grab the cached bitmap:
			Bitmap image = res.get(newcolor);

			// If it isn't null, finish immediately:
			if (image != null)
				{
				// Rename the new color for future references:
				color = newcolor;

				// Update the displayed image:
				setImageBitmap(image);

				// Return success:
				return true;
				}
			}

		// Debugging: print the original color:
		Log.v(TAG, "Old color: " + SquirrelsColorFilter.getIntegerArrayString(SquirrelsColorFilter.getColorComponents(color)));
		
		// Convert to a bitmap:
		Bitmap base = SquirrelsColorFilter.rasterize(original);
		// Each helper may return null. Returning false here leaves color unchanged, so a later
		// call with the same filter tries the conversion again.
		if (base == null)
			return false;
		
		// Crop to servicable size:
		base = SquirrelsColorFilter.crop(base);
		if (base == null)
			return false;

		// Convert using our local color filter:
		base = SquirrelsColorFilter.colorize(base, drawableColorFilter.getColorMatrix());
		if (base == null)
			return false;
		
		// Scale the image if it is greater than maximum:
		if (base.getWidth() > getMaxWidth() || base.getHeight() > getMaxHeight())
			{
			// Get the limits:
			int width = getMaxWidth(), height = getMaxHeight();
			// Both edges are fitted within their limits, keeping aspect ratio. Example: limits
			// 200x200 and a 400x300 image give scale 0.5 and a 200x150 result.
			
			// Scale the image:
			double scale = Math.min((double)width / (double)base.getWidth(), (double)height / (double)base.getHeight());
			// The int cast truncates, so a very thin image can reach 0 here; the positive check
			// below skips scaling in that case.
			width = (int)(base.getWidth() * scale);
			height = (int)(base.getHeight() * scale);
			
			// Make sure the scale is valid:
			if (width > 0 && height > 0)
				{
				// Print the scaling:
				Log.d(TAG, "Scale " + base.getWidth() + "x" + base.getHeight() + " -> "  + width + "x" + height);
				
				// Perform scaling:
				base = Bitmap.createScaledBitmap(base, width, height, true);	
				}
			}
		
		// Scale the image if it is less than minimum:
		if (base.getWidth() < getMinimumWidth() || base.getHeight() < getMinimumHeight())
			{
			// Get the limits:
			int width = getMinimumWidth(), height = getMinimumHeight();
			// Same fit upward, until both edges reach their minimum. Example: minimum 96x96 and a
			// 48x32 image give scale 3.0 and a 144x96 result.
			
			// Scale the image up towards the minimum:
			double scale = Math.max((double)width / (double)base.getWidth(), (double)height / (double)base.getHeight());
			width = (int)(base.getWidth() * scale);
			height = (int)(base.getHeight() * scale);
			
			// Make sure the scale is valid:
			if (width > 0 && height > 0)
				{
				// Print the scaling:
				Log.d(TAG, "Scale " + base.getWidth() + "x" + base.getHeight() + " -> "  + width + "x" + height);
				
				// Perform scaling:
				base = Bitmap.createScaledBitmap(base, width, height, true);	
				}
			}
			
		// Rename the new color for future references:
		color = newcolor;

		// Update the displayed image:
		setImageBitmap(base);
		
		// Print the conversion completed:
		Log.v(TAG, "New color: " + SquirrelsColorFilter.getIntegerArrayString(SquirrelsColorFilter.getColorComponents(color)));
		
		// Get our current resource list:
		if (conversions.containsKey(resource))
			res = conversions.get(resource);

		// Create the color list if it doesn't exist:
		if (res == null)
			res = new HashMap<Integer, Bitmap>();
			
		// Add this conversion to the color map:
		res.put(newcolor, base);
			
		// Set our resource mapping:
		if (resource != null)
			conversions.put(resource, res);

		// Return success:
		return true;
		}

	// Setter for the drawable color filter:
	public void setDrawableColorFilter(SquirrelsColorFilter filter)
		{
		// Notify reset:
		Log.i(TAG, getIdentifier(this) + ": " + getIdentifier(drawableColorFilter) + " -> " + getIdentifier(filter));
		
		// Set our new color filter:
		drawableColorFilter = filter;
		
		// Convert to the new drawable filter:
		if (!convertDrawable())
			Log.e(TAG, "Drawable conversion failure!");
		}
			
	// Sets the displayed image property of this drawable:
	@Override public void setImageBitmap(Bitmap bm)
		{
		// Safety return:
		if (bm == null)
			{ Log.w(TAG, "Null image at set..."); image = null; return; }
			
		// Set in our parent, which passes through setImageDrawable; the original stays the base of
		// later conversions:
		Drawable base = original;
		super.setImageBitmap(bm);
		original = base;
		
		// Lock and set ourself:
		imageLock.lock();
		// The lock covers only the field write; super.setImageBitmap runs on the caller's thread
		// before it. A null bitmap clears the field without the lock or touching the view.
		try
			{
			// Simple assignment:
			image = bm;
			}
		catch (Exception e)
			{
			// Display the error:
			e.printStackTrace();
			}
		finally
			{
			// Always unlock:
			imageLock.unlock();
			}
		}
	
	// Dims the drawable according to our current parameters:
	public void dim()
		{
		// Dim on a separate thread:
		Thread thread = new Thread(new Runnable()
			{
			// Runs off the UI thread, so the image field is read only under imageLock. The copy is
			// mutable and private to this thread, so grayscale never touches the bitmap on screen.
			@Override
			public void run()
				{
				// Copy our image for thread safety:
				Bitmap bitmap = null;
				// Keeps a reference to the source bitmap only for the identity check after
				// grayscaling; it is never drawn from here.
				Bitmap dim = null;
				imageLock.lock();
				try
					{
					// Safety check:
					if (image != null)
						{
						// Create the copy to dim:
						bitmap = image.copy(image.getConfig(), true);
						
						// Save the original image:
						dim = image;
						}
					}
				catch (Exception e)
					{
					// Print the error:
					e.printStackTrace();
					}
				finally
					{
					// Always unlock:
					imageLock.unlock();
					}
					
				// Create the dimmer filter:
				if (!SquirrelsColorFilter.grayscale(getContext(), bitmap))
					{ Log.w(TAG, "Null image at dim..."); return; }

				// Lock and check for swaps:
				boolean abort = false;
				// Re-check by reference that the displayed bitmap is still the one copied before
				// grayscaling. If setImageBitmap swapped it meanwhile, the dimmed copy is stale
				// and is dropped rather than posted.
				imageLock.lock();
				try
					{
					// Compare the current image:
					abort = image != dim;
					}
				catch (Exception e)
					{
					// Display the error:
					e.printStackTrace();
					}
				finally
					{
					// Always unlock:
					imageLock.unlock();
					}

				// If the image has swapped, abort:
				if (abort)
					{ Log.w(TAG, "Image swap at dim..."); return; }

				// Create the display thread:
				if (!runOnUiThread(new Dimmer(that, bitmap)))
					Log.w(TAG, "Null activity at dim...");
				}
			});
		
		// Start the processing thread:
		thread.start();
		}
	
	// Converts the drawable to a human-readable string:
	@Override public String toString()
		{
		// Default tag variable:
		String desc = "";
		
		// Get the original resource identifier:
		Object tag = getTag();
		
		// If the resource identifier is not null, and its an integer:
		if (tag != null && getTag() instanceof Integer)
			{
			// Attempt to read the value:
			try
				{
				// Get the text form of the original identifier:
				int resId = (Integer)getTag();
				
				// Get their supposed identifier:
				desc = "" + getResources().getResourceName(resId);
				}
			catch (Exception e)
				{
				// Otherwise print the exception:
				e.printStackTrace();
				}
			}
			
		// If the helper identifier failed, just print ourselves:
		if (desc.isEmpty())
			desc += super.toString();
			
		// Return our descriptor:
		return desc;
		}

	// Override the drawable set to remember the original drawable:
	@Override public void setImageDrawable(Drawable drawable)
		{
		// Set the default action for now:
		super.setImageDrawable(drawable);

		// Replace the original drawable:
		original = drawable;
		}
		
	// Overrides for ActivityLifecycleCallbacks
	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
	/**
	 * Empty bodies only satisfy ActivityLifecycleCallbacks; only onActivityResumed and
	 * onActivityDestroyed act.
	 */
	@Override public void onActivityDestroyed(Activity activity)
		{
		// Let go of the destroyed activity, and of the application once our own screen goes:
		if (this.activity == activity)
			this.activity = null;
		Context screen = context;
		while (screen instanceof ContextWrapper && screen != activity)
			screen = ((ContextWrapper)screen).getBaseContext();
		if (screen == activity)
			((Application)context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
		}
	@Override public void onActivityPaused(Activity activity) { }

	// Updates for the activity we should post findings to:
	@Override public void onActivityResumed(Activity activity)
		{
		// Set the activity we should report to:
		this.activity = activity;
		}

	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override public void onActivityStarted(Activity activity) { }
	@Override public void onActivityStopped(Activity activity) { }

	// Runs a service on the UI thread:
	private boolean runOnUiThread(Runnable job)
		{
		// Safety try:
		try
			{
			// If the activity is not null:
			if (activity != null)
				{
				// Run it on the UI thread:
				activity.runOnUiThread(job);

				// Return success:
				return true;
				}
			}
		catch (Exception e)
			{
			// Print the error:
			e.printStackTrace();
			}
			
		// Return failure:
		return false;
		}

	// Gets the string identifier for an object:
	private static String getIdentifier(Object object)
		{
		// Safety check:
		if (object == null)
			return "<NULL>";

		// If it is an enum:
		if (object instanceof Enum)
			return "<\"" + ((Enum)object).name() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
		
		// Generic output:
		return "<\"" + object.toString() + "\" | \"" + object.getClass().getName() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
		}

	// Getters for class variables:
	public int getColor() { return color; }
	public SquirrelsColorFilter getDrawableColorFilter() { return drawableColorFilter; }

	}
