/*
 * Builds a ColorMatrixColorFilter whose matrix paints every pixel with one fixed RGB color and
 * sets alpha to the sum of the four input components. It also holds static helpers for unpacking,
 * normalizing, combining and repacking ARGB ints, and for bitmap work. Colors move through one
 * pipeline: getColorComponents splits an int into a [red, green, blue, alpha] array,
 * getNormalizedColorComponents divides by 256, the arithmetic helpers work on boxed or double
 * arrays, and getColor clamps back to 0..255 and packs. colorize applies a ColorMatrix on the CPU
 * pixel by pixel through that pipeline, while crop, grayscale, rasterize and getPixels read or
 * build bitmaps. Each instance keeps only the color it was built from and its matrix.
 */
package com.ixverix.javautilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.nio.IntBuffer;

public class SquirrelsColorFilter extends ColorMatrixColorFilter {

    private static final String TAG = "SQ-ColorFilter";

    /**
     * Array positions used by every component array in this class. getColor(int[]) packs them as
     * Android's ARGB: red into bits 16 to 23, green 8 to 15, blue 0 to 7 and alpha 24 to 31.
     */
    private static final int COLOR_COMPONENT_INDEX_RED = 0;
    private static final int COLOR_COMPONENT_INDEX_GREEN = 1;
    private static final int COLOR_COMPONENT_INDEX_BLUE = 2;
    private static final int COLOR_COMPONENT_INDEX_ALPHA = 3;
    /**
     * getColorComponents sizes its array by this count, and COLOR_MATRIX_STRIDE is derived from
     * it.
     */
    private static final int COLOR_COMPONENT_COUNT = 4; // Must be consistent with the values above.

    /**
     * Bounds that getAbnormalizedColorComponents clamps every packed component to.
     */
    private static final int COLOR_COMPONENT_VALUE_MINIMUM = 0;
    private static final int COLOR_COMPONENT_VALUE_MAXIMUM = 255;
    /**
     * Normalizing divides by 256, not 255, so 255 maps to 0.99609375 and 1.0 is never produced;
     * multiplying back by 256 restores every 0..255 value exactly, e.g. 128 to 0.5 to 128.
     */
    private static final int COLOR_COMPONENT_SIZE = 256;
    /**
     * Log base 2 of 256, that is 8, so getColor shifts each component by a whole byte.
     */
    private static final int COLOR_COMPONENT_BITS = (int)getLogarithm(COLOR_COMPONENT_SIZE, 2.);

    /**
     * A fresh ColorMatrix's array gives the length, 20 for Android's 4x5 matrix, so the stride is
     * 5: four multipliers and one offset per row.
     */
    private static final int COLOR_MATRIX_LENGTH = new ColorMatrix().getArray().length;
    private static final int COLOR_MATRIX_STRIDE = COLOR_MATRIX_LENGTH / COLOR_COMPONENT_COUNT;

    /**
     * The color the filter was built from, or Color.TRANSPARENT when it was built from a null
     * Integer.
     */
    private int color;
    /**
     * The matrix handed to the superclass constructor, kept so getColorMatrix can return it.
     */
    private ColorMatrix colorMatrix;

    /**
     * Reached from the Integer constructor; with a null color the matrix passed in is the
     * identity, and the stored color becomes Color.TRANSPARENT.
     */
    private SquirrelsColorFilter(final ColorMatrix colorMatrix, final Integer color) {
        super(colorMatrix);

        if(color == null) {
            this.color = Color.TRANSPARENT;
        } else {
            this.color = color;
        }

        this.colorMatrix = colorMatrix;
    }

    /**
     * Reached from the int constructor; the color is stored unchanged.
     */
    private SquirrelsColorFilter(final ColorMatrix colorMatrix, final int color) {
        super(colorMatrix);
        this.color = color;
        this.colorMatrix = colorMatrix;
    }

