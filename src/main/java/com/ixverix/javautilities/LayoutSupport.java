/*
 * Computes new frames for a set of devices inside a screen rectangle. It flattens each device's
 * current frame, scale settings and integer context id into parallel arrays, passes them with the
 * screen's frame and context to a native layout routine, and writes the returned frames back onto
 * the devices. The LayoutSupport constructor claims each device with its list index as context and
 * the screen with the device count, so every context is distinct. Layout results are only staged
 * in each device's newFrame; confirmLayout then promotes them to oldFrame, and cancelLayout
 * discards them. getLayout runs construction, layout and confirmation in that order.
 */
package com.ixverix.javautilities;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns one screen and an internal list of the devices it has claimed; all layout runs
 * read from and write back to those objects.
 */
public class LayoutSupport
{
    /***************************************************************************************************************************************************************
    * Private Constants
    ***************************************************************************************************************************************************************/
    
    private static final String TAG                                     = "SQ-LayoutSupport";

    /***************************************************************************************************************************************************************
    * Public Classes
    ***************************************************************************************************************************************************************/

    public abstract static class LayoutArray<T>
    {
        
        /**
         * Implementations build a new element object from the stored column values, so changing
         * the returned object does not change the array; write it back with setAt.
         */
        public abstract T getAt(int index);

        public abstract int getCount();

        /**
         * LayoutRectArray and LayoutDeviceArray return false for a count of zero or less and leave
         * their previous storage untouched; otherwise they allocate fresh zero-filled storage,
         * dropping any earlier contents.
         */
        public abstract boolean prepare(int count);

        /**
         * Implementations ignore a null value and leave that slot as it was.
         */
        public abstract void setAt(int index, T value);

        @Override
        public String toString()
        {
            String str = "";
            int i = 0;
            int count = 0;
            T t = null;

            count = getCount();

            // A count of zero is what an array reports before a successful prepare, so it prints
            // NULL instead of touching storage that has not been allocated.
            if (count == 0)
            {
                str += "\nArray:\n\n";
                str += "NULL\n";
            }
            else
            {
                str += "\nArray:\n";

                // The loop stops on equality, so it relies on getCount never being negative.
                for (i = 0; i != count; i++)
                {
                    t = getAt(i);

                    str += "\n" + i + ":\n";

                    if (t != null)
                    {
                        str += "\n";
                        str += t.toString();
                        str += "\n";
                    }
                    else
                    {
                        str += "\nNULL\n";
                    }
                }
            }

            return (str);
        }
    }

    /**
     * Pairs an owning LayoutSupport with an Integer id. Both are null until claim(owner, context)
     * sets them, and calling claim again replaces both.
     */
    public static class LayoutContext
    {
        private LayoutSupport                                           owner;
        private Integer                                                 context;

        /***********************************************************************************************************************************************************
        * Public Methods
        ***********************************************************************************************************************************************************/

        public LayoutContext()
        {
            // Leaves owner and context null until a LayoutSupport claims the object.
            claim();
        }

        public void claim()
        {
            claim(null, null);
        }

        @Override
        public String toString()
        {
            String str = "";

            if (context != null)
            {
                str += "\nContext:\n\n";
                str += context.toString();
                str += "\n";
            }
            else
            {
                str += "\nContext:\n\nNULL\n";
            }

            str += "\n";

            return (str);
        }

        /**
         * LayoutSupport calls this with itself and a list index, which makes each device's context
         * unique within that owner.
         */
        public void claim(LayoutSupport owner, Integer context)
        {
            this.owner = owner;
            this.context = context;
        }

        public Integer getContext()
        {
            return (context);
        }

        public LayoutSupport getOwner()
        {
            return (owner);
        }
    }

    /**
     * An axis-aligned rectangle stored as origin plus size in doubles, so fractional positions
     * survive until getBounds converts them to an integer Rect.
     */
    public static class LayoutRect
    {
        private double                                                  x;
        private double                                                  y;
        private double                                                  width;
        private double                                                  height;

