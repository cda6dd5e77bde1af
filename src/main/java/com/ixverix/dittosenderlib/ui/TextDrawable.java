/*
 * Drawable that draws one string centered in its bounds with an anti-aliased paint, sized from the
 * text when built. Alpha and color filter go straight to the paint, and the intrinsic width and
 * height report the measured text so layouts can size around it.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Utilities;

public class TextDrawable extends Drawable implements DittoView {

    final private static String TAG = "DT-Text";

    private int width;
    private int height;

    private Paint paint;
    private String text;

    public TextDrawable(Context context, Resources resources, String text) {
        // Converts the button's text size from px back to sp, because the next constructor takes
        // its size in sp. A 28 px size at scaledDensity 2 becomes 14, then 28 px again.
        this(context, resources, text, Color.WHITE, Paint.Align.CENTER,
                (int) (new Button(context).getTextSize() / resources.getDisplayMetrics().scaledDensity));
    }

    public TextDrawable(Context context, Resources resources, String text, int color, Paint.Align align, int textSizeSp) {
        this.text = text;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(color);
        this.paint.setTextAlign(align);
        this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, resources.getDisplayMetrics()));
        // Rounds the measured width to the nearest pixel: 57.6 becomes 58.
        width  = (int) (paint.measureText(text, 0, text.length()) + 0.5f);
        // With a null argument this returns the font's recommended line spacing, used as the
        // height.
        height = paint.getFontMetricsInt(null);
        initialize(context, null);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect rect = getBounds();
        // With CENTER alignment the text centers on this x; other alignments anchor there.
        int x = rect.centerX();
        // Shifts the baseline so the glyphs sit centered vertically: ascent -20 and descent 6 put
        // y 7 below centerY.
        float y = rect.centerY() - (paint.descent() + paint.ascent()) * 0.5f;
        canvas.drawText(text, 0, text.length(), x, y, this.paint);
    }

    @Override
    public int getOpacity() {
        // Glyph edges and the area around the text are not opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public void initialize(Context context, AttributeSet attrs) {
        // Only logs the context's identifier.
        Logger.d(TAG, Utilities.getIdentifier(context));
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @NonNull
    @Override
    public String toString() {
        return text;
    }
}
