/*
 * Text view that scrolls its text upward through its own height in a loop, using a linear
 * Scroller. It stays invisible until the first resumeScroll; pauseScroll records the current
 * offset and resumeScroll starts a new Scroller from there for the remaining distance, while
 * computeScroll restarts from the bottom once a pass ends unpaused.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixverix.dittosenderlib.Constants;

public class ScrollingText extends AppCompatTextView implements DittoView {

    private Scroller scroller;
    private int position;
    private boolean isPaused;

    /**
     * The constructors chain, so initialize runs up to three times; it must stay a plain reset.
     */
    public ScrollingText(Context context) {
        this(context, null);
        initialize(context, null);
    }

    public ScrollingText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        initialize(context, attrs);
    }

    public ScrollingText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Starts one view-height below the top. With height 100 and text height 40, it scrolls from
     * -100 by 140 and ends at 40, once the text has left the top.
     */
    public void startScroll() {
        position = -getHeight();
        isPaused = true;
        resumeScroll();
    }

    public void resumeScroll() {
        if(!isPaused) return;
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        // Remaining distance from the saved offset: paused at 10 with text height 40 and view
        // height 100, dy is 140 - 110 = 30, ending at 40.
        scroller.startScroll(
                0,
                position,
                0,
                calculateScrollLength() - (getHeight() + position),
                Constants.SCROLL_DURATION_PER_LINE * Math.max(getLineCount(), 1));
        isPaused = false;
        setVisibility(View.VISIBLE);
    }

    public void pauseScroll() {
        if(scroller == null) return;
        if(isPaused) return;
        isPaused = true;
        // Offset saved before aborting, since resumeScroll continues from it.
        position = scroller.getCurrY();
        scroller.abortAnimation();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if(scroller == null) return;
        // Aborting in pauseScroll also finishes the scroller, so the isPaused check keeps a pause
        // from restarting.
        if(scroller.isFinished() && !isPaused) startScroll();
    }

    @Override
    public void initialize(Context context, AttributeSet attrs) {
        scroller = null;
        position = 0;
        isPaused = true;
        setVisibility(View.INVISIBLE);
    }

    private int calculateScrollLength() {
        TextPaint paint = getPaint();
        Rect bounds = new Rect();
        CharSequence textInput = getText();
        int length = textInput.length();
        char[] text = new char[length];
        TextUtils.getChars(textInput, 0, length, text, 0);
        // The laid-out height covers every line; before the first layout only the bounds of the
        // whole text measured as a single run are known.
        paint.getTextBounds(text, 0, text.length, bounds);
        return (getLayout() != null ? getLayout().getHeight() : bounds.height()) + getHeight();
    }

    public boolean getIsPaused() {
        return isPaused;
    }
}
