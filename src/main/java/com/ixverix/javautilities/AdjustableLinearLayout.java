/*
 * A LinearLayout whose children's shares of the main axis (width when horizontal, height when
 * vertical) can be changed from code as integer weights. The first call to getChildWeight,
 * setChildWeight or adjust snapshots the current children into a map keyed by view ID. That
 * snapshot turns each child's main-axis size into a percentage of this layout and keeps its
 * cross-axis size. setChildWeight only edits the stored weights; adjust then re-adds the snapshot
 * views with a main-axis size of zero, those weights and a weight sum equal to their total. The
 * snapshot is taken once, so the layout must already be measured, and children added later are not
 * tracked.
 */
package com.ixverix.javautilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdjustableLinearLayout extends LinearLayout {

    /**
     * Snapshot of one child: its view, its position at load time, its cross-axis size and its
     * weight. Ordering by that position is what lets adjust put the children back in their
     * original order.
     */
    private class Child implements Comparable<Child> {

        private final int index;
        /**
         * Cross-axis layout value copied as is, so MATCH_PARENT or WRAP_CONTENT carry over into
         * the parameters built in adjust.
         */
        private final int oppositeDimension;
        private final View view;
        private int weight;
        /**
         * Built by adjust; null until then.
         */
        private LinearLayout.LayoutParams parameters;

        /**
         * Rebuilds the snapshot from the view's current parameters under the same position. Any
         * weight set earlier is therefore recomputed, not copied; load uses this to re-key a child
         * whose ID it changed.
         */
        private Child(Child child)
        {
            this(child.getView(), child.getIndex());
        }

        public Child(View view, int index)
        {
            this.view = view;
            this.index = index;
            switch (getOrientation())
            {
                case HORIZONTAL:
                {
                    oppositeDimension = view.getLayoutParams().height;

                    // Fixed pixel sizes become a percentage of this layout, e.g. 300 px in a 1200
                    // px layout gives 25. A size of 0 takes the measured size, likewise as a
                    // percentage. Both need this layout to be laid out first.
                    weight = view.getLayoutParams().width;
                    if (weight == 0)
                        weight = view.getWidth();
                    if (weight > 0)
                        weight = (int) ((weight / (float) AdjustableLinearLayout.this.getWidth()) * 100.0f);
                    break;
                }
                case VERTICAL:
                {
                    oppositeDimension = view.getLayoutParams().width;

                    weight = view.getLayoutParams().height;
                    if (weight == 0)
                        weight = view.getHeight();
                    if (weight > 0)
                        weight = (int) ((weight / (float) AdjustableLinearLayout.this.getHeight()) * 100.0f);
                    break;
                }
                default:
                {
                    oppositeDimension = -1;
                    break;
                }
            }

            // MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay negative through the steps above and
            // end as weight 1.
            if (weight < 0)
                weight = 1;

            parameters = null;
        }

        @Override
        public int compareTo(Child other) {
            return Integer.compare(index, other.getIndex());
        }

        public int getIndex()
        {
            return index;
        }

        public int getOppositeDimension() { return oppositeDimension; }

        public LayoutParams getParameters() {
            return parameters;
        }

        public View getView()
        {
            return view;
        }

        public int getWeight()
        {
            return weight;
        }

        public void setParameters(LayoutParams parameters) {
            this.parameters = parameters;
        }

        public void setWeight(int weight)
        {
            this.weight = weight;
        }
    }

    private class ChildComparator implements Comparator<Child> {

        @Override
        public int compare(Child lhs, Child rhs) {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * View ID to snapshot; null until load runs, then kept for the life of the layout unless
     * initialize clears it.
     */
    private HashMap<Integer, Child> children;
    /**
     * Total of the child weights as of the last load or adjust, and -1 before the first load;
     * setChildWeight does not update it.
     */
    private int weight;

    public AdjustableLinearLayout(Context context) {
        super(context);

        initialize(context);
    }

    public AdjustableLinearLayout(Context context, AttributeSet attributes)
    {
        super(context, attributes);

        initialize(context);
    }

    public AdjustableLinearLayout(Context context, AttributeSet attributes, int defaultStyle)
    {
        super(context, attributes, defaultStyle);

        initialize(context);
    }

    /**
     * Returns the stored weight of the child with this view ID, or -1 if the snapshot has no such
     * ID.
     */
    public int getChildWeight(int id)
    {
        load();

        Child child = getChild(id);
        if (child == null)
            return -1;

        return child.getWeight();
    }

    /**
     * Rejects negative weights and unknown IDs with false. The new value takes effect on screen
     * only at the next adjust.
     */
    public boolean setChildWeight(int id, int weight)
    {
        if (weight < 0)
            return false;

        load();

        Child child = getChild(id);
        if (child == null)
            return false;

        child.setWeight(weight);

        return true;
    }

    public void adjust()
    {
        load();

        // Example: weights 25 and 75 give a sum of 100 and a 1:3 split; after setChildWeight on
        // the second with 50 the sum is 75 and the first child gets a third.
        setWeight();

        setWeightSum(weight);

        // The loaded views are detached and re-added with new parameters; views added since load
        // stay. HashMap order is arbitrary, so they are sorted back into load-time position first.
        for (Child child : children.values())
            removeView(child.getView());

        Iterator childrenIterator = children.entrySet().iterator();

        ArrayList<Child> orderedChildren = new ArrayList<>();
        while (childrenIterator.hasNext())
        {
            Map.Entry pair = (Map.Entry) childrenIterator.next();
            Child child = (Child) pair.getValue();

            LayoutParams parameters = null;
            switch (getOrientation())
            {
                case HORIZONTAL:
                {
                    // A main-axis size of 0 leaves the space to be shared out by weight alone.
                    parameters = new LayoutParams(0, child.getOppositeDimension());
                    break;
                }
                case VERTICAL:
                {
                    parameters = new LayoutParams(child.getOppositeDimension(), 0);
                    break;
                }
            }

            parameters.weight = child.getWeight();

            child.setParameters(parameters);

            orderedChildren.add(child);
        }

        Collections.sort(orderedChildren, new ChildComparator());

        // In ascending order every lower position is already filled when a view is inserted, so
        // with no other children present each lands where it was at load time.
        for (int i = 0; i != orderedChildren.size(); i++)
        {
            Child child = orderedChildren.get(i);
            addView(child.getView(), child.getIndex(), child.getParameters());
        }

        requestLayout();
    }

    /**
     * Runs only once and returns false once a snapshot exists. children is assigned before the
     * loop, so the setWeight call at the end does not re-enter this method.
     */
    private boolean load()
    {
        if (children != null)
            return false;

        children = new HashMap<>();
        int id;
        for (int i = 0; i != getChildCount(); i++)
        {
            View current = getChildAt(i);
            if (current == null)
                continue;

            id = current.getId();
            // Two views sharing an ID that is still a key, such as both View.NO_ID, would
            // overwrite each other in the map. Instead both get fresh generated IDs, which changes
            // the IDs callers must pass afterwards. A later view with the old ID no longer
            // collides and keeps it.
            if (children.containsKey(id))
            {
                Child oldChild = children.remove(id);

                id = View.generateViewId();
                oldChild.getView().setId(id);

                children.put(id, new Child(oldChild));

                id = View.generateViewId();
                current.setId(id);
            }

            children.put(id, new Child(current, i));
        }

        setWeight();

        return true;
    }

    private Child getChild(int which)
    {
        load();
        if (!children.containsKey(which))
            return null;

        return children.get(which);
    }

    private void setWeight()
    {
        load();

        Iterator childrenIterator = children.entrySet().iterator();

        weight = 0;
        while (childrenIterator.hasNext())
        {
            Map.Entry pair = (Map.Entry) childrenIterator.next();
            Child child = (Child) pair.getValue();
            weight += child.getWeight();
        }
    }

    public int getWeight()
    {
        return weight;
    }

    /**
     * Drops the snapshot and the weight sum, so the next weight call reloads from the current
     * children.
     */
    public void initialize(Context context)
    {
        children = null;

        weight = -1;
    }
}