        /***********************************************************************************************************************************************************
        * Public Methods
        ***********************************************************************************************************************************************************/

        public LayoutRect()
        {
            x = 0.0;
            y = 0.0;
            width = 0.0;
            height = 0.0;
        }

        /**
         * A null Rect leaves all four fields at their default of zero. Otherwise size comes from
         * the edges: for example, left 10 and right 50 give width 40.
         */
        public LayoutRect(Rect rect)
        {
            if (rect == null)
            {
                return;
            }

            this.x = rect.left;
            this.y = rect.top;
            this.width = rect.right - rect.left;
            this.height = rect.bottom - rect.top;
        }

        public LayoutRect(double x, double y, double width, double height)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public Rect getBounds()
        {
            Rect rect = null;

            // Each edge is truncated toward zero separately, so the integer size can differ from
            // the stored one: x 10.7 and width 5.6 give left 10 and right (int)16.3 = 16, which is
            // a width of 6.
            rect = new Rect((int)(this.x), (int)(this.y), (int)(this.x + this.width), (int)(this.y + this.height));

            return (rect);
        }

        @Override
        public String toString()
        {
            String str = "";

            str += "\nRect:\n\n";

            str += "X:\n";
            str += this.x;

            str += "\nY:\n";
            str += this.y;

            str += "\nWidth:\n";
            str += this.width;

            str += "\nHeight\n";
            str += this.height;

            str += "\n";

            return (str);
        }

        public double getHeight()
        {
            return height;
        }

        public double getWidth()
        {
            return width;
        }

        public double getX()
        {
            return x;
        }

        public double getY()
        {
            return y;
        }

        public void setHeight(double height)
        {
            this.height = height;
        }

        public void setWidth(double width)
        {
            this.width = width;
        }

        public void setX(double x)
        {
            this.x = x;
        }

        public void setY(double y)
        {
            this.y = y;
        }
    }

    /**
     * Stores rectangles column-wise in four parallel arrays so that they can be handed straight to
     * the native layout call.
     */
    public static class LayoutRectArray extends LayoutArray<LayoutRect>
    {
        private double[]                                                x;
        private double[]                                                y;
        private double[]                                                width;
        private double[]                                                height;
        private int                                                     count;

        /***********************************************************************************************************************************************************
        * Public Methods
        ***********************************************************************************************************************************************************/

        public LayoutRectArray()
        {
            // The arrays stay null until prepare succeeds, so getAt or setAt before that throws
            // NullPointerException.
            x = null;
            y = null;
            width = null;
            height = null;
            count = 0;
        }

        public boolean prepare(int count)
        {
            // A rejected count keeps the previous arrays and count.
            if (count <= 0)
            {
                return (false);
            }

            x = new double[count];
            y = new double[count];
            width = new double[count];
            height = new double[count];

            this.count = count;

            return (true);
        }

        public LayoutRect getAt(int index)
        {
            LayoutRect rect = null;

            // The index is not checked; any value outside 0 to count-1 throws
            // ArrayIndexOutOfBoundsException.
            rect = new LayoutRect(x[index], y[index], width[index], height[index]);

            return (rect);
        }

        public void setAt(int index, LayoutRect rect)
        {
            if (rect == null)
            {
                return;
            }

            // Copies values rather than keeping the rect, so later changes to the argument do not
            // affect the array.
            x[index] = rect.getX();
            y[index] = rect.getY();
            width[index] = rect.getWidth();
            height[index] = rect.getHeight();
        }

        public int getCount()
        {
            return count;
        }

        /**
         * This getter and the next three return the live arrays, not copies. LayoutSupport passes
         * these same arrays to the native routine and then reads the results through getAt, so the
         * sharing is required.
         */
        public double[] getHeight()
        {
            return height;
        }

