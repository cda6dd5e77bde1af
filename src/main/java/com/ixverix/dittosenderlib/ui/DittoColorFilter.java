/*
 * Builds a ColorMatrixColorFilter whose matrix sets each RGB output channel to a constant taken
 * from one color, and keeps that color and matrix for later reads. Each public constructor
 * computes the matrix with the static getColorMatrix of the same argument type and hands both to
 * the matching private constructor, so a null Integer gives an identity matrix with a transparent
 * stored color.
 */
package com.ixverix.dittosenderlib.ui;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.ixverix.dittosenderlib.Constants;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Utilities;

public class DittoColorFilter extends ColorMatrixColorFilter {

    private static final String TAG = "DT-ColorFilter";

    private int color;
    private ColorMatrix colorMatrix;

    /**
     * Null falls back to Color.TRANSPARENT, matching the identity matrix that getColorMatrix
     * returns for null.
     */
    private DittoColorFilter(ColorMatrix colorMatrix, Integer color) {
        super(colorMatrix);
        if(color == null) this.color = Color.TRANSPARENT;
        else this.color = color;
        this.colorMatrix = colorMatrix;
    }

    private DittoColorFilter(ColorMatrix colorMatrix, int color) {
        super(colorMatrix);
        this.color = color;
        this.colorMatrix = colorMatrix;
    }

    public DittoColorFilter(int color) {
        // The int argument binds this call to the int constructor, not the Integer one.
        this(getColorMatrix(color), color);
    }

    public DittoColorFilter(Integer color) {
        this(getColorMatrix(color), color);
    }

    public int getColor() {
        return color;
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    public static ColorMatrix getColorMatrix(Integer color) {
        if(color == null) return new ColorMatrix();
        return getColorMatrix((int) color);
    }

    // Builds a matrix that replaces RGB with the given color and keeps alpha as the channel sum.
    public static ColorMatrix getColorMatrix(int color) {
        float[] matrix = new float[Constants.COLOR_MATRIX_LENGTH];
        float[] comp = Utilities.getNormalizedColorComponents(color);
        String cMat = "[\n[";
        int lastRow = 0;
        int lastColumn = 0;
        for(int i = 0; i != Constants.COLOR_MATRIX_LENGTH; i++) {
            // Row and column come from the flat index; with a stride of 5, i = 7 is row 1, column
            // 2.
            int row = i / Constants.COLOR_MATRIX_STRIDE;
            int column = i % Constants.COLOR_MATRIX_STRIDE;
            // True only when the index wraps to a new row, which closes the previous row in the
            // logged text.
            if(lastRow < row && lastColumn > column) cMat += "],\n[";
            if(row == Constants.COLOR_COMPONENT_INDEX_RED || row == Constants.COLOR_COMPONENT_INDEX_GREEN || row == Constants.COLOR_COMPONENT_INDEX_BLUE) {
                // Column 4 is the offset column and the other columns are zeroed, so this output
                // channel ignores the input pixel.
                if(column == 4) matrix[i] = comp[row];
                else matrix[i] = 0;
            }
            else if(row == Constants.COLOR_COMPONENT_INDEX_ALPHA) {
                if(column == 4) matrix[i] = 0;
                else matrix[i] = 1;
            }
            cMat += matrix[i];
            if(column != 4) cMat += ", ";
            lastRow = row;
            lastColumn = column;
        }
        cMat += "]\n]";
        Logger.d(TAG, "Color Matrix:\n" + cMat);
        return new ColorMatrix(matrix);
    }
}