    /**
     * Overload resolution sends the int argument to the private (ColorMatrix, int) constructor.
     */
    public SquirrelsColorFilter(final int color) {
        this(getColorMatrix(color), color);
    }

    /**
     * A null color yields the identity matrix, which leaves pixels unchanged, and the
     * (ColorMatrix, Integer) constructor is chosen.
     */
    public SquirrelsColorFilter(final Integer color) {
        this(getColorMatrix(color), color);
    }

    // Static color matrix routine.
    public static ColorMatrix getColorMatrix(final Integer color) {
        // A null color has no tint to apply, so an identity matrix is returned.
        if(color == null) {
            return new ColorMatrix();
        }

        // Unboxes and delegates to the int overload, which also writes the matrix to the debug
        // log.
        return getColorMatrix((int)color);
    }

    // Static color matrix routine.
    public static ColorMatrix getColorMatrix(final int color) {
        // The red, green and blue rows get zero multipliers and take the color's component (0 to
        // 255, as Android's offsets are) as their offset. The alpha row gets multiplier 1 for all
        // four inputs and no offset. For example, 0xFF808080 gives an offset of 128 in each of the
        // first three rows. The whole matrix is written to the debug log on every call.
        final float[] colorMatrixArray = new float[COLOR_MATRIX_LENGTH];

        // Components are kept as value/256 and multiplied back by 256 below, so each offset equals
        // the original 0..255 component.
        final float[] normalizedColorComponents = getNormalizedColorComponents(color);

        // Builds a bracketed text copy of the matrix, row by row, used only for the debug log.
        String variableString = "[\n[";
        int index;
        int indexZoneCurrent = 0;
        int indexCurrent = 0;
        int indexPrevious;
        int indexZonePrevious;
        for(index = 0; index != COLOR_MATRIX_LENGTH; index++) {
            // Row major.
            indexPrevious = indexCurrent;
            indexZonePrevious = indexZoneCurrent;
            // With a stride of 5, index 9 is column 4 of row 1, which is the green offset.
            indexCurrent = index % COLOR_MATRIX_STRIDE;
            indexZoneCurrent = index / COLOR_MATRIX_STRIDE;

            // Start a new row in the log string when the column wraps around.
            if(indexZonePrevious < indexZoneCurrent && indexPrevious > indexCurrent) {
                variableString += "],\n[";
            }

            // Rows follow component order: row 0 gives red, row 1 green, row 2 blue and row 3
            // alpha.
            if (indexZoneCurrent == COLOR_COMPONENT_INDEX_RED || indexZoneCurrent == COLOR_COMPONENT_INDEX_GREEN || indexZoneCurrent == COLOR_COMPONENT_INDEX_BLUE) {
                // In the red, green and blue rows the chosen color is the offset, so that it shows up.
                if(indexCurrent == COLOR_MATRIX_STRIDE - 1) {
                    // Set that last index to the value.
                    colorMatrixArray[index] = normalizedColorComponents[indexZoneCurrent] * COLOR_COMPONENT_SIZE;
                } else {
                    // Set all of the others to 0.
                    colorMatrixArray[index] = 0;
                }
            } else if (indexZoneCurrent == COLOR_COMPONENT_INDEX_ALPHA) {
                // In the alpha row every multiplier is 1.
                if(indexCurrent == COLOR_MATRIX_STRIDE - 1) {
                    // The offset stays 0.
                    colorMatrixArray[index] = 0;
                } else {
                    // Set all of the others to 1.
                    colorMatrixArray[index] = 1;
                }
            }

            variableString += colorMatrixArray[index];

            // No separator after a row's last column, because a row break or the closing bracket
            // follows.
            if(indexCurrent != COLOR_MATRIX_STRIDE - 1) {
                variableString += ", ";
            }
        }

        variableString += "]\n]";

        Log.d(TAG, "Color Matrix:\n" + variableString);

        return new ColorMatrix(colorMatrixArray);
    }

