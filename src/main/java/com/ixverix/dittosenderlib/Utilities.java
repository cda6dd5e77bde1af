/*
 * Static helpers for an Android library: array filtering and null-aware equality, color packing
 * and arithmetic, bitmap recoloring, readable debug identifiers, random delays, keyboard,
 * notification and view-state handling, focus links, screen geometry, asset reading, and
 * line-based file I/O. Color helpers share one pipeline: an int is split into components,
 * normalized to floats, boxed for the generic Number array arithmetic, narrowed back to floats,
 * scaled and clamped to ints, then repacked by getColor. The only shared mutable state is one
 * Random, read under the class lock in getRandomNumber. Most helpers report failure as false,
 * null, an empty string or a copy of a NULL_RECT or NULL_POINT sentinel, printing stack traces
 * instead of throwing. The singleton, unimplemented and unlock helpers always log and then throw
 * DittoException.
 */
package com.ixverix.dittosenderlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixverix.javautilities.FocusNavPlanner;
import com.ixverix.javautilities.LayoutSupport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.json.JSONObject;

public class Utilities {

    /**
     * Tag used for every log line written here, through Logger and, in getProcessName, through
     * android.util.Log directly.
     */
    private static final String TAG = "DT-Utilities";

    /**
     * Single generator shared by all callers; it is read only inside getRandomNumber, which holds
     * the Utilities class lock.
     */
    private static Random random = new Random();