        public double[] getWidth()
        {
            return width;
        }

        public double[] getX()
        {
            return x;
        }

        public double[] getY()
        {
            return y;
        }
    }

    /**
     * The Java side only stores, prints and compares these values; each device's mode is passed
     * unchanged to the native layout call.
     */
    public enum LayoutScaleMode
    {
        Stretch,
        Actual,
        Half
    }

    /**
     * Holds per-device settings column-wise, with frames delegated to a LayoutRectArray, matching
     * the argument layout of the native call.
     */
    public static class LayoutDeviceArray extends LayoutArray<LayoutDevice>
    {
        private LayoutRectArray                                         frame;
        private LayoutScaleMode[]                                       scaleMode;
        private double[]                                                emphasizeFactor;
        private double[]                                                fixedScale;
        private double[]                                                fixedTopSpace;
        /**
         * These are primitive ints, so setAt unboxes each device's Integer context. A device with
         * a null context would throw, which is why LayoutSupport.doLayout checks for null first.
         */
        private int[]                                                   context;
        private int                                                     count;

        /***********************************************************************************************************************************************************
        * Public Methods
        ***********************************************************************************************************************************************************/

        public LayoutDeviceArray()
        {
            frame = null;
            scaleMode = null;
            emphasizeFactor = null;
            fixedScale = null;
            fixedTopSpace = null;
            context = null;
            count = 0;
        }

        public boolean prepare(int count)
        {
            if (count <= 0)
            {
                return (false);
            }

            // Frames are prepared first, and the other columns are allocated only if that
            // succeeds. The frame array applies the same count check, so after the guard above it
            // does not fail.
            frame = new LayoutRectArray();

            if (frame.prepare(count))
            {
                // Scale mode entries stay null until setAt fills them, while the numeric columns
                // start at zero.
                scaleMode = new LayoutScaleMode[count];
                emphasizeFactor = new double[count];
                fixedScale = new double[count];
                fixedTopSpace = new double[count];
                context = new int[count];

                this.count = count;

                return (true);
            }

            return (false);
        }

        public LayoutDevice getAt(int index)
        {
            LayoutDevice device = null;

            // The rebuilt device has its oldFrame taken from the stored frame and no staged
            // newFrame.
            device = new LayoutDevice(frame.getAt(index), scaleMode[index], emphasizeFactor[index], fixedScale[index], fixedTopSpace[index]);

            // The copy gets its context back but no owner, so doLayout(LayoutRect) on it cannot
            // reach a screen.
            device.claim(null, context[index]);

            return (device);
        }

        public void setAt(int index, LayoutDevice device)
        {
            if (device == null)
            {
                return;
            }

            // Only the committed oldFrame is recorded, so the inputs describe the current layout
            // and ignore anything staged. A null oldFrame is skipped by frame.setAt, and that slot
            // keeps its previous values.
            frame.setAt(index, device.getOldFrame());
            scaleMode[index] = device.getScaleMode();
            emphasizeFactor[index] = device.getEmphasizeFactor();
            fixedScale[index] = device.getFixedScale();
            fixedTopSpace[index] = device.getFixedTopSpace();
            // Unboxes the device's Integer context into the int column.
            context[index] = device.getContext();
        }

        /**
         * This getter and the ones below return the live arrays. The native routine receives these
         * references directly.
         */
        public int[] getContext()
        {
            return context;
        }

        public int getCount()
        {
            return count;
        }

        public double[] getEmphasizeFactor()
        {
            return emphasizeFactor;
        }

        public double[] getFixedScale()
        {
            return fixedScale;
        }

        public double[] getFixedTopSpace()
        {
            return fixedTopSpace;
        }

        public LayoutRectArray getFrame()
        {
            return frame;
        }

        public LayoutScaleMode[] getScaleMode()
        {
            return scaleMode;
        }
    }

