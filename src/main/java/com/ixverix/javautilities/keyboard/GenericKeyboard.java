/*
 * A Fragment that fills its inflated root view with a grid of Key views. Clicks and focus changes
 * on the keys go to abstract callbacks together with each key's column and row. A subclass
 * supplies the grid size and each key's label, weight, colour and background, plus the layout to
 * inflate. The keys list exists from onCreate (start) to onDestroy (stop); onViewCreated fills it
 * in row-major order so getKeyIndex addresses it, and onDestroyView empties it. Focus navigation
 * links each key to its neighbours and sends focus that leaves the grid to the root view.
 */
package com.ixverix.javautilities.keyboard;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

// Fragment that builds a grid of focusable, clickable keys programmatically
public abstract class GenericKeyboard extends Fragment implements View.OnClickListener, View.OnFocusChangeListener
{
    private static final String TAG = "GenericKeyboard";

    /**
     * A text view that also remembers its grid position, so onClick and onFocusChange can report
     * it without searching keys. Every constructor starts it at (0, 0) until setPosition is
     * called.
     */
    public class Key extends AppCompatTextView
    {
        /* INTERNAL PROPERTIES */
        private int positionX;
        private int positionY;

        public Key(Context context)
        {
            super(context);
            initialize();
        }

        public Key(Context context, AttributeSet set)
        {
            super(context, set);
            initialize();
        }

        public Key(Context context, AttributeSet set, int defStyleAttr)
        {
            super(context, set, defStyleAttr);
            initialize();
        }

        private void initialize()
        {
            positionX = 0;
            positionY = 0;
        }

        public int getPositionX()
        {
            return positionX;
        }

        public int getPositionY()
        {
            return positionY;
        }

        public void setPosition(int x, int y)
        {
            positionX = x;
            positionY = y;
        }
    }

    /* INSTANCE PROPERTIES */
    private ArrayList<Key> keys;

    /**
     * The fragment's root view, used as the focus target past the grid edges; null before
     * onViewCreated and after the view is destroyed or stop.
     */
    private ViewGroup group;

    /**
     * Both stay null until onCreate calls start and onViewCreated sets group.
     */
    public GenericKeyboard()
    {
        keys = null;
        group = null;
    }

    // Callback when key is focused/unfocused
    protected abstract void onKeyFocus(int x, int y, String label);

    //Callback when key is actually activated
    protected abstract void onKey(int x, int y, String label);

    /**
     * Colour resource id, resolved once per view build and applied to every key's text.
     */
    protected abstract int getKeyColor();

    /**
     * Horizontal weight of the key at (x, y). With nine keys of weight 1 and one of weight 2, the
     * row's weightSum is 11 and that key takes 2/11 of the width.
     */
    protected abstract float getKeyWeight(int x, int y);

    /**
     * Called once per key in row-major order while the view is built; null shows as empty text.
     */
    protected abstract String getKeyLabel(int x, int y);

    /**
     * Drawable resource id; each key gets a drawable of its own resolved from it, as a drawable
     * holds the state of one view.
     */
    protected abstract int getKeyBackground();

