/*
 * Draws a linear gradient rectangle over the image drawn by the parent view, with colors, stops,
 * opacity, angle, origin and size all read once from layout attributes. onInitialize fills the
 * fields when the base view initializes; onDraw turns the fractional origin and size into pixels,
 * builds the shader on the first draw, rotates it about the view center and paints the rectangle.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.ixverix.dittosenderlib.R;

public class Gradient extends ImageDrawable {

    private Shader gradient;
    private Paint gradientPaint;
    private Matrix rotateMatrix;

    private int[] colors;
    private float[] offsets;
    private float alpha;
    private float angle;
    private float widthRatio;
    private float heightRatio;
    private float x;
    private float y;

    public Gradient(Context context) {
        super(context);
    }

    public Gradient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Gradient(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from the base class constructor, before this class's own field initializers would
     * run, so the fields here must stay without initializers or they would overwrite these values.
     */
    @Override
    protected void onInitialize(Context context, AttributeSet attrs) {
        super.onInitialize(context, attrs);
        colors = null;
        offsets = null;
        gradient = null;
        rotateMatrix = null;
        gradientPaint = null;
        // Without attributes the paint stays null, so onDraw draws nothing.
        if(attrs == null) return;
        gradientPaint = new Paint();
        rotateMatrix = new Matrix();
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.Gradient);
        colors = new int[] {
                values.getColor(R.styleable.Gradient_startColor, 0),
                values.getColor(R.styleable.Gradient_endColor, 0),
        };
        offsets = new float[] {
                values.getFloat(R.styleable.Gradient_startOffset, 0),
                values.getFloat(R.styleable.Gradient_endOffset, 1),
        };
        alpha = values.getFloat(R.styleable.Gradient_alpha, 1);
        angle = values.getFloat(R.styleable.Gradient_angle, 0);
        widthRatio = values.getFloat(R.styleable.Gradient_widthRatio, 1);
        heightRatio = values.getFloat(R.styleable.Gradient_heightRatio, 1);
        x = values.getFloat(R.styleable.Gradient_x, 0);
        y = values.getFloat(R.styleable.Gradient_y, 0);
        values.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(rotateMatrix == null || gradientPaint == null || colors == null || offsets == null) return;
        float width = getWidth();
        float height = getHeight();
        // Origin and size are fractions of the view: width 200, x 0.25 and widthRatio 0.5 give a
        // span from 50 to 150.
        float startX = x * width;
        float startY = y * height;
        float endX = startX + widthRatio * width;
        float endY = startY + heightRatio * height;
        // The shader keeps the coordinates of the first draw; later size changes reuse them.
        if(gradient == null) {
            gradient = new LinearGradient(
                    startX, startY,
                    endX, endY,
                    colors, offsets,
                    Shader.TileMode.CLAMP);
        }
        rotateMatrix.setRotate(angle, 0.5f * width, 0.5f * height);
        gradient.setLocalMatrix(rotateMatrix);
        gradientPaint.setShader(gradient);
        // Alpha is a 0 to 1 fraction; 0.5 gives 127 after truncation.
        gradientPaint.setAlpha((int) (255f * alpha));
        canvas.drawRect(
                startX, startY,
                endX, endY,
                gradientPaint);
    }
}