    /**
     * The container rectangle for a layout. Its frame origin and size, and the context set by
     * LayoutSupport, are passed as the container arguments of the native call.
     */
    public static class LayoutScreen extends LayoutContext
    {
        private LayoutRect                                              frame;

        /***********************************************************************************************************************************************************
        * Public Methods
        ***********************************************************************************************************************************************************/

        public LayoutScreen(LayoutRect frame)
        {
            // The frame may be null here, but LayoutSupport.doLayout and
            // LayoutDevice.doLayout(LayoutRect) both read it without a check, so one must be set
            // before any layout.
            this.frame = frame;
        }

        @Override
        public String toString()
        {
            String str = "";

            str += "\nScreen:\n";

            str += super.toString();

            str += "\nFrame:\n";

            if (frame != null)
            {
                str += "\n";
                str += frame.toString();
                str += "\n";
            }
            else
            {
                str += "\nNULL\n";
            }

            return (str);
        }

        public LayoutRect getFrame()
        {
            return frame;
        }

        public void setFrame(LayoutRect frame)
        {
            this.frame = frame;
        }
    }
    
    /**
     * A device with a committed oldFrame and a staged newFrame. The scale settings are final, so
     * only the frames change across layout runs.
     */
    public static class LayoutDevice extends LayoutContext
    {
        private LayoutRect                                              oldFrame;
        private LayoutRect                                              newFrame;
        private final LayoutScaleMode                                   scaleMode;
        private final double                                            emphasizeFactor;
        private final double                                            fixedScale;
        private final double                                            fixedTopSpace;

        /***********************************************************************************************************************************************************
        * Public Methods
        ***********************************************************************************************************************************************************/

        public LayoutDevice()
        {
            // A default device sits at the origin with zero size, Actual scaling, factors of 1.0
            // and no top space.
            oldFrame = new LayoutRect();
            newFrame = null;
            scaleMode = LayoutScaleMode.Actual;
            emphasizeFactor = 1.0;
            fixedScale = 1.0;
            fixedTopSpace = 0.0;
        }

        public LayoutDevice(LayoutRect oldFrame, LayoutScaleMode scaleMode, double emphasizeFactor, double fixedScale, double fixedTopSpace)
        {
            this.oldFrame = oldFrame;
            newFrame = null;
            this.scaleMode = scaleMode;
            this.emphasizeFactor = emphasizeFactor;
            this.fixedScale = fixedScale;
            this.fixedTopSpace = fixedTopSpace;
        }

        /**
         * Converts an absolute rectangle into one relative to the owner's screen origin. For
         * example, with the screen frame at (100, 50) and a rect at (130, 80, 40, 20), the staged
         * newFrame becomes (30, 30, 40, 20). The device must have been claimed by an owner whose
         * screen has a frame.
         */
        public boolean doLayout(LayoutRect rect)
        {
            if (rect == null)
            {
                return (false);
            }

            return (doLayout(rect.getX() - this.getOwner().getScreen().getFrame().getX(), rect.getY() - this.getOwner().getScreen().getFrame().getY(), rect.getWidth(), rect.getHeight()));
        }

        /**
         * Always succeeds and replaces any frame staged earlier; oldFrame is not touched until
         * confirmLayout.
         */
        public boolean doLayout(double x, double y, double width, double height)
        {
            newFrame = new LayoutRect(x, y, width, height);
            return (true);
        }

        @Override
        public String toString()
        {
            String str = "";

            str += "\nDevice:\n";

            str += super.toString();

            str += "\nOld Frame:\n";

            if (oldFrame != null)
            {
                str += "\n";
                str += oldFrame.toString();
                str += "\n";
            }
            else
            {
                str += "\nNULL\n";
            }

            str += "\nNew Frame:\n";

            if (newFrame != null)
            {
                str += "\n";
                str += newFrame.toString();
                str += "\n";
            }
            else
            {
                str += "\nNULL\n";
            }

            str += "\nEmphasize Factor:\n";
            str += emphasizeFactor;

            str += "\nFixed Scale:\n";
            str += fixedScale;

            str += "\nFixed Top Space:\n";
            str += fixedTopSpace;

            str += "\nScale Mode:\n";
            // Reading the name needs a non-null scale mode.
            str += scaleMode.name();

            str += "\n";

            return (str);
        }

