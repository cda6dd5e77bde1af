/*
 * An ArrayAdapter of strings that reports each row view it hands out to an optional
 * BasicListFragment owner. Every constructor stores its layout resource in a class-wide default.
 * The context-only constructor therefore reuses the layout of the most recently built adapter, or
 * null_layout if none has been built yet. The owner starts as null and is attached afterwards with
 * setOwner.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BasicListAdapter extends ArrayAdapter<String> {
    private static final String TAG = "DT-BaseListAdapt";
    
    /**
     * This is shared by all instances, and AtomicInteger keeps reads and writes of the last used
     * layout visible across threads.
     */
    private static final AtomicInteger defaultLayout =
            new AtomicInteger(com.ixverix.dittosenderlib.R.layout.null_layout);
    private BasicListFragment owner;

    public BasicListAdapter(Context context) {
        // This takes whatever layout the last constructor stored, then writes that same value back
        // through the delegated constructor.
        this(context, defaultLayout.get());
    }

    public BasicListAdapter(Context context, int resource) {
        super(context, resource);

        defaultLayout.set(resource);
        owner = null;
    }

    public BasicListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);

        defaultLayout.set(resource);
        owner = null;
    }

    public BasicListAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);

        defaultLayout.set(resource);
        owner = null;
    }

    public BasicListAdapter(Context context, int resource,
                            int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);

        defaultLayout.set(resource);
        owner = null;
    }

    public BasicListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);

        defaultLayout.set(resource);
        owner = null;
    }

    public BasicListAdapter(Context context, int resource,
                            int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);

        defaultLayout.set(resource);
        owner = null;
    }

    @Override
    // Allows us to listen for every view
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Reading the owner once into a local keeps the null check and the call on the same
        // reference, even if setOwner runs in between.
        BasicListFragment owner = this.owner;
        if ( null != owner ) owner.itemAdded(view, position);
        return view;
    }

    public BasicListFragment getOwner() {
        return owner;
    }

    public void setOwner(BasicListFragment owner) {
        this.owner = owner;
    }
}