    /**
     * The root of this layout is cast to ViewGroup in onViewCreated, so it must be one.
     */
    protected abstract int getInflationLayout();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment's view is attached to the container by the
        // fragment system.
        return inflater.inflate(getInflationLayout(), container, false);
    }

    /*
    *
    * Positions are referenced against the origin
    * (0,0)
    */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Build a keyboard programmatically
        int x;
        int y;

        Context context = view.getContext();
        int keyColor = ContextCompat.getColor(context, getKeyColor());
        int total = getKeyTotal();

        float totalWeight;

        LinearLayout.LayoutParams params;

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        for(y = 0; y != getKeysPerColumn(); y++)
        {
            LinearLayout row = new LinearLayout(context);

            // Every row has weight 1 and the grid's weightSum is the row count, so with 7 rows
            // each takes 1/7 of the height.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f /* Equal weight for each row! */);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            row.setOrientation(LinearLayout.HORIZONTAL);
            totalWeight = 0;
            for (x = 0; x != getKeysPerRow(); x++)
            {
                Key key = new Key(context);
                LinearLayout.LayoutParams keyParams;

                // Zero width plus a weight lets the row share out its width by weight.
                keyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f /* Will get overridden but just to be sane... */);
                keyParams.gravity = Gravity.CENTER_VERTICAL;
                keyParams.weight = getKeyWeight(x, y);

                totalWeight += keyParams.weight;

                String text = getKeyLabel(x, y);
                if(text == null)
                {
                    key.setText("");
                }
                else
                {
                    key.setText(text);
                }

                Log.d(TAG, "(" + x + "," + y + ") -> \"" + key.getText().toString() + "\"");

                // Generated ids are needed because the focus links below refer to views by id.
                key.setId(View.generateViewId());
                key.setClickable(true);
                key.setFocusable(true);
                key.setOnFocusChangeListener(this);
                key.setOnClickListener(this);
                key.setPosition(x, y);
                key.setBackground(ContextCompat.getDrawable(context, getKeyBackground()));
                key.setTextColor(keyColor);
                key.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                row.addView(key, keyParams);

                // Keys are appended in the order getKeyIndex counts, which the focus loop and
                // getKey depend on. This needs keys to be non-null and empty on entry, which holds
                // after onCreate or onDestroyView.
                keys.add(key);
            }


            row.setWeightSum(totalWeight);

            grid.addView(row, params);
        }
        grid.setWeightSum(getKeysPerColumn());

        // Stored so edge keys can send focus to the root and getGroup can return it.
        group = ((ViewGroup)view);
        group.setId(View.generateViewId());
        group.addView(grid, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Link focus navigation to neighbouring keys, falling back to the container at the edges
        for(y = 0; y != getKeysPerColumn(); y++)
        {
            for (x = 0; x != getKeysPerRow(); x++)
            {
                int index = getKeyIndex(x, y);
                Key keyInQuestion = keys.get(index), keyAdjacent;

                if(x > 0)
                {
                    keyAdjacent = keys.get(getKeyIndex(x - 1, y));
                    keyInQuestion.setNextFocusLeftId(keyAdjacent.getId());
                }
                else
                {
                    keyInQuestion.setNextFocusLeftId(group.getId());
                }

                if(y > 0)
                {
                    keyAdjacent = keys.get(getKeyIndex(x, y - 1));
                    keyInQuestion.setNextFocusUpId(keyAdjacent.getId());
                }
                else
                {
                    keyInQuestion.setNextFocusUpId(group.getId());
                }

                if(x < (getKeysPerRow() - 1))
                {
                    keyAdjacent = keys.get(getKeyIndex(x + 1, y));
                    keyInQuestion.setNextFocusRightId(keyAdjacent.getId());
                }
                else
                {
                    keyInQuestion.setNextFocusRightId(group.getId());
                }

                if(y < (getKeysPerColumn() - 1))
                {
                    keyAdjacent = keys.get(getKeyIndex(x, y + 1));
                    keyInQuestion.setNextFocusDownId(keyAdjacent.getId());
                }
                else
                {
                    keyInQuestion.setNextFocusDownId(group.getId());
                }

                // The forward chain follows row-major order, so the last key of a row moves
                // forward to the first key of the next row. The last key, index total - 1, moves
                // to the root view.
                if(index < (total - 1))
                {
                    keyAdjacent = keys.get(index + 1);
                    keyInQuestion.setNextFocusForwardId(keyAdjacent.getId());
                }
                else
                {
                    keyInQuestion.setNextFocusForwardId(group.getId());
                }
            }
        }

        view.requestLayout();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Creates the empty keys list before any view exists. These lifecycle methods are final so
        // a subclass cannot skip it.
        start();
    }

    @Override
    public final void onDestroyView()
    {
        // The keys go with the view, so a view built again from the back stack starts afresh.
        keys.clear();
        // The keys list itself is kept for the next view; only stop discards it.
        group = null;

        super.onDestroyView();
    }

    @Override
    public final void onDestroy()
    {
        // After stop, keys is null, so getKey returns null and getKeyCount returns 0.
        stop();

        super.onDestroy();
    }

    @Override
    public final void onClick(View v)
    {
        if(v instanceof Key)
        {
            Key keyInQuestion = ((Key)v);

            // Passes on the key's stored position and its current text.
            onKey(keyInQuestion.getPositionX(), keyInQuestion.getPositionY(), keyInQuestion.getText().toString());
        }
        else
        {
            Log.w(TAG, "Invalid click...");
        }
    }

    /**
     * hasFocus is not passed on, so onKeyFocus fires both when a key gains and when it loses
     * focus.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        if(view instanceof Key)
        {
            Key keyInQuestion = ((Key)view);

            onKeyFocus(keyInQuestion.getPositionX(), keyInQuestion.getPositionY(), keyInQuestion.getText().toString());
        }
        else
        {
            Log.w(TAG, "Invalid focus change...");
        }
    }

    protected abstract int getKeysPerRow();
    protected abstract int getKeysPerColumn();

    /**
     * Coordinates outside the grid give null rather than wrapping; on a 10-wide grid, (10, 0) is
     * null, not the key at index 10, which is (0, 1).
     */
    public final Key getKey(int x, int y)
    {
        if(keys == null) return null;
        if(x < 0 || x >= getKeysPerRow() || y < 0 || y >= getKeysPerColumn()) return null;
        return keys.get(getKeyIndex(x, y));
    }

    /**
     * No bounds check; on a 10-wide grid, (3, 2) gives 23.
     */
    protected final int getKeyIndex(int x, int y)
    {
        return (y * getKeysPerRow()) + x;
    }

    /**
     * Checked against the keys actually built, so before onViewCreated this returns null.
     */
    public final Key getKey(int index)
    {
        if(keys == null) return null;
        if(index < 0 || index >= keys.size()) return null;
        return keys.get(index);
    }

    /**
     * Counts built keys: it equals getKeyTotal after onViewCreated and is 0 before that or after
     * onDestroyView.
     */
    public final int getKeyCount()
    {
        if(keys == null) return 0;
        return keys.size();
    }

    /**
     * Taken from the grid dimensions alone, so it works before any view exists, even in a subclass
     * constructor.
     */
    public final int getKeyTotal()
    {
        return getKeysPerColumn() * getKeysPerRow();
    }

    /**
     * If the list already exists it is kept and false is returned; group is reset either way.
     */
    private boolean start()
    {
        group = null;
        if(keys != null) return false;

        keys = new ArrayList<>();

        return true;
    }

    /**
     * Returns false when already stopped; otherwise empties and drops the list.
     */
    private boolean stop()
    {
        group = null;
        if(keys == null) return false;

        keys.clear();
        keys = null;

        return true;
    }

    /**
     * The root view that holds the grid, or null when no view exists.
     */
    public final ViewGroup getGroup()
    {
        return group;
    }
}