        /**
         * Drops the staged frame and keeps the committed oldFrame, so a later confirmLayout
         * returns false until another doLayout runs.
         */
        public void cancelLayout()
        {
            this.newFrame = null;
        }

        /**
         * With nothing staged this returns false and leaves oldFrame unchanged. Otherwise the
         * staged object itself becomes oldFrame, with no copy, and the staged slot is cleared so a
         * second confirm fails.
         */
        public boolean confirmLayout()
        {
            if (newFrame == null)
            {
                return (false);
            }

            oldFrame = newFrame;
            newFrame = null;

            return (true);
        }

        public double getEmphasizeFactor()
        {
            return emphasizeFactor;
        }

        public double getFixedScale()
        {
            return fixedScale;
        }

        public double getFixedTopSpace()
        {
            return fixedTopSpace;
        }

        public LayoutRect getNewFrame()
        {
            return newFrame;
        }

        public LayoutRect getOldFrame()
        {
            return oldFrame;
        }

        public LayoutScaleMode getScaleMode()
        {
            return scaleMode;
        }
    }

    /***************************************************************************************************************************************************************
    * Private Objects
    ***************************************************************************************************************************************************************/

    private LayoutScreen                                                screen;
    /**
     * Holds references to the caller's devices, not copies. The position of each device here
     * equals the context it was claimed with.
     */
    private ArrayList<LayoutDevice>                                     devices = new ArrayList<>();

    /***************************************************************************************************************************************************************
    * Private Methods
    ***************************************************************************************************************************************************************/

    private boolean doLayout(LayoutDeviceArray inputs, LayoutDeviceArray outputs, boolean centerWarp)
    {
        int count = 0;
        double[] emphasizeFactor = null;
        double[] fixedScale = null;
        double[] fixedTopSpace = null;
        LayoutScaleMode[] scaleMode = null;
        double[] oldX = null;
        double[] oldY = null;
        double[] oldWidth = null;
        double[] oldHeight = null;
        int[] oldContext = null;
        double[] newX = null;
        double[] newY = null;
        double[] newWidth = null;
        double[] newHeight = null;
        int[] newContext = null;
        int result = 0;
        LayoutDevice device = null;
        int i = 0;
        int j = 0;
        Integer context = null;

        /***********************************************************************************************************************************************************
        * Count:
        ***********************************************************************************************************************************************************/
        count = inputs.getCount();

        /***********************************************************************************************************************************************************
        * Inputs:
        ***********************************************************************************************************************************************************/
        emphasizeFactor = inputs.getEmphasizeFactor();
        // These reads and the output reads below take live array references from the two device
        // arrays; none of them are copied before the native call.
        fixedScale = inputs.getFixedScale();
        fixedTopSpace = inputs.getFixedTopSpace();
        scaleMode = inputs.getScaleMode();
        oldX = inputs.getFrame().getX();
        oldY = inputs.getFrame().getY();
        oldWidth = inputs.getFrame().getWidth();
        oldHeight = inputs.getFrame().getHeight();
        // Input contexts are the list indices assigned in the constructor, so they let the native
        // side identify each device.
        oldContext = inputs.getContext();

        /***********************************************************************************************************************************************************
        * Outputs:
        ***********************************************************************************************************************************************************/
        newX = outputs.getFrame().getX();
        newY = outputs.getFrame().getY();
        newWidth = outputs.getFrame().getWidth();
        newHeight = outputs.getFrame().getHeight();
        // The output arrays start zero-filled and are passed in for the native routine to fill.
        newContext = outputs.getContext();

        /***********************************************************************************************************************************************************
        * Layout:
        ***********************************************************************************************************************************************************/
        result = doLayout(count, oldX, oldY, oldWidth, oldHeight, oldContext, newX, newY, newWidth, newHeight, newContext, emphasizeFactor, fixedScale, fixedTopSpace, scaleMode, this.screen.getFrame().getX(), this.screen.getFrame().getY(), this.screen.getFrame().getWidth(), this.screen.getFrame().getHeight(), this.screen.getContext(), centerWarp);

        /***********************************************************************************************************************************************************
        * Check Success:
        ***********************************************************************************************************************************************************/
        if (result < 0)
        {
            // A negative result is treated as failure. Any other value is used as the number of
            // output slots to apply, and values above the prepared count would overrun the arrays
            // in the loop below.
            return (false);
        }

        /***********************************************************************************************************************************************************
        * Apply the native result count of output frames to the matching devices:
        ***********************************************************************************************************************************************************/
        for (i = 0; i != result; i++)
        {
            // Output slot i is matched to a device by context rather than by position, so output
            // order need not follow input order.
            context = newContext[i];

            for (j = 0; j != devices.size(); j++)
            {
                device = devices.get(j);

                // Integer.equals compares values, so the match does not depend on boxed identity.
                // A device whose context appears in no applied slot gets no staged frame, and
                // confirmLayout will later return false for it.
                if (device.getContext().equals(context))
                {
                    // getAt builds a rect from slot i, and LayoutDevice.doLayout subtracts the
                    // screen origin from it before staging. For example, an output x of 130 with
                    // the screen at x 100 stages x 30.
                    device.doLayout(outputs.getFrame().getAt(i));
                    // Contexts are unique per owner, so the first match is the only one.
                    break;
                }
            }
        }

        return (true);
    }

