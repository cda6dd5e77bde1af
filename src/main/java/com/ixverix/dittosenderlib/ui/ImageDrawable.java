/*
 * Image view that recolors its source drawable through a DittoColorFilter and can gray out the
 * bitmap it shows. Recolored bitmaps go into a static cache shared by all instances, keyed by the
 * view's Integer tag and then by color. Recoloring always starts from original, while image holds
 * the last bitmap shown and is guarded by imageLock because dim reads it inside a runnable passed
 * to Ditto's run, then posts its result with runOnUiThread.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Ownable;
import com.ixverix.dittosenderlib.Utilities;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImageDrawable extends AppCompatImageView implements DittoView {

    private static final String TAG = "DT-ImgDraw";

    // Colorized bitmaps cached by view tag, then by color.
    private static HashMap<Integer, HashMap<Integer, Bitmap>> conversions;

    private Bitmap image;
    private ReentrantLock imageLock;
    /**
     * setImageBitmap restores this after super, so showing a converted bitmap never replaces the
     * source.
     */
    private Drawable original;
    private DittoColorFilter drawableColorFilter;

    /**
     * Color of the conversion now shown; starting at transparent means a filter of any other color
     * converts on first use.
     */
    private int color;
    /**
     * Gives the runnable in dim a reference to this view for Dimmer.
     */
    private ImageDrawable that;

    public ImageDrawable(Context context) {
        super(context);
        initialize(context, null);
    }

    public ImageDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ImageDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    @Override
    public void initialize(Context context, AttributeSet attrs) {
        that = this;
        image = null;
        imageLock = new ReentrantLock();
        // Picks up any drawable the super constructor already set.
        original = getDrawable();
        drawableColorFilter = null;
        color = ContextCompat.getColor(context, android.R.color.transparent);
        onInitialize(context, attrs);
    }

    protected void onInitialize(Context context, AttributeSet attrs) {}

    /**
     * Applies the current filter's color, returning true only when the shown bitmap changed. The
     * tag must be an Integer or null for the cast; a null tag is a valid HashMap key, so untagged
     * views share one cache bucket.
     */
    public boolean convertDrawable() {
        if(drawableColorFilter == null) return false;
        Integer id = (Integer) getTag();
        int color = drawableColorFilter.getColor();
        // Same color as already applied means nothing to do, e.g. a transparent filter on a fresh
        // view.
        if(this.color == color) return false;
        if(conversions == null) conversions = new HashMap<>();
        if(conversions.containsKey(id)) {
            HashMap<Integer, Bitmap> conversion = conversions.get(id);
            // A color key mapped to null falls through to a fresh conversion, which then
            // overwrites that entry.
            if(conversion != null && conversion.containsKey(color)) {
                this.color = color;
                Bitmap converted = conversion.get(color);
                if(converted != null) {
                    setImageBitmap(converted);
                    return true;
                }
            }
        }
        Logger.v(TAG, "Old color: " + Utilities.getIntegerArrayString(Utilities.getColorComponents(this.color)));
        // Always starts from original rather than the shown bitmap, so repeated recolors do not
        // stack.
        Bitmap converted = Utilities.colorize(Utilities.rasterize(original), drawableColorFilter.getColorMatrix());
        this.color = color;
        setImageBitmap(converted);
        Logger.v(TAG, "New color: " + Utilities.getIntegerArrayString(Utilities.getColorComponents(this.color)));
        HashMap<Integer, Bitmap> colorMap;
        if(conversions.containsKey(id)) {
            colorMap = conversions.get(id);
            if(colorMap == null) colorMap = new HashMap<>();
        }
        else colorMap = new HashMap<>();
        colorMap.put(color, converted);
        conversions.put(id, colorMap);
        return true;
    }

    public boolean setDrawableColorFilter(DittoColorFilter colorFilter) {
        drawableColorFilter = colorFilter;
        return convertDrawable();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap clears the image field only; the view keeps showing what it had.
        if(bitmap == null) {
            Logger.w(TAG, "Null image at set...");
            image = null;
            return;
        }
        // super routes through setImageDrawable, which must not take the bitmap as the original.
        Drawable drawable = original;
        super.setImageBitmap(bitmap);
        original = drawable;
        imageLock.lock();
        try {
            image = bitmap;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            imageLock.unlock();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        original = drawable;
    }


    /**
     * The lock is held only to read and recheck image, not during grayscale; the second check
     * drops the result if another bitmap was set meanwhile.
     */
    public void dim() {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                Bitmap copy = null;
                Bitmap source = null;
                imageLock.lock();
                try {
                    if(image != null) {
                        // Requests a mutable copy so grayscale can change its pixels without
                        // touching the shown bitmap.
                        copy = image.copy(image.getConfig(), true);
                        source = image;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                finally {
                    imageLock.unlock();
                }
                if(!Utilities.grayscale(getContext(), copy)) {
                    Logger.w(TAG, "Null image at dim...");
                    return;
                }
                imageLock.lock();
                try {
                    if(image != source) {
                        Logger.w(TAG, "Image swap at dim...");
                        return;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                finally {
                    imageLock.unlock();
                }
                Ditto.getInstance().getDittoActivity().runOnUiThread(new Dimmer(that, copy));
            }
        });
    }

    /**
     * Runs on the UI thread to show the grayed bitmap through the owner's setImageBitmap, which
     * also makes it the new image.
     */
    private class Dimmer implements Runnable, Ownable<ImageDrawable> {

        private ImageDrawable owner;
        private Bitmap image;

        public Dimmer(ImageDrawable owner, Bitmap image) {
            this.owner = owner;
            this.image = image;
        }

        @Override
        public void run() {
            if(owner == null) return;
            owner.setImageBitmap(image);
        }

        @Override
        public ImageDrawable getOwner() {
            return owner;
        }
    }

    public int getColor() {
        return color;
    }

    public DittoColorFilter getDrawableColorFilter() {
        return drawableColorFilter;
    }
}