    /**
     * Calls equals on the searched object, so a null object throws NullPointerException, while
     * null slots in the array are fine. Returns at the first match.
     */
    public static boolean include(final Object[] array, Object object) {
        for(int i = 0; i != array.length; i++) {
            if(object.equals(array[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each entry of objects in order, removes the first equal element still left, so a value
     * listed twice removes two occurrences. Each step builds a new array, leaving the caller's
     * array unmodified.
     */
    public static Object[] exclude(Object[] array, final Object[] objects) {

        for(Object object : objects) {
            array = exclude(array, object);
        }

        return array;
    }

    /**
     * Removes only the first element equal under checkEquality, so null can be matched too. With
     * no match, the same array instance is returned rather than a copy.
     */
    public static Object[] exclude(Object[] array, Object object) {
        for(int i = 0; i != array.length; i++) {
            if(checkEquality(array[i], object)) {
                return exclude(array, i);
            }
        }
        return array;
    }

    /**
     * Always returns a new array: an index out of range yields a clone. For example, length 5 and
     * index 2 gives a length-4 array holding the old elements 0, 1, 3 and 4.
     */
    public static Object[] exclude(final Object[] array, final int index) {

        if(index < 0 || index >= array.length) {
            return array.clone();
        } else if(array.length == 1) {
            return new Object[]{};
        } else if(index == 0) {
            return Arrays.copyOfRange(array, 1, array.length);
        } else if(index == array.length-1) {
            // copyOfRange's end is exclusive, so this keeps every element before the last one.
            return Arrays.copyOfRange(array, 0, index);
        }

        Object[] remaining = new Object[array.length-1];

        int j = 0;
        // In the general case the index lies strictly inside the array, so j fills remaining
        // exactly once the skipped slot has been passed.
        for(int i = 0; i != array.length && j != remaining.length; i++) {
            if(i != index) {
                remaining[j] = array[i];
                j++;
            }
        }

        return remaining;
    }

    /**
     * Two nulls count as equal, exactly one null as unequal, and otherwise one.equals(two)
     * decides. Each call logs both getIdentifier strings at debug level, which expands any Bundle
     * or Intent contents.
     */
    public static boolean checkEquality(Object one, Object two) {

        Logger.d(TAG, getIdentifier(one) + " ? " + getIdentifier(two));

        // The null flags match when both or neither argument is null.
        if((one == null) == (two == null)) {
            if(one != null && two != null) {
                return one.equals(two);
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * True when child is parent itself or a subtype: Number.class with Integer.class gives true,
     * the reverse gives false. Either null gives false.
     */
    public static boolean checkCompatibility(final Class<?> parent, final Class<?> child) {

        Logger.d(TAG, getIdentifier(parent) + " ? " + getIdentifier(child));

        return (parent != null) && (child != null) && parent.isAssignableFrom(child);
    }

    public static boolean checkHuaweiScankitSupport() {
        // Detection uses only the manufacturer string, compared in lower case.
        return Build.MANUFACTURER.toLowerCase().contains("huawei");
    }

    public static float[] getNormalizedColorComponents(final int color) {

        // Each component is divided by COLOR_COMPONENT_SIZE below; getAbnormalizedColorComponents
        // multiplies it back, so colorize and the color arithmetic work on these floats.
        int[] componentArray = getColorComponents(color);

        float[] floatArray = new float[componentArray.length];
        for(int i = 0; i != componentArray.length; i++) {
            floatArray[i] = (float) componentArray[i] / Constants.COLOR_COMPONENT_SIZE;
        }

        return floatArray;
    }

    /**
     *
     * @param color color object containing red green blue and alpha values
     * @return int array corresponding to the RGBA components of the input color in that order
     */
    public static int[] getColorComponents(final int color) {

        // The switch fills a slot only for the four index constants; any other index up to
        // COLOR_COMPONENT_COUNT stays zero.
        int[] colorComponents = new int[Constants.COLOR_COMPONENT_COUNT];

        for(int i = 0; i != colorComponents.length; i++) {

            switch(i) {
                case Constants.COLOR_COMPONENT_INDEX_RED:
                    colorComponents[i] = Color.red(color);
                    break;
                case Constants.COLOR_COMPONENT_INDEX_GREEN:
                    colorComponents[i] = Color.green(color);
                    break;
                case Constants.COLOR_COMPONENT_INDEX_BLUE:
                    colorComponents[i] = Color.blue(color);
                    break;
                case Constants.COLOR_COMPONENT_INDEX_ALPHA:
                    colorComponents[i] = Color.alpha(color);
                    break;
                default:
                    break;
            }

        }

        return colorComponents;
    }

    public static <T extends Number> double getLogarithm(final T value, final T base) {
        // Change of base: log of value over log of base, so value 8 with base 2 gives 3 up to
        // rounding. Base 1 divides by zero, and a zero or negative value gives negative infinity
        // or NaN as Math.log does.
        return Math.log(value.doubleValue()) / Math.log(base.doubleValue());
    }

    public static int getColor(final float[] floatArray) {
        // Scales normalized floats back to clamped ints before packing, so out-of-range results
        // from the arithmetic saturate instead of spilling into neighbouring bits.
        return Utilities.getColor(Utilities.getAbnormalizedColorComponents(floatArray));
    }

    public static int getColor(final int[] colorComponents) {

        int color = 0;

        for(int i = 0; i != colorComponents.length; i++) {
            // Packed as Android's ARGB: alpha goes into the highest bits, and red, green and blue
            // fill the lower ones in that order, blue lowest. A value wider than
            // COLOR_COMPONENT_BITS spills into its neighbour, because the parts are ORed and not
            // masked.
            color |= colorComponents[i] << ((i == Constants.COLOR_COMPONENT_INDEX_ALPHA ? i : Constants.COLOR_COMPONENT_INDEX_BLUE - i) * Constants.COLOR_COMPONENT_BITS);
        }

        return color;
    }

    public static int colorize(final int color, final ColorMatrix colorMatrix) {

        // A null matrix leaves the color unchanged.
        if(colorMatrix == null) { return color; }

        float[] matrixFloatArray = colorMatrix.getArray();

        float[] colorComponents = Utilities.getNormalizedColorComponents(color);

        float[] factorizedColorComponents = new float[colorComponents.length];

        for(int i = 0; i != colorComponents.length; i++) {

            // Row i starts COLOR_MATRIX_STRIDE entries after row i-1; its first component-count
            // entries are weights and the entry right after them is a constant term, which seeds
            // factor.
            int offset = Constants.COLOR_MATRIX_STRIDE * i;

            float factor = matrixFloatArray[offset + colorComponents.length];

            for(int j = 0; j != colorComponents.length; j++) {
                // factor ends as constant plus the weighted sum of all normalized components; a
                // row with weight 0.5 on its own component, zero elsewhere and constant 0 halves
                // that component.
                factor += matrixFloatArray[offset + j] * colorComponents[j];
            }

            factorizedColorComponents[i] = factor;
        }

        // Results outside the normalized range are clamped during denormalization inside getColor.
        return Utilities.getColor(factorizedColorComponents);
    }

    /**
     * Returns a new bitmap with the source's size and config, each pixel passed through
     * colorize(int, ColorMatrix); the source is only read. Cost grows with width times height
     * because of per-pixel getPixel and setPixel calls.
     */
    public static Bitmap colorize(final Bitmap bitmap, final ColorMatrix colorMatrix) {

        if(bitmap == null) { return null; }

        Bitmap colorizedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        for(int x = 0; x != bitmap.getWidth(); x++) {
            for(int y = 0; y != bitmap.getHeight(); y++) {

                final int bitmapColor = bitmap.getPixel(x, y);
                final int colorizedColor = Utilities.colorize(bitmapColor, colorMatrix);

                colorizedBitmap.setPixel(x, y, colorizedColor);
            }
        }

        return colorizedBitmap;
    }

    public static Bitmap rasterize(final Drawable drawable) {
        // Defaults to ARGB_8888 so the result carries alpha.
        return rasterize(drawable, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap
     */
    public static Bitmap rasterize(final Drawable drawable, final Bitmap.Config config) {

        if(drawable == null) { return null; }

        // Bitmap.createBitmap rejects a width or height of zero or less, so a drawable reporting
        // no intrinsic size (-1) throws IllegalArgumentException here.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints into its bounds, so they are set to the full canvas before drawing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Null elements print as NULL and the rest through toString: {1, null} gives <[1, NULL]>, an
     * empty array gives <[]>, and a null array gives <NULL>.
     */
    public static <T> String getObjectArrayString(final T[] array) {

        if(array == null) {
            return "<NULL>";
        }

        String string = "<[";

        for(int i = 0; i != array.length; i++) {

            T t = array[i];

            if(t == null) {
                string += "NULL";
            } else {
                string += t.toString();
            }

            if(i != array.length-1) {
                string += ", ";
            }
        }

        return string + "]>";
    }

    public static int[] getAbnormalizedColorComponents(final float[] floatArray) {

        int[] colorComponents = new int[floatArray.length];

        for(int i = 0; i != floatArray.length; i++) {
            // The int cast truncates toward zero before clamping, so a product just under a whole
            // step is rounded down, not to nearest; values past either limit saturate at
            // COLOR_COMPONENT_VALUE_MINIMUM or COLOR_COMPONENT_VALUE_MAXIMUM.
            colorComponents[i] = (int) Utilities.getClamp((int) (floatArray[i] * Constants.COLOR_COMPONENT_SIZE), Constants.COLOR_COMPONENT_VALUE_MINIMUM, Constants.COLOR_COMPONENT_VALUE_MAXIMUM);
        }

        return colorComponents;
    }

    public static String getIntegerArrayString(final int[] array) {
        // Boxes the ints first so the generic formatter can print them.
        return getObjectArrayString(getIntegerArray(array));
    }

    public static <T extends Number> double getClamp(final T value, final T minimum, final T maximum) {
        // The maximum is applied last, so it wins if minimum exceeds maximum. With bounds 0 and
        // 255, 300 gives 255 and -5 gives 0.
        return Math.min(maximum.doubleValue(), Math.max(minimum.doubleValue(), value.doubleValue()));
    }

    /**
     * Rewrites the bitmap in place, so it must be mutable (setPixel throws IllegalStateException
     * otherwise). Returns false only for null arguments, true after every pixel is written.
     */
    public static boolean grayscale(Context context, Bitmap bitmap) {

        if(context == null || bitmap == null) { return false; }

        // android.R.color.black is opaque black, whose set bits are exactly the alpha byte, so it
        // serves as an alpha mask below.
        int backgroundColor = ContextCompat.getColor(context, android.R.color.black);

        for(int x = 0; x != bitmap.getWidth(); x++) {
            for(int y = 0; y != bitmap.getHeight(); y++) {
                int imageColor = bitmap.getPixel(x, y);
                // Clearing alpha makes that component zero, so the following maximum is taken over
                // red, green and blue alone.
                imageColor &= ~backgroundColor;
                // maximumClamp gives every component the largest value: normalized 0.2, 0.6, 0.4
                // and alpha 0 all become 0.6, a gray as bright as the strongest channel.
                imageColor = Utilities.getColor(Utilities.truncate(Utilities.maximumClamp(Utilities.getFloatArray(Utilities.getNormalizedColorComponents(imageColor)))));
                // ORing the mask back sets alpha to full, so every output pixel is opaque.
                imageColor |= backgroundColor;
                bitmap.setPixel(x, y, imageColor);
            }
        }

        return true;
    }

    public static int addColors(final int colorOne, final int colorTwo) {
        // Adds normalized components pairwise, alpha included; sums past the top saturate in
        // getColor, so 0.75 plus 0.5 gives 1.25, which clamps to the maximum.
        return Utilities.getColor(Utilities.truncate(Utilities.add(Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorOne)), Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorTwo)))));
    }

    public static int subtractColors(final int colorOne, final int colorTwo) {
        // Differences below zero, from subtracting a brighter component, clamp to the minimum
        // component value.
        return Utilities.getColor(Utilities.truncate(Utilities.subtract(Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorOne)), Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorTwo)))));
    }

    public static int multiplyColors(final int colorOne, final int colorTwo) {
        // Products of normalized values darken, for example 0.5 times 0.5 gives 0.25.
        return Utilities.getColor(Utilities.truncate(Utilities.multiply(Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorOne)), Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorTwo)))));
    }

    public static int divideColors(final int colorOne, final int colorTwo) {
        // A zero divisor component gives infinity, or NaN when both are zero; the int cast in
        // getAbnormalizedColorComponents turns infinity into Integer.MAX_VALUE and NaN into 0
        // before clamping.
        return Utilities.getColor(Utilities.truncate(Utilities.divide(Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorOne)), Utilities.getFloatArray(Utilities.getNormalizedColorComponents(colorTwo)))));
    }

    public static Float[] getFloatArray(final float[] array) {

        // Null in gives null out; otherwise each float is boxed so the generic Number helpers
        // accept the array.
        if(array == null) { return null; }

        Float[] floatArray = new Float[array.length];

        for(int i = 0; i != array.length; i++) {
            floatArray[i] = array[i];
        }

        return floatArray;
    }

    /**
     * Fills every slot with the array's largest value, for example {0.2, 0.6, 0.4} becomes {0.6,
     * 0.6, 0.6}.
     */
    public static<T extends Number> double[] maximumClamp(final T[] array) {

        double[] clamped = new double[array.length];

        final double maximum = maximum(array);

        for(int i = 0; i != array.length; i++) {
            clamped[i] = maximum;
        }

        return clamped;
    }

    /**
     * Fills every slot with the array's smallest value, the counterpart of maximumClamp.
     */
    public static<T extends Number> double[] minimumClamp(final T[] array) {

        double[] clamped = new double[array.length];

        final double minimum = minimum(array);

        for(int i = 0; i != array.length; i++) {
            clamped[i] = minimum;
        }

        return clamped;
    }

    public static<T extends Number> double maximum(final T[] array) {

        // An empty array leaves this null, and unboxing it for the double return throws
        // NullPointerException; a null element also throws.
        Double maximum = null;

        for(int i = 0; i != array.length; i++) {

            if(maximum == null) {
                maximum = array[i].doubleValue();
            } else if(array[i].doubleValue() > maximum) {
                maximum = array[i].doubleValue();
            }
        }

        return maximum;
    }

    public static<T extends Number> double minimum(final T[] array) {

        // Same empty-array rule as maximum: the null Double cannot be unboxed for the return.
        Double minimum = null;

        for(int i = 0; i != array.length; i++) {

            if(minimum == null) {
                minimum = array[i].doubleValue();
            } else if(array[i].doubleValue() < minimum) {
                minimum = array[i].doubleValue();
            }
        }

        return minimum;
    }


    public static Integer[] getIntegerArray(final int[] array) {

        // Null in gives null out, so getIntegerArrayString prints <NULL> for a null array.
        if(array == null) { return null; }

        Integer[] integerArray = new Integer[array.length];

        for(int i = 0; i != array.length; i++) {
            integerArray[i] = array[i];
        }

        return integerArray;
    }

    public static float[] truncate(final double[] array) {

        float[] truncatedArray = new float[array.length];

        for(int i = 0; i != array.length; i++) {
            // Narrowing to float rounds each value, and doubles beyond float range become
            // infinity.
            truncatedArray[i] = (float) array[i];
        }

        return truncatedArray;
    }

    public static<T extends Number> double[] add(final T[] arrayOne, final T[] arrayTwo) {

        // The result length comes from arrayOne; a shorter arrayTwo throws
        // ArrayIndexOutOfBoundsException and extra entries in a longer one are ignored. subtract,
        // multiply and divide follow the same rule.
        double[] output = new double[arrayOne.length];

        for(int i = 0; i != arrayOne.length; i++) {
            output[i] = arrayOne[i].doubleValue() + arrayTwo[i].doubleValue();
        }

        return output;
    }


    public static<T extends Number> double[] subtract(final T[] arrayOne, final T[] arrayTwo) {

        double[] output = new double[arrayOne.length];

        for(int i = 0; i != arrayOne.length; i++) {
            output[i] = arrayOne[i].doubleValue() - arrayTwo[i].doubleValue();
        }

        return output;
    }

    public static<T extends Number> double[] multiply(final T[] arrayOne, final T[] arrayTwo) {

        double[] output = new double[arrayOne.length];

        for(int i = 0; i != arrayOne.length; i++) {
            output[i] = arrayOne[i].doubleValue() * arrayTwo[i].doubleValue();
        }

        return output;
    }


    public static<T extends Number> double[] divide(final T[] arrayOne, final T[] arrayTwo) {

        double[] output = new double[arrayOne.length];

        for(int i = 0; i != arrayOne.length; i++) {
            output[i] = arrayOne[i].doubleValue() / arrayTwo[i].doubleValue();
        }

        return output;
    }

    /**
     * Logs and throws for a singleton that must exist
     * @throws DittoException
     */
    public static void throwSingletonExistenceException(final String string) throws DittoException {

        // For "Ditto" the logged and thrown message is "Ditto must exist!".
        final String exceptionString = string + " must exist!";

        Logger.e(TAG, exceptionString);

        throw new DittoException(exceptionString);
    }

    /**
     * Logs and throws for a singleton created more than once
     * @throws DittoException
     */
    public static void throwSingletonInstanceException(final String string) throws DittoException {

        // For "Ditto" the message is "Ditto cannot be created more than once!".
        final String exceptionString = string + " cannot be created more than once!";

        Logger.e(TAG, exceptionString);

        throw new DittoException(exceptionString);
    }

    /**
     * Prevents thread locks with a random delay to alleviate it
     */
    public static boolean preventThreadLock() {

        // Sleeps 250 to 499 ms, the range getRandomNumber yields for these bounds; the result is
        // sleep's, true only when interrupted.
        final long timeDelay = getRandomNumber(250, 500);

        Logger.d(TAG, "Preventing thread lock on thread " + getIdentifier(Thread.currentThread()) + " with time: " + timeDelay);

        return sleep(timeDelay);
    }

    /**
     * Gets a readable identifier for any object
     * Intents, Bundles and Properties include their keyed contents
     * Enums and other objects include their hash
     */
    public static String getIdentifier(final Object object) {

        // Starts empty so the final check can tell whether a branch wrote anything. Null writes
        // <NULL> and then matches no instanceof test; it is also non-empty, so the fallback is
        // skipped.
        String identifier = "";

        if(object == null) {
            identifier += "<NULL>";
        }

        if(object instanceof Intent) {

            Intent intent = (Intent) object;

            Bundle bundle = intent.getExtras();

            // getExtras returns null for an Intent without extras, and then only toString is used.
            Set<String> keys = bundle == null ? null : bundle.keySet();

            identifier += "<\"" + object.toString();

            if(keys != null) {
                try {
                    HashMap<String, String> identifierMap = new HashMap<>();

                    Iterator<String> keyIterator = keys.iterator();

                    if(keyIterator != null) {
                        while (keyIterator.hasNext()) {
                            final String key = keyIterator.next();
                            if (key != null) {
                                Object value = bundle.get(key);
                                // Values are described recursively, so nested Bundles or Intents
                                // appear as their own identifier strings inside the map.
                                identifierMap.put(key, Utilities.getIdentifier(value));
                            }
                        }
                    }

                    // JSONObject.wrap turns the map into a JSONObject whose text escapes inner
                    // quotes, so an extra k holding Integer 5 appears as {"k":"<\"5\" (#0x5)>"}.
                    identifier += JSONObject.wrap(identifierMap).toString();
                } catch(Exception e) {
                    e.printStackTrace();
                    // On any failure the partial text is dropped and the identifier restarts at
                    // the prefix; the closing quote and bracket are still appended below.
                    identifier = "<\"" + object.toString();
                }
            }

            identifier += "\">";

        } else if(object instanceof Bundle) {

            Bundle bundle = (Bundle) object;

            // Same layout as the Intent branch, using the Bundle's own keys.
            Set<String> keys = bundle.keySet();

            identifier += "<\"" + object.toString();

            if(keys != null) {
                try {
                    HashMap<String, String> identifierMap = new HashMap<>();

                    Iterator<String> keyIterator = keys.iterator();

                    if(keyIterator != null) {
                        while (keyIterator.hasNext()) {
                            final String key = keyIterator.next();
                            if (key != null) {
                                Object value = bundle.get(key);
                                identifierMap.put(key, Utilities.getIdentifier(value));
                            }
                        }
                    }

                    identifier += JSONObject.wrap(identifierMap).toString();
                } catch(Exception e) {
                    e.printStackTrace();
                    identifier = "<\"" + object.toString();
                }
            }

            identifier += "\">";

        } else if(object instanceof Properties) {

            Properties properties = (Properties) object;

            // stringPropertyNames lists only keys whose key and value are both Strings, defaults
            // included, so other entries are left out.
            Set<String> keys = properties.stringPropertyNames();

            identifier += "<\"" + object.toString();

            if(keys != null) {
                try {
                    HashMap<String, String> identifierMap = new HashMap<>();

                    Iterator<String> keyIterator = keys.iterator();

                    if(keyIterator != null) {
                        while (keyIterator.hasNext()) {
                            final String key = keyIterator.next();
                            if (key != null) {
                                Object value = properties.getProperty(key);
                                identifierMap.put(key, Utilities.getIdentifier(value));
                            }
                        }
                    }

                    identifier += JSONObject.wrap(identifierMap).toString();
                } catch(Exception e) {
                    e.printStackTrace();
                    identifier = "<\"" + object.toString();
                }
            }

            identifier += "\">";

        } else if(object instanceof Enum) {
            Enum<?> enumerated = (Enum<?>) object;
            // Enum.hashCode is the identity hash, so the hex suffix tells instances apart within
            // one run only.
            identifier += "<\"" + enumerated.name() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
        }

        if (identifier.isEmpty()) {
            // Fallback for every other object: Integer 5 gives <"5" (#0x5)>, since an Integer's
            // hash is its value.
            identifier += "<\"" + object.toString() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
        }

        return identifier;
    }


    /**
     * Thread-safe and randomized; the bounds may be given in either order
     */
    public static synchronized int getRandomNumber(int lower, int upper) {

        // Equal bounds return that bound directly, which also keeps the modulo below from dividing
        // by zero.
        if(lower == upper) { return lower; }

        // Puts the smaller bound in lower and the larger in upper, so the bounds may be passed
        // in either order.
        if(lower > upper) {
            int tempUpper = lower;
            int tempLower = upper;
            lower = tempLower;
            upper = tempUpper;
        }

        // The modulo maps the non-negative random into 0 to width minus one, so after ordering the
        // result lies in [lower, upper): bounds (500, 250) give 250 to 499, never 500.
        final int abs = (Math.abs(Utilities.random.nextInt()) % (upper - lower));
        return abs + lower;
    }

    public static boolean sleep(final long timeDelay) {

        // The return is true only when the sleep was interrupted, false after the full delay.
        boolean isInterrupted = false;

        try {
            Thread.sleep(timeDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
            isInterrupted = true;
        }

        return isInterrupted;
    }


    public static float getRawDimension(Context context, int dimen) {
        // The dimension in pixels, already scaled for the screen density.
        return context.getResources().getDimension(dimen);
    }

    public static float getDimension(Context context, int dimen) {
        // Dividing by density converts pixels to dp: 48 px at density 3.0 gives 16.
        return Utilities.getRawDimension(context, dimen) / context.getResources().getDisplayMetrics().density;
    }

    public static boolean hideInput(final Activity activity) {

        // Returns true only when a view had focus and the hide request was sent.
        if(activity == null) { return false; }

        View focusView = activity.getCurrentFocus();

        if(focusView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is cleared first; the window token is then read from the same view and still
            // names its window.
            focusView.clearFocus();
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            return true;
        }

        return false;
    }

    public static boolean showInput(final Activity activity, final View focusView) {

        // The view is not given focus here; true means the request was sent, not that the keyboard
        // appeared.
        if(activity == null || focusView == null) { return false; }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusView, 0);

        return true;
    }

    /**
     * Posts under notificationId, and NotificationManager.notify replaces an earlier notification
     * with the same id. The channel id comes from Ditto.getNotifications, and color and icons from
     * the Ditto singleton's application; any exception, including from those calls, is caught and
     * reported as false.
     */
    public static boolean showNotification(	final Context context,
                                        final String token,
                                        final String notification,
                                        final int notificationId,
                                                boolean ellipses) {

        boolean success = false;

        if(context == null || token == null || notification == null) { return success; }

        try {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, Ditto.getNotifications(context, notificationId)).setDefaults(NotificationCompat.DEFAULT_ALL);

            // ellipses selects BigTextStyle, giving a title and expandable long text; otherwise a
            // plain title and single-line text are set.
            if(ellipses) {
                notificationBuilder = notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(token).bigText(notification));
            } else {
                notificationBuilder.setContentTitle(token);
                notificationBuilder.setContentText(notification);
            }

            // The small and large icons share one resource id, the large one decoded to a bitmap;
            // an empty vibration pattern is set after DEFAULT_ALL.
            notificationBuilder = notificationBuilder
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setColor(Ditto.getInstance().getDittoApplication().getNotificationColor())
                    .setSmallIcon(Ditto.getInstance().getDittoApplication().getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), Ditto.getInstance().getDittoApplication().getNotificationIcon()))
                    .setPriority(Constants.NOTIFICATION_PRIORITY).setVibrate(new long[0]);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;

    }

    /**
     * INVISIBLE hides the view while keeping its layout space; clearing clickable, enabled and
     * focusable stops input and focus. enable reverses all four settings.
     */
    public static boolean disable(final View disabledView) {

        if(disabledView == null) { return false; }

        disabledView.setVisibility(View.INVISIBLE);
        disabledView.setClickable(false);
        disabledView.setEnabled(false);
        disabledView.setFocusable(false);

        return true;
    }

    public static boolean enable(final View enabledView) {

        if(enabledView == null) { return false; }

        enabledView.setVisibility(View.VISIBLE);
        enabledView.setClickable(true);
        enabledView.setEnabled(true);
        enabledView.setFocusable(true);

        return true;
    }


    public static int getInverseColor(final Activity activity, final int color) {

        if(activity == null) { return color; }

        int backgroundColor = ContextCompat.getColor(activity, android.R.color.black);
        // Flips every bit, alpha included, then ORs opaque black to force full alpha: 0xFF102030
        // becomes 0xFFEFDFCF. A null activity returns the color unchanged.
        int inverseColor = (~color) | backgroundColor;

        return inverseColor;
    }

    public static int getInverseColor(final Activity activity, final Integer color) {

        // A null color gives Integer.MAX_VALUE instead of going through the int overload.
        if(color == null) { return Integer.MAX_VALUE; }

        return getInverseColor(activity, color.intValue());
    }

    public static Integer getThemeWindowBackgroundColor(final Activity activity) {
        // windowBackground often resolves to a drawable rather than a color, in which case the
        // result is null.
        return getThemeBackgroundColor(activity, android.R.attr.windowBackground);
    }

    public static Integer getThemeBackgroundColor(final Activity activity, final int attributeId) {

        TypedValue typedValue;

        if(activity == null) {
            return null;
        } else {
            typedValue = new TypedValue();
            // resolveRefs set to true follows references to their final value, so a color given
            // through another attribute still resolves.
            activity.getTheme().resolveAttribute(attributeId, typedValue, true);
        }

        // Only color-int types give a value; drawables, strings or an attribute that did not
        // resolve all give null.
        if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }

        return null;
    }



    /**
     * A null lock is ignored here and in unlock, so callers need no null check.
     */
    public static void lock(final Lock lock) { if(lock == null) { return; } lock.lock(); }


    public static void unlock(final Lock lock) { if(lock == null) { return; } lock.unlock(); }


    public static void throwUnimplementedException(final String message) throws DittoException {
        // The log carries an Unimplemented prefix, while the exception message is the bare
        // message.
        Logger.e(Utilities.TAG, "Unimplemented: " + message);
        throw new DittoException(message);
    }



    public static void throwUnlockException(final Lock lock) throws DittoException {

        // The lock is described through getIdentifier, i.e. its toString and hash.
        final String message = "Cannot unlock on non-locker thread (" + Utilities.getIdentifier(lock) + ")!";

        Logger.e(Utilities.TAG, message);

        throw new DittoException(message);
    }

    /**
     * Uses the system device name where available, otherwise manufacturer and model
     */
    public static String getDeviceName(final Context context) {

        // A null context gives an empty string.
        if(context == null) { return ""; }

        // Above N, from API 25, the user-set device name is read; Settings.Global.getString
        // returns null when it is not set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive: manufacturer maker with model maker M1 gives Maker M1,
        // while model M1 gives Maker M1 by prefixing the capitalized manufacturer.
        if (model.startsWith(manufacturer)) {
            return Utilities.capitalize(model);
        } else {
            return Utilities.capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest: device gives Device; null and
     * empty strings come back as is.
     */
    public static String capitalize(final String string) {

        if(string == null) { return string; }

        if (string.length() == 0) {
            return string;
        }
        char first = string.charAt(0);
        if (Character.isUpperCase(first)) {
            return string;
        } else {
            return Character.toUpperCase(first) + string.substring(1);
        }
    }

    public static Bitmap getAssetBitmap(final Context context, final String filename) {
        Bitmap bitmap = null;
        if(context != null && filename != null) {
            // try-with-resources closes the stream; a missing asset or undecodable data both give
            // null.
            try (InputStream stream = context.getAssets().open(filename)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Reads an asset file into a single string, with line breaks dropped
     */
    public static String getAssetContent(final Context context, final String filename) {

        // Lines are joined with no separator, so lines a and b give ab; failure or null arguments
        // give an empty string, indistinguishable from an empty asset.
        String content = "";

        if(context != null && filename != null) {

            BufferedReader r = null;
            try {
                r = new BufferedReader(
                        new InputStreamReader(context.getAssets().open(filename)));
                String line;
                while ((line = r.readLine()) != null) {
                    content = content + line;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return content;
    }


    public static Spanned getHTML(final String source) {

        if(source == null) { return null; }

        // Legacy mode on N and later parses like the one-argument fromHtml used below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    public static Spanned getHTML(final String source, final Html.ImageGetter imageGetter, final Html.TagHandler tagHandler) {

        if(source == null) { return null; }

        // Same version split, forwarding the image getter and tag handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        } else {
            return Html.fromHtml(source, imageGetter, tagHandler);
        }
    }

    public static boolean copyFocusTransitions(final View copy, final View base) {

        // Copies the five next-focus ids from base onto copy; base is left unchanged.
        if(copy == null || base == null) { return false; }

        copy.setNextFocusUpId(base.getNextFocusUpId());
        copy.setNextFocusDownId(base.getNextFocusDownId());
        copy.setNextFocusLeftId(base.getNextFocusLeftId());
        copy.setNextFocusRightId(base.getNextFocusRightId());
        copy.setNextFocusForwardId(base.getNextFocusForwardId());

        return true;
    }

    public static boolean linkFocusTransitions(final View current, final View target) {

        if(current == null || target == null) { return false; }

        // Every direction points at target's id; a target with NO_ID sets NO_ID, which clears the
        // explicit links.
        current.setNextFocusUpId(target.getId());
        current.setNextFocusDownId(target.getId());
        current.setNextFocusLeftId(target.getId());
        current.setNextFocusRightId(target.getId());
        current.setNextFocusForwardId(target.getId());

        return true;
    }

    public static boolean doublyLinkFocusTransitions(final View viewOne, final View viewTwo) {
        // Both null checks match, so either both links are made or neither; on success each view
        // sends focus in any direction to the other.
        return linkFocusTransitions(viewOne, viewTwo) && linkFocusTransitions(viewTwo, viewOne);
    }

    public static Point getSize(final View view) {
        return Utilities.getSize(Utilities.getBounds(view));
    }

    public static Point getSize(final Rect rect) {

        // A null rect gives a new copy of NULL_POINT, so callers may change the result without
        // touching the sentinel.
        if(rect == null) { return new Point(Constants.NULL_POINT); }

        return new Point(rect.right - rect.left, rect.bottom - rect.top);
    }

    public static Point getCenter(final View view) {
        return Utilities.getCenter(Utilities.getBounds(view));
    }

    public static Point getCenter(Rect rect) {

        if(rect == null) { return new Point(Constants.NULL_POINT); }

        // Integer division truncates, so a rect from 0 to 5 has center 2.
        return new Point(rect.left + (rect.right - rect.left)/2, rect.top + (rect.bottom - rect.top)/2);
    }

    public static Point getCenter(final Activity activity) {
        // Center of the window's decor view, in screen coordinates.
        return Utilities.getCenter(Utilities.getBounds(activity));
    }

    public static Rect getUnsizedBounds(final Point p1, final Point p2) {

        // Null points give a new copy of the NULL_RECT sentinel, like the other bounds helpers.
        if(p1 == null || p2 == null) { return new Rect(Constants.NULL_RECT); }

        Rect rect = new Rect();
        // Orders the corners: (10, 40) and (30, 20) give left 10, top 20, right 30, bottom 40.
        rect.left = Math.min(p1.x, p2.x);
        rect.top = Math.min(p1.y, p2.y);
        rect.right = Math.max(p1.x, p2.x);
        rect.bottom = Math.max(p1.y, p2.y);

        return rect;
    }

    public static Rect getSizedBounds(final Point point, final Point size) {

        if(point == null || size == null) { return new Rect(Constants.NULL_RECT); }

        Rect rect = new Rect();
        rect.left = point.x;
        rect.top = point.y;
        // The point is the top-left corner; a negative size gives right below left or bottom above
        // top, since nothing is reordered.
        rect.right = point.x + size.x;
        rect.bottom = point.y + size.y;

        return rect;
    }

    public static Rect getBounds(final FocusNavPlanner.FocusRect focusRect) {

        if(focusRect == null) { return new Rect(Constants.NULL_RECT); }

        Rect rect = new Rect();

        // Left, top, width and height are each truncated before adding, whereas the LayoutRect
        // overload truncates the sums, so the two can differ by one when fractions add up.
        rect.left = (int) focusRect.getLeft();
        rect.top = (int) focusRect.getTop();
        rect.right = rect.left + (int) focusRect.getWidth();
        rect.bottom = rect.top + (int) focusRect.getHeight();

        return rect;
    }

    public static Rect getBounds(final LayoutSupport.LayoutRect layoutRect) {

        if(layoutRect == null) { return new Rect(Constants.NULL_RECT); }

        Rect rect = new Rect();

        rect.left = (int) layoutRect.getX();
        rect.top = (int) layoutRect.getY();
        rect.right = (int) (layoutRect.getX() + layoutRect.getWidth());
        rect.bottom = (int) (layoutRect.getY() + layoutRect.getHeight());

        return rect;
    }

    public static Rect getBounds(final View view) {

        if(view == null) { return new Rect(Constants.NULL_RECT); }

        Rect rect = new Rect();

        // getLocation uses screen coordinates, so bounds of views in different parents can be
        // compared directly.
        Point point = Utilities.getLocation(view);

        rect.left = point.x;
        rect.top = point.y;
        // getWidth and getHeight are layout sizes, so scale transforms are not reflected.
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();

        return rect;
    }

    public static Rect getBounds(final Activity activity) {

        if(activity == null) { return new Rect(Constants.NULL_RECT); }

        return Utilities.getBounds(activity.getWindow().getDecorView());
    }

    public static Point getLocation(final View view) {

        if(view == null) { return new Point(Constants.NULL_POINT); }

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        return new Point(location[0], location[1]);
    }

    public static boolean checkEmptyStringError(final Context context, final Spanned textError) {
        // True, meaning no real error text, when an argument is null, the trimmed text is blank,
        // or it equals the error_empty_string resource.
        return context == null || textError == null || textError.toString().trim().isEmpty() || textError.toString().trim().equals(context.getString(R.string.error_empty_string));
    }

    public static int parseColor(final Context context, final String colorString) {

        // A null context gives transparent, while a null or empty string gives black.
        if(context == null) { return Color.TRANSPARENT; }

        if(colorString == null) { return ContextCompat.getColor(context, android.R.color.black); }

        if(colorString.length() == 0) { return ContextCompat.getColor(context, android.R.color.black); }

        // Color.parseColor throws IllegalArgumentException for an unrecognized string; #FF0000 and
        // named colors such as red are accepted.
        return Color.parseColor(colorString);
    }

    public static String getProcessName(final Context context, final int processId) {

        if(context == null) { return ""; }

        // Returns the first running process whose pid matches, or an empty string when none does.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == processId) {
                Log.d(TAG, process.processName);
                return process.processName;
            }
        }
        return "";
    }

    /**
     * Attempts to read from {@code filePath}
     * @param filePath corresponds to the file path to read from
     * @return the lines of {@code filePath}, each followed by a line break, or {@code null} if it could not be read
     */
    public static String read(final String filePath) {
        List<String> output = new ArrayList<>();
        if(read(filePath, output)) {
            String content = "";
            // Every line, the last included, gets a trailing newline: lines a and b give a,
            // newline, b, newline; an empty file gives an empty string.
            for(int ii = 0; ii != output.size(); ii++) {
                content += output.get(ii);
                content += '\n';
            }
            return content;
        } else {
            return null;
        }
    }

    /**
     * Attempts to read from {@code filePath} with data endpoint {@code output}
     * Utilized FileReader
     * @param filePath corresponds to the file path to read from
     * @param output {@link List} utilized to store the data lines of {@code filePath}, one in each slot
     * @return {@code boolean} corresponding to the success of {@code filePath} being read into {@code output}
     */
    public static boolean read(final String filePath, final List<String> output) {

        // Lines are appended without clearing output, and a failure midway leaves the lines
        // already read in it even though false is returned.
        if(filePath == null || output == null) { return false; }

        boolean isCompleted = false;

        Logger.i(TAG, "Reading (" + filePath + ")...");

        BufferedReader bufferedReader = null;
        FileReader fileReader = null;
        try {
            File file = new File(filePath);

            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);

            String input = null;
            do {
                input = bufferedReader.readLine();
                if(input != null) {
                    output.add(input);
                }
            } while (input != null);

            // Closed here on success and again in finally; closing a closed reader has no effect.
            bufferedReader.close();
            fileReader.close();

            isCompleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(bufferedReader != null) {
                    bufferedReader.close();
                }
                if(fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(isCompleted) {
            Logger.i(TAG, "Read successfully (" + filePath + ")!");
        } else {
            Logger.e(TAG, "Read unsuccessfully (" + filePath + ")!");
        }

        return isCompleted;
    }




    /**
     * Attempts to delete {@code filePath}
     * @param filePath corresponds to the file path to delete from
     * @return {@code boolean} corresponding to the success of {@code filePath} being deleted
     */
    public static boolean delete(final String filePath) {

        if(filePath == null) { return false; }

        boolean isCompleted = false;

        Logger.i(TAG, "Deleting (" + filePath + ")...");

        try {
            File file = new File(filePath);
            // A path that does not exist counts as deleted, so true means the file is gone
            // afterwards.
            if(file.exists()) {
                isCompleted = file.delete();
            } else {
                isCompleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isCompleted) {
            Logger.i(TAG, "Deleted successfully (" + filePath + ")!");
        } else {
            Logger.e(TAG, "Deleted unsuccessfully (" + filePath + ")!");
        }

        return isCompleted;
    }





    /**
     * Attempts to write to {@code filePath} with data endpoint {@code totalInput}
     * Utilized FileWriter
     * @param filePath corresponds to the file path to write to
     * @param totalInput {@link List} utilized to store the data lines of {@code filePath}, one in each slot
     * @return {@code boolean} corresponding to the success of {@code filePath} being written to {@code totalInput}
     */
    public static boolean write(final String filePath, final List<String> totalInput) {

        if(filePath == null || totalInput == null) { return false; }

        boolean isCheckedFilePath = true;

        // File.separator is used as a regular expression; on Android it is a slash, which has no
        // special meaning in one.
        String[] filePathArray = filePath.split(File.separator);

        File file;

        // The path is rebuilt from the root, creating each missing directory on the way:
        // logs/app.txt first makes /logs, then writes /logs/app.txt.
        String actualFilePath = File.separatorChar + "";
        for(int ii = 0; ii != filePathArray.length; ii++) {
            actualFilePath += filePathArray[ii];
            // The last segment is the file name, so it is never created as a directory.
            if(ii == filePathArray.length-1) { break; }
            try {

                file = new File(actualFilePath);

                if(!file.exists()) {
                    // If mkdirs fails, the loop stops and nothing is written, so the method
                    // returns false.
                    if(!file.mkdirs()) { isCheckedFilePath = false; }
                }
            } catch (Exception e) {
                e.printStackTrace();
                isCheckedFilePath = false;
            }
            if(!isCheckedFilePath) {
                Logger.e(TAG, "Bad path!");
                break;
            } else {
                actualFilePath += File.separatorChar;
            }
        }

        boolean isCompleted = false;

        if(isCheckedFilePath) {

            Logger.i(TAG, "Writing (" + actualFilePath + ")...");

            BufferedWriter bufferedWriter = null;
            FileWriter fileWriter = null;

            try {
                file = new File(actualFilePath);
                // FileWriter without append truncates an existing file; each entry is written
                // followed by a line separator.
                fileWriter = new FileWriter(file);
                bufferedWriter = new BufferedWriter(fileWriter);

                for(int ii = 0; ii != totalInput.size(); ii++) {
                    bufferedWriter.write(totalInput.get(ii));
                    bufferedWriter.newLine();
                }

                bufferedWriter.close();
                fileWriter.close();

                isCompleted = isCheckedFilePath;

            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if(bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                    if(fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(isCompleted) {
                Logger.i(TAG, "Wrote successfully (" + actualFilePath + ")!");
            } else {
                Logger.e(TAG, "Wrote unsuccessfully (" + actualFilePath + ")!");
            }
        }

        return isCompleted;
    }



    /**
     * Copies {@code text} to the clipboard under the label {@code token}
     */
    static boolean clipboard(final Context context, final String token, final String text) {

        if(context == null || token == null || text == null) { return false; }

        // text becomes the primary clip with token as its label; false when the clipboard service
        // is unavailable or an argument is null.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(token, text);

        if(clipboard != null) {
            clipboard.setPrimaryClip(clip);
            return true;
        }

        return false;
    }


}
