/*
 * Plans four-direction focus movement between rectangles. The constructor numbers each node with
 * its list position as its context. doPlan copies the nodes into two FocusNodeArray stores of
 * parallel primitive arrays and passes the input rectangles, the output's north, south, east and
 * west arrays and a width to a native routine. It then rebuilds nodes from the output arrays and
 * puts them back in the list. A neighbor is stored as the context of the node on that side, which
 * makes it an index into getNodes, and FocusNode.getNeighbor resolves it through an owner planner.
 */
package com.ixverix.javautilities;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FocusNavPlanner {
    private static final String TAG = "SQ-FocusNavPlan";

    /**
     * Node list stored as parallel arrays, one slot per node, in the form the native call takes.
     * The getters return the arrays themselves, not copies, so values left in them by the native
     * call are what getAt reads back.
     */
    public static class FocusNodeArray extends FocusArray<FocusNode>
    {
        private int[] context;
        private int count;
        private int[] east;

        private int[] north;
        private FocusRectArray rect;
        private int[] south;
        private int[] west;

        public FocusNodeArray() { super(); }

        /**
         * Builds a new FocusNode from the slot: a fresh rect copy, the stored context and the four
         * neighbor contexts. No owner is set on it.
         */
        @Override
        public FocusNode getAt(int index) {

            FocusNode focusNode = new FocusNode(rect.getAt(index));
            focusNode.setContext(context[index]);
            focusNode.setNeighborContexts(getNeighborContexts(index));

            return focusNode;
        }

        public int[] getContext() { return context; }

        @Override
        public int getCount() { return count; }

        public int[] getEast() { return east; }

        public int[] getNorth() { return north; }

        public FocusRectArray getRect() { return rect; }

        public int[] getSouth() { return south; }

        public int[] getWest() { return west; }

        /**
         * Replaces every array with a zero-filled one of this size, and refuses a count of 0 or
         * less, leaving the old arrays. Zero is a valid context, so a slot not filled by setAt
         * reads as pointing at node 0.
         */
        @Override
        public boolean prepare(int count) {
            if (count <= 0)
                return false;

            rect = new FocusRectArray();
            if (!rect.prepare(count))
                return false;

            context = new int[count];

            north = new int[count];
            south = new int[count];
            east = new int[count];
            west = new int[count];

            this.count = count;

            return true;
        }

        /**
         * Returns the slot's neighbor contexts in Neighbor declaration order (north, south, east,
         * west), the order FocusNode.setNeighborContexts expects.
         */
        public int[] getNeighborContexts(int at)
        {
            FocusNode.Neighbor[] neighbors = FocusNode.Neighbor.values();
            int[] contexts = new int[neighbors.length];
            for (int i = 0; i != neighbors.length; i++)
                contexts[i] = getNeighborContext(at, neighbors[i]);

            return contexts;
        }

        public int getNeighborContext(int at, FocusNode.Neighbor neighbor)
        {
            switch (neighbor)
            {
                case NORTH:
                {
                    return getNorth()[at];
                }
                case SOUTH:
                {
                    return getSouth()[at];
                }
                case EAST:
                {
                    return getEast()[at];
                }
                case WEST:
                {
                    return getWest()[at];
                }
            }

            return FocusNode.INVALID_CONTEXT;
        }

        /**
         * A null node is ignored and its slot keeps what it had; the rect is copied field by field
         * into the rect arrays.
         */
        @Override
        public void setAt(int index, FocusNode focusNode) {
            if (focusNode == null)
                return;

            context[index] = focusNode.getContext();

            rect.setAt(index, focusNode.getRect());

            north[index] = focusNode.getNeighborContext(FocusNode.Neighbor.NORTH);
            south[index] = focusNode.getNeighborContext(FocusNode.Neighbor.SOUTH);
            east[index] = focusNode.getNeighborContext(FocusNode.Neighbor.EAST);
            west[index] = focusNode.getNeighborContext(FocusNode.Neighbor.WEST);
        }
    }

    /**
     * One focusable area with its own context, its position in the planner's list, and the
     * contexts of its four neighbors, each INVALID_CONTEXT when that side has none.
     */
    public static class FocusNode {

        public enum Neighbor { NORTH, SOUTH, EAST, WEST }
        /**
         * Marks the absence of a context; doPlan refuses any node whose context is at or below it.
         */
        public static final int INVALID_CONTEXT = -1;

        /**
         * Planner whose list getNeighbor reads; the planner itself never sets it.
         */
        private FocusNavPlanner owner = null;

        private final FocusRect rect;
        private int east;
        private int north;
        private int south;
        private int west;
        private int context = INVALID_CONTEXT;

        /**
         * All four neighbors start as INVALID_CONTEXT, as does the node's own context until the
         * planner numbers it.
         */
        public FocusNode(FocusRect rect)
        {
            this.rect = rect;

            this.north = INVALID_CONTEXT;
            this.south = INVALID_CONTEXT;
            this.east = INVALID_CONTEXT;
            this.west = INVALID_CONTEXT;
        }

        public int getContext()
        {
            return context;
        }

        public int getEast()
        {
            return east;
        }

        public int getNorth()
        {
            return north;
        }

        public FocusNavPlanner getOwner()
        {
            return owner;
        }

        public FocusRect getRect()
        {
            return rect;
        }

        public int getSouth()
        {
            return south;
        }

        public int getWest()
        {
            return west;
        }

        public void setContext(int context)
        {
            this.context = context;
        }

        /**
         * Stores the context of the given node, so that node must already have one. A null node
         * leaves the side unchanged rather than clearing it.
         */
        public void setNeighbor(Neighbor which, FocusNode to)
        {
            if (to == null)
                return;

            int toContext = to.getContext();

            switch (which)
            {
                case NORTH:
                {
                    this.north = toContext;
                    break;
                }
                case SOUTH:
                {
                    this.south = toContext;
                    break;
                }
                case EAST:
                {
                    this.east = toContext;
                    break;
                }
                case WEST:
                {
                    this.west = toContext;
                    break;
                }
            }
        }

        /**
         * Unlike setNeighbor, writes any value, so INVALID_CONTEXT can be used to clear a side.
         */
        public void setNeighborContext(Neighbor which, int context)
        {
            switch (which)
            {
                case NORTH:
                {
                    this.north = context;
                    break;
                }
                case SOUTH:
                {
                    this.south = context;
                    break;
                }
                case EAST:
                {
                    this.east = context;
                    break;
                }
                case WEST:
                {
                    this.west = context;
                    break;
                }
            }
        }

        public void setOwner(FocusNavPlanner owner)
        {
            this.owner = owner;
        }

        /**
         * Needs an owner set through setOwner. The neighbor context is used as a position in the
         * owner's node list; with no neighbor on that side the result is null.
         */
        public FocusNode getNeighbor(Neighbor which)
        {
            if (owner == null || getNeighborContext(which) == INVALID_CONTEXT)
                return null;

            // Example: an east context of 5 returns the sixth node in the owner's list, whichever
            // node is there at the time.
            return owner.getNodes().get(getNeighborContext(which));
        }

        public int getNeighborContext(Neighbor which)
        {
            switch (which)
            {
                case NORTH:
                {
                    return getNorth();
                }
                case SOUTH:
                {
                    return getSouth();
                }
                case EAST:
                {
                    return getEast();
                }
                case WEST:
                {
                    return getWest();
                }
            }

            return INVALID_CONTEXT;
        }

        /**
         * Entries are null for sides without a neighbor, or for all sides when no owner is set.
         */
        public FocusNode[] getNeighbors()
        {
            Neighbor[] neighbors = Neighbor.values();
            FocusNode[] out = new FocusNode[neighbors.length];
            for (int i = 0; i != neighbors.length; i++)
                out[i] = getNeighbor(neighbors[i]);

            return out;
        }

        public int[] getNeighborContexts()
        {
            Neighbor[] neighbors = Neighbor.values();
            int[] contexts = new int[neighbors.length];
            for (int i = 0; i != neighbors.length; i++)
                contexts[i] = getNeighborContext(neighbors[i]);

            return contexts;
        }

        /**
         * Expects one node per Neighbor value in declaration order. A null array or a wrong length
         * does nothing, and null entries leave that side as it was.
         */
        public void setNeighbors(FocusNode[] nodes)
        {
            if (nodes == null)
                return;

            Neighbor[] neighbors = Neighbor.values();
            if (neighbors.length != nodes.length)
                return;

            for (int i = 0; i != nodes.length; i++)
                setNeighbor(neighbors[i], nodes[i]);
        }

        /**
         * Same order and length rule as setNeighbors, but takes contexts directly.
         */
        public void setNeighborContexts(int[] contexts)
        {
            if (contexts == null)
                return;

            Neighbor[] neighbors = Neighbor.values();
            if (neighbors.length != contexts.length)
                return;

            for (int i = 0; i != contexts.length; i++)
                setNeighborContext(neighbors[i], contexts[i]);
        }

        @Override
        public String toString()
        {
            String out = "";

            if (rect != null)
                out += "\nNode:\n\nRect:\n\n" + rect.toString() + "\n";
            else
                out += "\nNode:\n\nRect:\n\nNULL\n";

            out += "\nNorth:\n" + north;
            out += "\nSouth:\n" + south;
            out += "\nEast:\n" + east;
            out += "\nWest:\n" + west;

            out += "\n";

            return out;
        }
    }

    /**
     * Axis-aligned rectangle in float coordinates; width and height are derived from the edges.
     */
    public static class FocusRect
    {
        private float left;
        private float top;
        private float right;
        private float bottom;

        public FocusRect()
        {
            left = 0.0f;
            top = 0.0f;
            right = 0.0f;
            bottom = 0.0f;
        }

        public FocusRect(Rect rect)
        {
            left = rect.left;
            top = rect.top;
            right = rect.right;
            bottom = rect.bottom;
        }

        public FocusRect(float left, float top, float right, float bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Casts each edge to int, which drops the fraction toward zero: 10.7 becomes 10 and -0.5
         * becomes 0.
         */
        public Rect getBounds() { return new Rect((int) left, (int) top, (int) right, (int) bottom); }

        @Override
        public String toString()
        {
            String out = "";
            out += "\nRect:\n";
            out += "\nLeft:\n" + left;
            out += "\nTop:\n" + top;
            out += "\nRight:\n" + right;
            out += "\nBottom\n" + bottom;

            out += "\n";

            return out;
        }

        public float getBottom() {
            return bottom;
        }

        /**
         * Nothing keeps the edges ordered, so height, like width, comes out negative when the
         * edges are swapped.
         */
        public float getHeight() { return bottom - top; }

        public float getLeft() {
            return left;
        }

        public float getRight() {
            return right;
        }

        public float getTop() {
            return top;
        }

        public float getWidth() { return right - left; }

        public void setBottom(float bottom) {
            this.bottom = bottom;
        }

        public void setLeft(float left) {
            this.left = left;
        }

        public void setRight(float right) {
            this.right = right;
        }

        public void setTop(float top) {
            this.top = top;
        }
    }

    /**
     * Rectangle list held as four parallel float arrays; the count is 0 and the arrays are null
     * until prepare.
     */
    public static class FocusRectArray extends FocusArray<FocusRect>
    {
        private float[] bottom;

        private int count;
        private float[] left;
        private float[] right;
        private float[] top;

        public FocusRectArray()
        {
            super();

            left = null;
            top = null;
            right = null;
            bottom = null;

            count = 0;
        }

        /**
         * Returns a copy, so changing the returned rect does not write back to the arrays.
         */
        @Override
        public FocusRect getAt(int index) {

            return new FocusRect(left[index], top[index], right[index], bottom[index]);
        }

        public float[] getBottom() {
            return bottom;
        }

        @Override
        public int getCount() {
            return count;
        }

        public float[] getLeft() {
            return left;
        }

        public float[] getRight() {
            return right;
        }

        public float[] getTop() {
            return top;
        }

        /**
         * Replaces the arrays with zero-filled ones; a count of 0 or less is refused and changes
         * nothing.
         */
        @Override
        public boolean prepare(int count) {
            if (count <= 0)
                return false;

            left = new float[count];
            top = new float[count];
            right = new float[count];
            bottom = new float[count];

            this.count = count;

            return true;
        }

        /**
         * A null rect is ignored and the slot keeps its earlier values.
         */
        @Override
        public void setAt(int index, FocusRect focusRect) {
            if (focusRect == null)
                return;

            left[index] = focusRect.getLeft();
            top[index] = focusRect.getTop();
            right[index] = focusRect.getRight();
            bottom[index] = focusRect.getBottom();
        }
    }

    /**
     * Fixed-size indexed store. prepare must succeed before getAt or setAt, since the storage
     * behind them is created there.
     */
    public static abstract class FocusArray<T>
    {
        public abstract T getAt(int index);

        public abstract int getCount();

        public abstract boolean prepare(int count);

        public abstract void setAt(int index, T entry);

        @Override
        public String toString()
        {
            String out = "";
            int count = getCount();

            // An array that was never prepared has count 0 and prints as NULL.
            if (count == 0)
                out += "\nArray:\n\nNULL\n";
            else
            {
                out += "\nArray:\n";

                for (int i = 0; i != count; i++)
                {
                    T node = getAt(i);
                    out += "\n" + i + ":\n";

                    if (node != null)
                        out += "\n" + node.toString() + "\n";
                    else
                        out += "\nNULL\n";
                }
            }

            return out;
        }
    }

    /**
     * Nodes in context order: the node at position i has context i, which is what neighbor
     * contexts index into.
     */
    private ArrayList<FocusNode> nodes;

    /**
     * Each node's context is overwritten with its list position, e.g. the third node gets 2. The
     * node objects themselves are kept, not copied, and a null list gives an empty planner.
     */
    public FocusNavPlanner(List<FocusNode> nodes)
    {
        this.nodes = new ArrayList<>();

        if (nodes != null)
        {
            for (int i = 0; i != nodes.size(); i++)
            {
                FocusNode current = nodes.get(i);
                current.setContext(i);
                this.nodes.add(current);
            }
        }
    }

    /**
     * Logs and returns null when planning fails, which includes a null or empty list, since
     * preparing arrays of size 0 fails.
     */
    public static FocusNavPlanner getPlan(List<FocusNode> nodes, int width)
    {
        FocusNavPlanner out = new FocusNavPlanner(nodes);

        if (!out.doPlan(width))
        {
            Log.e(TAG, "Failed to do plan!");
            return null;
        }

        return out;
    }

    /**
     * Both arrays get the same node data. The input only supplies the rectangles, while the
     * output's neighbor arrays start from each node's current neighbor contexts and are handed to
     * the native call.
     */
    public boolean doPlan(int width)
    {
        if (nodes == null)
            return false;

        int count = nodes.size();

        FocusNodeArray input = new FocusNodeArray();
        FocusNodeArray output = new FocusNodeArray();

        if (!input.prepare(count))
        {
            Log.e(TAG, "Failed to prepare input node array!");
            return false;
        }

        if (!output.prepare(count))
        {
            Log.e(TAG, "Failed to prepare output node array!");
            return false;
        }

        for (int i = 0; i != count; i++)
        {
            FocusNode current = nodes.get(i);
            // The constructor numbers nodes from 0, so this only fails for a node whose context
            // was later set to INVALID_CONTEXT or below.
            if (current.getContext() <= FocusNode.INVALID_CONTEXT)
            {
                Log.e(TAG, "Node " + i + " had invalid context!");
                return false;
            }

            input.setAt(i, current);
            output.setAt(i, current);
        }

        return doPlan(input, output, width);
    }

    private boolean doPlan(FocusNodeArray input, FocusNodeArray output, int width)
    {
        // The native call receives the input rectangles and the output's direction arrays
        // themselves. Its return is taken as the number of nodes to read back, with a negative
        // value meaning failure.
        int count = doPlan(input.getCount(),
                input.getRect().getLeft(), input.getRect().getTop(),
                input.getRect().getRight(), input.getRect().getBottom(),
                output.getNorth(), output.getSouth(),
                output.getEast(), output.getWest(),
                width);

        if (count < 0)
            return false;

        // Nodes at or past the returned count keep their old objects. The rebuilt ones are new
        // objects with no owner, so getNeighbor on them returns null until setOwner is called.
        for (int i = 0; i != count; i++)
        {
            FocusNode current = output.getAt(i);

            nodes.set(i, current);
        }

        return true;
    }

    /**
     * Declared native, so its body lives in a native library; calling it before that library is
     * loaded throws UnsatisfiedLinkError.
     */
    private native int doPlan(
            int count,
            float[] left,
            float[] top,
            float[] right,
            float[] bottom,
            int[] north,
            int[] south,
            int[] east,
            int[] west,
            int width
    );

    /**
     * Returns the live list, not a copy; getNeighbor resolves contexts through it.
     */
    public List<FocusNode> getNodes() { return nodes; }
}