    @Override
    public String toString() {
        // Lists the stored color's [red, green, blue, alpha], e.g. 0xFF808080 gives <[128, 128,
        // 128, 255]>.
        return SquirrelsColorFilter.getIntegerArrayString(SquirrelsColorFilter.getColorComponents(this.color));
    }

    /**
     * Linear interpolation clamped between start and end, whichever order they come in; start 10,
     * end 20 and relative 1.5 give 25, clamped to 20.
     */
    public static <T extends Number> double getInterpolation(final T start, final T end, final T relative) {
        final double progress = relative.doubleValue();
        return getClamp(start.doubleValue() + ((end.doubleValue() - start.doubleValue()) * progress), Math.min(start.doubleValue(), end.doubleValue()), Math.max(start.doubleValue(), end.doubleValue()));
    }

    /**
     * Change of base through natural logs; 256 with base 2 gives 8, while base 1 divides by
     * log(1), which is 0.
     */
    public static <T extends Number> double getLogarithm(final T number, final T base) {
        return Math.log(number.doubleValue()) / Math.log(base.doubleValue());
    }

    /**
     * If minimum exceeds maximum, the result is always maximum, because the outer min wins.
     */
    public static <T extends Number> double getClamp(final T value, final T minimum, final T maximum) {
        return Math.min(maximum.doubleValue(), Math.max(minimum.doubleValue(), value.doubleValue()));
    }

    // The static routine to collapse a set of components into a color.
    public static int getColor(final float[] normalizedColorComponents) {
        // Normalized components are scaled by 256 and clamped to 0..255 first; a null array packs
        // to 0.
        return getColor(getAbnormalizedColorComponents(normalizedColorComponents));
    }

    public static int getColor(final int[] colorComponents) {
        // Components are expected in 0..255. Larger values spill into the next higher bits, and
        // negative ones set every higher bit. For example, [1, 2, 3, 4] packs to 0x04010203.
        int color = 0;

        int index;
        // A null array packs to 0.
        if(colorComponents != null) {
            for (index = 0; index != colorComponents.length; index++) {
                // Red and blue trade places, giving ARGB.
                int position = index == COLOR_COMPONENT_INDEX_RED ? COLOR_COMPONENT_INDEX_BLUE : index == COLOR_COMPONENT_INDEX_BLUE ? COLOR_COMPONENT_INDEX_RED : index;
                // Alpha, at index 3, shifts by 24; a fifth element would shift by 32, which Java
                // reduces to 0, so it is ORed onto blue's bits.
                color |= colorComponents[index] << (position * COLOR_COMPONENT_BITS);
            }
        }

        return color;
    }

    public static int[] getAbnormalizedColorComponents(final float[] normalizedColorComponents) {
        int[] colorComponents = null;
        if(normalizedColorComponents != null) {
            // The output length follows the input, so any length is accepted here.
            colorComponents = new int[normalizedColorComponents.length];
            int index;
            for (index = 0; index != normalizedColorComponents.length; index++) {
                // The product is truncated toward zero and then clamped: 0.5 gives 128, 1.0 gives
                // 256 and then 255, and -0.1 gives -25 and then 0.
                colorComponents[index] = (int) getClamp((int) (normalizedColorComponents[index] * COLOR_COMPONENT_SIZE), COLOR_COMPONENT_VALUE_MINIMUM, COLOR_COMPONENT_VALUE_MAXIMUM);
            }
        }

        return colorComponents;
    }

    // A routine to get the color components of a single color value into its RGBA array components.
    public static float[] getNormalizedColorComponents(final int color) {
        // Components arrive in [red, green, blue, alpha] order, each 0..255, so the results lie in
        // 0..0.99609375.
        final int[] colorComponents = SquirrelsColorFilter.getColorComponents(color);
        final float[] normalizedColorComponents = new float[colorComponents.length];
        int index;
        for(index = 0; index != colorComponents.length; index++) {
            normalizedColorComponents[index] = (float)colorComponents[index] / (float)COLOR_COMPONENT_SIZE;
        }

        return normalizedColorComponents;
    }

