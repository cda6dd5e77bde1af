package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A custom view or drawable that its constructors set up through initialize.
 */
public interface DittoView {
    void initialize(Context context, AttributeSet attrs);
}
