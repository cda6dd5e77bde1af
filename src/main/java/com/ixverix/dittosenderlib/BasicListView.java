/*
 * A ListView whose getAdapter looks up the adapter through the global Ditto instance instead of
 * returning one stored on the view.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class BasicListView extends ListView {
    private static final String TAG = "DT-BaseListView";

    public BasicListView(Context context) {
        super(context);
    }

    public BasicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BasicListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This tries the active fragment first and then the next fragment, and it returns the adapter
     * of the first one whose handler class is compatible with DittoListFragment. If there is no
     * Ditto instance or activity, or neither fragment matches, it falls back.
     */
    @Override
    public ListAdapter getAdapter() {
        DittoActivity activity;

        Ditto instance = Ditto.getInstance();
        if ( null != instance
             && null != (activity = instance.getDittoActivity()) ) {
            DittoFragmentInterface fragment = activity.getActiveFragment();
            if ( null != fragment ) {
                if ( Utilities.checkCompatibility(fragment.getDittoHandlerClass(), DittoListFragment.class) ) {
                    return ((DittoListFragment)fragment).getAdapter();
                }
            }
            fragment = activity.getNextFragment();
            if ( null != fragment ) {
                if ( Utilities.checkCompatibility(fragment.getDittoHandlerClass(), DittoListFragment.class) ) {
                    return ((DittoListFragment)fragment).getAdapter();
                }
            }
        }

        // Each fallback call builds a new adapter, and it uses the shared default layout.
        return new BasicListAdapter(getContext());
    }
}