    // A routine to get the color components of a single color value into its RGBA array components.
    public static int[] getColorComponents(final int color) {
        // Example: 0x80FF4020 gives [255, 64, 32, 128].
        final int[] colorComponents = new int[COLOR_COMPONENT_COUNT];
        int index;
        for(index = 0; index != COLOR_COMPONENT_COUNT; index++) {
            switch(index) {
                case COLOR_COMPONENT_INDEX_RED:
                    colorComponents[index] = Color.red(color);
                    break;
                case COLOR_COMPONENT_INDEX_GREEN:
                    colorComponents[index] = Color.green(color);
                    break;
                case COLOR_COMPONENT_INDEX_BLUE:
                    colorComponents[index] = Color.blue(color);
                    break;
                case COLOR_COMPONENT_INDEX_ALPHA:
                    colorComponents[index] = Color.alpha(color);
                    break;
            }
        }

        return colorComponents;
    }

    public static String getFloatArrayString(final float[] array) {
        // Example: [0.5, 1.0] gives <[0.5, 1.0]>, and null gives <NULL>.
        return getObjectArrayString(getFloatArray(array));
    }

    /**
     * Boxing lets the generic T[] helpers accept the values; null stays null.
     */
    public static Float[] getFloatArray(final float[] array) {
        Float[] newArray;
        if(array == null) {
            newArray = null;
        } else {
            newArray = new Float[array.length];
            int index;
            for(index = 0; index != array.length; index++) {
                newArray[index] = array[index];
            }
        }

        return newArray;
    }

    public static String getIntegerArrayString(final int[] array) {
        return getObjectArrayString(getIntegerArray(array));
    }

    /**
     * Boxed copy for getObjectArrayString; null stays null.
     */
    public static Integer[] getIntegerArray(final int[] array) {
        Integer[] newArray;
        if(array == null) {
            newArray = null;
        } else {
            newArray = new Integer[array.length];
            int index;
            for(index = 0; index != array.length; index++) {
                newArray[index] = array[index];
            }
        }

        return newArray;
    }

    /**
     * Null elements print as NULL, and an empty array prints as <[]>.
     */
    public static <T> String getObjectArrayString(final T[] array) {
        String string = "";
        if(array == null) {
            string = "<NULL>";
        } else {
            string = "<[";
            int index;
            for(index = 0; index != array.length; index++) {
                if(array[index] == null) {
                    string += "NULL";
                } else {
                    string += array[index].toString();
                }

                if(index != array.length - 1) {
                    string += ", ";
                }
            }

            string += "]>";
        }

        return string;
    }

    public static IntBuffer getPixels(final Bitmap bitmap) {
        IntBuffer pixels;
        if(bitmap == null) {
            pixels = null;
        } else {
            // One int per four bytes, which is one int per pixel for ARGB_8888.
            pixels = IntBuffer.allocate(bitmap.getByteCount() / 4);
            // The copy advances the buffer's position, so callers must rewind or use absolute
            // reads before reading pixels.
            bitmap.copyPixelsToBuffer(pixels);
        }

        return pixels;
    }