    /**
     * Logs both names and then tests equality. Both arguments must be non-null because name() is
     * called on each.
     */
    private boolean compareScaleModes(LayoutScaleMode a, LayoutScaleMode b)
    {
        Log.d(TAG, "compareScaleModes: " + a.name() + " ? " + b.name());

        if (a.equals(b))
        {
            return (true);
        }

        return (false);
    }

    /***************************************************************************************************************************************************************
    * Public Methods
    ***************************************************************************************************************************************************************/

    public LayoutSupport(List<LayoutDevice> devices, LayoutScreen screen)
    {
        int i = 0;

        this.screen = screen;

        // With a null list no device is claimed and the screen is not claimed either, so its
        // context keeps whatever value it had before.
        if (devices != null)
        {
            for (i = 0; i != devices.size(); i++)
            {
                // Each device's context is its index: three devices get 0, 1 and 2. Claiming
                // replaces any earlier owner that device had.
                devices.get(i).claim(this, i);
                this.devices.add(devices.get(i));
            }

            if (screen != null)
            {
                // The screen takes the next index after the last device, 3 in the example above,
                // so its context never equals a device's.
                screen.claim(this, devices.size());
            }
        }
    }

    /**
     * Runs the full sequence and returns null on any failure, with the reason logged. A failed
     * confirm can leave some devices already promoted.
     */
    public static LayoutSupport getLayout(List<LayoutDevice> devices, LayoutScreen screen, boolean centerWarp)
    {
        LayoutSupport support = null;

        support = new LayoutSupport(devices, screen);

        if (!support.doLayout(centerWarp))
        {
            Log.e(TAG, "Failed to do layout!");
            return (null);
        }

        if (!support.confirmLayout())
        {
            Log.e(TAG, "Failed to confirm layout!");
            return (null);
        }

        return (support);
    }

    /**
     * Clears every device's staged frame and leaves all committed frames as they were.
     */
    public void cancelLayout()
    {
        int i = 0;

        if (devices == null)
        {
            return;
        }

        for (i = 0; i != devices.size(); i++)
        {
            devices.get(i).cancelLayout();
        }
    }