    public static Bitmap rasterize(final Drawable sourceDrawable) {
        // ARGB_8888 keeps a full byte per channel, including alpha.
        return rasterize(sourceDrawable, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap rasterize(final Drawable sourceDrawable, final Bitmap.Config configuration) {
        Bitmap renderBitmap = null;
        if(sourceDrawable != null) {
            // A drawable with no intrinsic size reports -1, and createBitmap then throws.
            renderBitmap = Bitmap.createBitmap(sourceDrawable.getIntrinsicWidth(), sourceDrawable.getIntrinsicHeight(), configuration);

            final Canvas renderCanvas = new Canvas(renderBitmap);
            // The bounds are set on the caller's drawable so it fills the whole bitmap, and they
            // stay set afterward.
            sourceDrawable.setBounds(0, 0, renderCanvas.getWidth(), renderCanvas.getHeight());
            sourceDrawable.draw(renderCanvas);
        }

        return renderBitmap;
    }

    /**
     * Works in normalized 0..1 space. Each output component is its row's four multipliers times
     * the input components, plus the row's offset, which is given in 0..255 and normalized here.
     * Results are clamped to 0..255 only when packed. With the matrix from
     * getColorMatrix(0xFF808080) and opaque black input, red, green and blue become 0.5 (128) and
     * alpha becomes 0.996 (255).
     */
    public static int colorize(final int color, final ColorMatrix colorMatrix) {
        int coloredColor;
        if(colorMatrix == null) {
            coloredColor = color;
        } else {
            final float[] colorMatrixArray = colorMatrix.getArray();
            final float[] currentColor = getNormalizedColorComponents(color);

            // Each new component is one matrix row applied to the old components, plus that row's offset.
            final float[] newColor = new float[currentColor.length];
            int indexOld;
            int indexNew;
            float value;
            for (indexNew = 0; indexNew != currentColor.length; indexNew++) {
                // Column 4 of each five-wide row is the offset, so row 1's offset is element 9;
                // dividing by 256 brings it into normalized space.
                value = colorMatrixArray[COLOR_MATRIX_STRIDE * indexNew + currentColor.length] / COLOR_COMPONENT_SIZE;
                for (indexOld = 0; indexOld != currentColor.length; indexOld++) {
                    // Multiplier columns 0..3 of the row line up with the input components in
                    // [red, green, blue, alpha] order.
                    value += colorMatrixArray[indexOld + COLOR_MATRIX_STRIDE * indexNew] * currentColor[indexOld];
                }

                newColor[indexNew] = value;
            }

            // getColor clamps each result to 0..255 while packing.
            coloredColor = getColor(newColor);
        }

        return coloredColor;
    }

    public static Bitmap colorize(final Bitmap bitmap, final ColorMatrix colorMatrix) {
        Bitmap newBitmap = null;
        if(bitmap != null) {
            // A new bitmap of the same size and config receives the output, so the source is left
            // untouched.
            newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            final Bitmap oldBitmap = bitmap;
            int indexX;
            int indexY;
            for(indexX = 0; indexX != bitmap.getWidth(); indexX++) {
                for (indexY = 0; indexY != bitmap.getHeight(); indexY++) {
                    // Each pixel goes through the single-color colorize; with a null matrix the
                    // pixels are copied unchanged.
                    newBitmap.setPixel(indexX, indexY, colorize(oldBitmap.getPixel(indexX, indexY), colorMatrix));
                }
            }
        }

        return newBitmap;
    }

    public static Bitmap crop(final Bitmap bitmap) {
        Bitmap newBitmap = null;
        if(bitmap != null) {
            // Minimums start past the last index and maximums at -1, so they stay crossed only if
            // no pixel has alpha above 0.
            int indexXMinimum = bitmap.getWidth();
            int indexXMaximum = -1;
            int indexYMinimum = bitmap.getHeight();
            int indexYMaximum = -1;
            int alpha;
            int indexX;
            int indexY;
            for(indexX = 0; indexX != bitmap.getWidth(); indexX++) {
                for (indexY = 0; indexY != bitmap.getHeight(); indexY++) {
                    alpha = bitmap.getPixel(indexX, indexY);
                    // The mask removes the sign bits that >> copies in when alpha is 128 or more.
                    alpha = (alpha >> 24) & 0xFF; // ARGB Color format alpha offset.
                    if (alpha > 0) {
                        if (indexX < indexXMinimum) {
                            indexXMinimum = indexX;
                        }

                        if (indexX > indexXMaximum) {
                            indexXMaximum = indexX;
                        }

                        if (indexY < indexYMinimum) {
                            indexYMinimum = indexY;
                        }

                        if (indexY > indexYMaximum) {
                            indexYMaximum = indexY;
                        }
                    }
                }
            }

            if(indexXMaximum < indexXMinimum || indexYMaximum < indexYMinimum) {
                // Everything must be 100% transparent.
                newBitmap = null;
            } else {
                // Otherwise, we can create a new bitmap of the defined size.
                newBitmap = Bitmap.createBitmap(bitmap, indexXMinimum, indexYMinimum, (indexXMaximum - indexXMinimum) + 1, (indexYMaximum - indexYMinimum) + 1);
            }
        }

        return newBitmap;
    }

    /**
     * Replaces each pixel in place with an opaque gray whose level is its brightest of red, green
     * and blue; the original alpha is discarded.
     */
    public static boolean grayscale(final Context context, final Bitmap bitmap) {
        boolean successful = false;
        if(context != null) {
            if (bitmap != null) {
                // Black serves as the alpha mask: maskAlpha keeps only the alpha bits and its
                // complement, maskColor, keeps only red, green and blue.
                final int maskAlpha = ContextCompat.getColor(context, android.R.color.black);
                final int maskColor = ~maskAlpha;
                int originalColor;
                int indexX;
                int indexY;
                for (indexX = 0; indexX != bitmap.getWidth(); indexX++) {
                    for (indexY = 0; indexY != bitmap.getHeight(); indexY++) {
                        // Strip the alpha bits before taking the brightest component.
                        originalColor = bitmap.getPixel(indexX, indexY) & maskColor;
                        // The maximum is also copied into the alpha slot, e.g. 0x80604020 becomes
                        // components [96, 64, 32, 0] and then 0x60606060.
                        originalColor = getColor(truncate(maximumClamp(getFloatArray(getNormalizedColorComponents(originalColor)))));
                        // Forcing every alpha bit on makes the last example 0xFF606060.
                        originalColor |= maskAlpha;
                        bitmap.setPixel(indexX, indexY, originalColor);
                    }
                }

                // Returns false only for a null context or bitmap; setPixel needs a mutable
                // bitmap.
                successful = true;
            }
        }

        return successful;
    }

    public static int addColors(final int color0, final int color1) {
        // Component-wise in normalized space, alpha included; sums past 1.0 clamp, so 0x80808080
        // plus itself gives 0xFFFFFFFF.
        return getColor(truncate(add(getFloatArray(getNormalizedColorComponents(color0)), getFloatArray(getNormalizedColorComponents(color1)))));
    }

    public static int subtractColors(final int color0, final int color1) {
        // Negative differences clamp to 0 when packed.
        return getColor(truncate(subtract(getFloatArray(getNormalizedColorComponents(color0)), getFloatArray(getNormalizedColorComponents(color1)))));
    }

    public static int multiplyColors(final int color0, final int color1) {
        // Products shrink, e.g. 0.5 times 0.5 gives 0.25, which packs to 64.
        return getColor(truncate(multiply(getFloatArray(getNormalizedColorComponents(color0)), getFloatArray(getNormalizedColorComponents(color1)))));
    }

    public static int divideColors(final int color0, final int color1) {
        // A zero divisor component gives infinity, which packs to 255, or NaN when both are zero,
        // which packs to 0.
        return getColor(truncate(divide(getFloatArray(getNormalizedColorComponents(color0)), getFloatArray(getNormalizedColorComponents(color1)))));
    }

    /**
     * Every slot gets the largest value, e.g. [0.1, 0.4, 0.2] gives [0.4, 0.4, 0.4].
     */
    public static <T extends Number> double[] maximumClamp(final T[] numbers) {
        int index;
        final double[] array = new double[numbers.length];
        final double maximum = maximum(numbers);
        for(index = 0; index != numbers.length; index++) {
            array[index] = maximum;
        }

        return array;
    }

    /**
     * Every slot gets the smallest value.
     */
    public static <T extends Number> double[] minimumClamp(final T[] numbers) {
        int index;
        final double[] array = new double[numbers.length];
        final double minimum = minimum(numbers);
        for(index = 0; index != numbers.length; index++) {
            array[index] = minimum;
        }

        return array;
    }

    public static <T extends Number> double maximum(final T[] numbers) {
        // Null until the first element is seen; for an empty array it stays null, and unboxing on
        // return throws NullPointerException.
        Double maximum = null;
        int index;
        for(index = 0; index != numbers.length; index++) {
            if(maximum == null) {
                maximum = numbers[index].doubleValue();
            } else if(numbers[index].doubleValue() > maximum) {
                maximum = numbers[index].doubleValue();
            }
        }

        return maximum;
    }

    public static <T extends Number> double minimum(final T[] numbers) {
        // As in maximum, an empty array throws NullPointerException on return.
        Double minimum = null;
        int index;
        for(index = 0; index != numbers.length; index++) {
            if(minimum == null) {
                minimum = numbers[index].doubleValue();
            } else if(numbers[index].doubleValue() < minimum) {
                minimum = numbers[index].doubleValue();
            }
        }

        return minimum;
    }

    /**
     * The length comes from the first array; a shorter second array throws
     * ArrayIndexOutOfBoundsException, and extra elements in a longer one are ignored.
     */
    public static <T extends Number> double[] maximum(final T[] number0s, final T[] number1s) {
        int index;
        final double[] maximums = new double[number0s.length];
        for(index = 0; index != number0s.length; index++) {
            maximums[index] = Math.max(number0s[index].doubleValue(), number1s[index].doubleValue());
        }

        return maximums;
    }

    public static <T extends Number> double[] minimum(final T[] number0s, final T[] number1s) {
        int index;
        final double[] minimums = new double[number0s.length];
        for(index = 0; index != number0s.length; index++) {
            minimums[index] = Math.min(number0s[index].doubleValue(), number1s[index].doubleValue());
        }

        return minimums;
    }

    /**
     * The same length rule holds for add, subtract, multiply and divide.
     */
    public static <T extends Number> double[] add(final T[] numbers0, final T[] numbers1) {
        int index;
        final double[] sums = new double[numbers0.length];
        for(index = 0; index != numbers0.length; index++) {
            sums[index] = numbers0[index].doubleValue() + numbers1[index].doubleValue();
        }

        return sums;
    }

    public static <T extends Number> double[] subtract(final T[] numbers0, final T[] numbers1) {
        int index;
        final double[] differences = new double[numbers0.length];
        for(index = 0; index != numbers0.length; index++) {
            differences[index] = numbers0[index].doubleValue() - numbers1[index].doubleValue();
        }

        return differences;
    }

    public static <T extends Number> double[] multiply(final T[] numbers0, final T[] numbers1) {
        int index;
        final double[] products = new double[numbers0.length];
        for(index = 0; index != numbers0.length; index++) {
            products[index] = numbers0[index].doubleValue() * numbers1[index].doubleValue();
        }

        return products;
    }

    public static <T extends Number> double[] divide(final T[] numbers0, final T[] numbers1) {
        int index;
        final double[] quotients = new double[numbers0.length];
        for(index = 0; index != numbers0.length; index++) {
            // Double rules apply: x/0 is infinity for positive x, and 0/0 is NaN.
            quotients[index] = numbers0[index].doubleValue() / numbers1[index].doubleValue();
        }

        return quotients;
    }

    public static float[] truncate(final double[] doubles) {
        int index;
        final float[] floats = new float[doubles.length];
        for(index = 0; index != doubles.length; index++) {
            // Narrowing to float; values beyond float range become infinity.
            floats[index] = (float)doubles[index];
        }

        return floats;
    }

    public int getColor() {
        // Color.TRANSPARENT when built from a null Integer.
        return this.color;
    }

    public ColorMatrix getColorMatrix() {
        // The same object that was passed to the superclass constructor.
        return this.colorMatrix;
    }
}