    /**
     * Stops at the first device that has nothing staged. Devices before it have already promoted
     * their frames, while it and later ones keep theirs staged. For example, if device 1 of 3
     * fails, device 0 is committed and device 2 still holds its newFrame.
     */
    public boolean confirmLayout()
    {
        int i = 0;

        if (devices == null)
        {
            return (false);
        }

        for (i = 0; i != devices.size(); i++)
        {
            if (!devices.get(i).confirmLayout())
            {
                Log.e(TAG, "Device " + i + " failed to confirm layout!");
                return (false);
            }
        }

        return (true);
    }

    /**
     * Copies each device's committed state into a fresh input array, runs the native layout, and
     * stages the results on the devices; nothing is committed here.
     */
    public boolean doLayout(boolean centerWarp)
    {
        int i = 0;
        LayoutDeviceArray inputs = null;
        LayoutDeviceArray outputs = null;
        LayoutDevice device = null;
        int size = 0;
        boolean result = false;

        if ((devices == null) || (screen == null))
        {
            return (false);
        }

        size = devices.size();

        inputs = new LayoutDeviceArray();
        outputs = new LayoutDeviceArray();

        // An empty device list reaches this point with size 0, so prepare returns false and the
        // layout fails with this log.
        if (!inputs.prepare(size))
        {
            Log.e(TAG, "Failed to prepare input device array!");
            return (false);
        }

        if (!outputs.prepare(size))
        {
            Log.e(TAG, "Failed to prepare output device array!");
            return (false);
        }

        for (i = 0; i != size; i++)
        {
            device = devices.get(i);

            // This check must come before setAt, which unboxes the context into an int array. A
            // device added to the list without being claimed still has a null context.
            if (device.getContext() == null)
            {
                Log.e(TAG, "Device " + i + " had null context!");
                return (false);
            }

            inputs.setAt(i, device);
        }

        // Both arrays are local to this call, so every layout run starts from fresh storage.
        result = doLayout(inputs, outputs, centerWarp);

        return (result);
    }

    @Override
    public String toString()
    {
        String str = "";
        int i = 0;
        LayoutDevice device = null;

        str += "\nSupport:\n\n";
        str += "Devices:\n";

        // Null list entries are printed as NULL rather than dereferenced.
        for (i = 0; i != devices.size(); i++)
        {
            device = devices.get(i);

            if (device != null)
            {
                str += "\n";
                str += device.toString();
                str += "\n";
            }
            else
            {
                str += "\nNULL\n";
            }
        }

        str += "\nScreen:\n";

        if (screen != null)
        {
            str += "\n";
            str += screen.toString();
            str += "\n";
        }
        else
        {
            str += "\nNULL\n";
        }

        str += "\n";

        return (str);
    }

    /***************************************************************************************************************************************************************
    * Public Properties
    ***************************************************************************************************************************************************************/

    public List<LayoutDevice> getDevices()
    {
        // Returns the live internal list. Devices added through it are not claimed, so they keep a
        // null context and make doLayout fail.
        return devices;
    }

    /**
     * Returns the same screen object whose frame every layout run reads.
     */
    public LayoutScreen getScreen()
    {
        return screen;
    }
    
    /***************************************************************************************************************************************************************
    * Native Functions
    ***************************************************************************************************************************************************************/
    
    private native int doLayout(int count,
            double[] oldX, double[] oldY, double[] oldWidth, double[] oldHeight, int[] oldContext,
            double[] newX, double[] newY, double[] newWidth, double[] newHeight, int[] newContext,
            double[] emphasizeFactor, double[] fixedScale, double[] fixedTopSpace, LayoutScaleMode[] scaleMode,
            double containerX, double containerY, double containerWidth, double containerHeight, int containerContext,
            boolean centerWarp);

}
