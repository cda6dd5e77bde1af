/*
 * Turns the GenericKeyboard grid into a 10-by-7 on-screen keyboard. Taps on its keys, and Android
 * KeyEvents passed to onKey(KeyEvent), become USB HID keyboard codes handed to a
 * BasicKeyboardListener. The constructor fixes the list of special keys and checks that they fit
 * the grid beside the 26 letters and 10 digits. It then fills the key-code-to-HID table in
 * loadMappings, skipping each row whose version comparison against the running release is
 * negative. While the view is built, getKeyLabel names each slot and records in codes the Android
 * key codes that slot stands for. A later tap looks those codes up in the table and reports every
 * HID code found.
 */
package com.ixverix.javautilities.keyboard;

import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixverix.javautilities.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Left abstract so a subclass supplies getKeyColor, getKeyBackground and getInflationLayout.
 * Labels, grid size and both key callbacks are final here, while getKeyWeight may still be
 * overridden.
 */
public abstract class BasicKeyboard extends GenericKeyboard
{
    /* STATIC */

    private static final String TAG = "BasicKeyboard";
    /**
     * Used two ways: to build names such as "KEYCODE_F1" for keyCodeFromString, and to strip names
     * from keyCodeToString so "KEYCODE_ESCAPE" shows as "ESCAPE".
     */
    private static final String KEY_CODE_PREFIX = "KEYCODE_";
    /**
     * Its length, 26, is the number of letter slots, which take grid indices 0-25 in this order;
     * the digits follow at 26-35.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";

    /* GENERAL PROPERTIES */
    private BasicKeyboardListener listener;

    // Layout/key indexing properties
    private HashMap<Integer, ArrayList<Integer>> codes;

    // Behaviour properties
    private KeyCharacterMap keyCharacters;

    /* FIXED PROPERTIES */
    private ArrayList<Integer> specials;

    /**
     * Runs after GenericKeyboard's constructor. getKeyTotal already works here because
     * getKeysPerRow and getKeysPerColumn are final constants. The map codes starts empty and is
     * filled only when the view is built. The order of specials decides placement: element e goes
     * to grid index total - (e + 1).
     */
    public BasicKeyboard()
    {
        // Initialize properties...

        listener = null;

        // OK, now set up layout information!
        codes = new HashMap<>();
        // The virtual keyboard character map turns a label character into the sequence of key
        // events that would type it.
        keyCharacters = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

        // Set up special keys!
        specials = new ArrayList<>();

        // Shift key handling
        specials.add(KeyEvent.KEYCODE_SHIFT_LEFT);
        specials.add(KeyEvent.KEYCODE_SHIFT_RIGHT);

        // Alt key handling
        specials.add(KeyEvent.KEYCODE_ALT_LEFT);
        specials.add(KeyEvent.KEYCODE_ALT_RIGHT);

        // Ctrl key handling
        specials.add(KeyEvent.KEYCODE_CTRL_LEFT);
        specials.add(KeyEvent.KEYCODE_CTRL_RIGHT);

        // Escape, space, backspace, delete
        specials.add(KeyEvent.KEYCODE_ESCAPE);
        specials.add(KeyEvent.KEYCODE_SPACE);
        specials.add(KeyEvent.KEYCODE_DEL);
        specials.add(KeyEvent.KEYCODE_FORWARD_DEL);

        // Slashes and brackets
        specials.add(KeyEvent.KEYCODE_SLASH);
        specials.add(KeyEvent.KEYCODE_BACKSLASH);
        specials.add(KeyEvent.KEYCODE_LEFT_BRACKET);
        specials.add(KeyEvent.KEYCODE_RIGHT_BRACKET);

        // Period, comma, semicolon, quote, grave
        specials.add(KeyEvent.KEYCODE_PERIOD);
        specials.add(KeyEvent.KEYCODE_COMMA);
        specials.add(KeyEvent.KEYCODE_SEMICOLON);
        specials.add(KeyEvent.KEYCODE_APOSTROPHE);
        specials.add(KeyEvent.KEYCODE_GRAVE);

        // Function keys!
        for(int f = 0; f != 12; f++)
        {
            // f runs 0 to 11, so the names looked up are "KEYCODE_F1" through "KEYCODE_F12".
            specials.add(KeyEvent.keyCodeFromString(KEY_CODE_PREFIX + "F" + (f + 1)));
        }

        // There are 19 named specials plus 12 function keys, 31 in all. With the 26 letters and 10
        // digits that makes 67 of the 70 slots, so this passes. More than 3 further specials would
        // throw here.
        if((specials.size() + ALPHABET.length() + 10) > getKeyTotal()) throw new RuntimeException("Not enough space allocated on the keyboard key grid (" + (specials.size() + ALPHABET.length() + 10) + " > " + getKeyTotal() + ")!");

        // Must run in the constructor, since both onKey methods read mappings without a null
        // check.
        loadMappings();
    }

    /**
     * GenericKeyboard calls this once per slot while building the view. Besides returning the
     * label, it stores the slot's key codes in codes, so taps only work on slots built this way.
     * With 70 slots, indices 0-25 are letters, 26-35 digits, 69 down to 39 the 31 specials in list
     * order, and 36-38 stay blank.
     */
    @Override
    protected final String getKeyLabel(int x, int y)
    {
        // Row-major index; for example (5, 2) gives 25, the letter "z", and (6, 2) gives 26, the
        // digit "0".
        int index = getKeyIndex(x, y);

        if(index < ALPHABET.length())
        {
            // Letters come first, taken from the alphabet
            char[] chars = { ALPHABET.charAt(index) };
            // Only the codes of down events in the returned sequence are kept, in order. put
            // replaces any entry from an earlier build of the view.
            codes.put(index, getKeyCodes(keyCharacters.getEvents(chars)));
            return new String(chars);
        }
        if(index < (ALPHABET.length() + 10))
        {
            // Then the digits 0-9
            char[] chars = ("" + (index - ALPHABET.length())).toCharArray();
            // Index 26 gives "0" and index 35 gives "9"; the characters go through the same
            // getEvents path as the letters.
            codes.put(index, getKeyCodes(keyCharacters.getEvents(chars)));
            return new String(chars);
        }
        else
        {
            int total = getKeyTotal();

            // Special keys are laid out backwards from the last key of the grid
            for(int e = 0; e != specials.size(); e++)
            {
                // Counts back from the last slot: e = 0 matches 69 (SHIFT_LEFT), e = 1 matches 68
                // (SHIFT_RIGHT), and e = 30 matches 39 (F12).
                if(index == (total - (e + 1)))
                {
                    Integer code = specials.get(e);

                    ArrayList<Integer> events = new ArrayList<>();
                    String string = KeyEvent.keyCodeToString(code);

                    // A special slot stands for exactly its own key code, without going through
                    // the character map.
                    events.add(code);
                    codes.put(index, events);

                    // Names without the prefix are shown unchanged.
                    return string.startsWith(KEY_CODE_PREFIX) ? string.substring(KEY_CODE_PREFIX.length()) : string;
                }
            }

            // Gap slots (36-38 with this list) get no codes entry, so GenericKeyboard shows empty
            // text and a tap on them reports nothing.
            return null;
        }
    }

    /**
     * GenericKeyboard calls this both when a key gains focus and when it loses it, so the listener
     * sees both cases.
     */
    @Override
    protected final void onKeyFocus(int x, int y, String label)
    {
        Log.d(TAG, "onKeyFocus: \"" + label + "\" @ (" + x + "," + y + ")");

        if(listener != null) listener.onKeyFocus(getKey(x, y));
    }

    /**
     * Tap path: the slot's stored codes are read by index, and each one with a HID mapping is
     * reported in order. Codes with no mapping, such as CTRL_LEFT when the "3.0" rows were
     * skipped, are dropped without notice. The label is only logged.
     */
    @Override
    protected final void onKey(int x, int y, String label)
    {
        int index = getKeyIndex(x, y);

        Log.d(TAG, "onKey: \"" + label + "\" @ (" + x + "," + y + ")");

        // No listener, or a slot without a codes entry such as a blank one, means nothing is
        // reported.
        if(listener != null && codes.containsKey(index))
        {
            ArrayList<Integer> keyCodes = codes.get(index);

            if(keyCodes != null)
            {
                for(int s = 0; s != keyCodes.size(); s++)
                {
                    Integer key = keyCodes.get(s);

                    // A null element from getKeyCodes never matches, since every key in mappings
                    // is an int key code.
                    if(mappings.containsKey(key))
                    {
                        // true marks reports from the on-screen grid; onKey(KeyEvent) passes
                        // false.
                        listener.onKey(mappings.get(key), true);
                    }
                }
            }
        }
    }

    /**
     * Left non-final. Each row's weightSum in GenericKeyboard is the sum of these values, so a
     * larger value widens one key at its neighbours' expense.
     */
    @Override
    protected float getKeyWeight(int x, int y)
    {
        // For now, all are equally spaced!
        return 1.0f;
    }

    @Override
    protected final int getKeysPerColumn()
    {
        // 7 rows times 10 keys per row gives the 70 slots used by the constructor check and
        // getKeyLabel.
        return 7;
    }

    @Override
    protected final int getKeysPerRow()
    {
        return 10;
    }

    /**
     * Handles key events from outside the grid. Returns true only when a listener received a HID
     * code, so the caller can treat the event as consumed. A null event, an up event, no listener
     * or an unmapped key all return false.
     */
    public final boolean onKey(KeyEvent event)
    {
        if(event == null) return false;

        // Only care about key down events
        if(event.getAction() != KeyEvent.ACTION_DOWN) return false;

        if(listener != null)
        {
            int key = event.getKeyCode();

            if(mappings.containsKey(key))
            {
                listener.onKey(mappings.get(key), false);

                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the key codes of down events in their original order and drops up events; for example,
     * down A then up A gives [KEYCODE_A]. A null array gives an empty list, and a null element
     * gives a null entry.
     */
    private ArrayList<Integer> getKeyCodes(KeyEvent[] events)
    {
        ArrayList<Integer> ret = new ArrayList<>();
        if(events == null) return ret;

        for(int e = 0; e != events.length; e++)
        {
            KeyEvent ev = events[e];
            if(ev == null)
            {
                ret.add(null);
            }
            // Only care about key down events...
            else if(ev.getAction() == KeyEvent.ACTION_DOWN)
            {
                ret.add(events[e].getKeyCode());
            }
        }

        return ret;
    }

    /**
     * The row is stored only when Strings.versionCompare(Build.VERSION.RELEASE, version) is zero
     * or positive. Returns whether it was stored.
     */
    private boolean putMapping(String version, int keyCode, int hidCode)
    {
        final int compare = Strings.versionCompare(Build.VERSION.RELEASE, version);

        Log.d(TAG, KeyEvent.keyCodeToString(keyCode) + " -> 0x" + Integer.toHexString(hidCode) + " (" + Build.VERSION.RELEASE + " ? " + version + " = " + compare + ")");

        if(compare < 0)
        {
            Log.w(TAG, "NOPE!");
            return false;
        }

        // A later call for the same key code replaces the earlier HID code, so the last accepted
        // row in loadMappings wins.
        mappings.put(keyCode, hidCode);

        return true;
    }

    /**
     * Maps Android key code to HID code. It is created once by loadMappings from the constructor
     * and only read after that.
     */
    private HashMap<Integer, Integer> mappings;

    /**
     * Rows run top to bottom, and an accepted later row overrides an earlier one. For example,
     * BACKSLASH is set to 0x31 and then 0x32, and becomes 0x64 where the "4.0" row is accepted.
     * VOLUME_UP moves from 0x80 to 0xED.
     */
    private void loadMappings()
    {
        // A fresh map, so calling this again would start the table over.
        mappings = new HashMap<>();

        /* Valid for minimum:   Android version     Associated Android KeyEvent                 Applicable USB HID Keyboard code */

        // Alphabet
        putMapping("1.6",       KeyEvent.KEYCODE_A,                         0x04);
        putMapping("1.6",       KeyEvent.KEYCODE_B,                         0x05);
        putMapping("1.6",       KeyEvent.KEYCODE_C,                         0x06);
        putMapping("1.6",       KeyEvent.KEYCODE_D,                         0x07);
        putMapping("1.6",       KeyEvent.KEYCODE_E,                         0x08);
        putMapping("1.6",       KeyEvent.KEYCODE_F,                         0x09);
        putMapping("1.6",       KeyEvent.KEYCODE_G,                         0x0A);
        putMapping("1.6",       KeyEvent.KEYCODE_H,                         0x0B);
        putMapping("1.6",       KeyEvent.KEYCODE_I,                         0x0C);
        putMapping("1.6",       KeyEvent.KEYCODE_J,                         0x0D);
        putMapping("1.6",       KeyEvent.KEYCODE_K,                         0x0E);
        putMapping("1.6",       KeyEvent.KEYCODE_L,                         0x0F);
        putMapping("1.6",       KeyEvent.KEYCODE_M,                         0x10);
        putMapping("1.6",       KeyEvent.KEYCODE_N,                         0x11);
        putMapping("1.6",       KeyEvent.KEYCODE_O,                         0x12);
        putMapping("1.6",       KeyEvent.KEYCODE_P,                         0x13);
        putMapping("1.6",       KeyEvent.KEYCODE_Q,                         0x14);
        putMapping("1.6",       KeyEvent.KEYCODE_R,                         0x15);
        putMapping("1.6",       KeyEvent.KEYCODE_S,                         0x16);
        putMapping("1.6",       KeyEvent.KEYCODE_T,                         0x17);
        putMapping("1.6",       KeyEvent.KEYCODE_U,                         0x18);
        putMapping("1.6",       KeyEvent.KEYCODE_V,                         0x19);
        putMapping("1.6",       KeyEvent.KEYCODE_W,                         0x1A);
        putMapping("1.6",       KeyEvent.KEYCODE_X,                         0x1B);
        putMapping("1.6",       KeyEvent.KEYCODE_Y,                         0x1C);
        putMapping("1.6",       KeyEvent.KEYCODE_Z,                         0x1D);

        // Numbers
        putMapping("1.6",       KeyEvent.KEYCODE_1,                         0x1E);
        putMapping("1.6",       KeyEvent.KEYCODE_2,                         0x1F);
        putMapping("1.6",       KeyEvent.KEYCODE_3,                         0x20);
        putMapping("1.6",       KeyEvent.KEYCODE_4,                         0x21);
        putMapping("1.6",       KeyEvent.KEYCODE_5,                         0x22);
        putMapping("1.6",       KeyEvent.KEYCODE_6,                         0x23);
        putMapping("1.6",       KeyEvent.KEYCODE_7,                         0x24);
        putMapping("1.6",       KeyEvent.KEYCODE_8,                         0x25);
        putMapping("1.6",       KeyEvent.KEYCODE_9,                         0x26);
        putMapping("1.6",       KeyEvent.KEYCODE_0,                         0x27);

        // Enter, backspace, tab, and space
        putMapping("1.6",       KeyEvent.KEYCODE_ENTER,                     0x28);
        putMapping("1.6",       KeyEvent.KEYCODE_DEL,                       0x2A);
        putMapping("1.6",       KeyEvent.KEYCODE_TAB,                       0x2B);
        putMapping("1.6",       KeyEvent.KEYCODE_SPACE,                     0x2C);

        // Punctuation
        putMapping("1.6",       KeyEvent.KEYCODE_MINUS,                     0x2D);
        putMapping("1.6",       KeyEvent.KEYCODE_EQUALS,                    0x2E);
        putMapping("1.6",       KeyEvent.KEYCODE_LEFT_BRACKET,              0x2F);
        putMapping("1.6",       KeyEvent.KEYCODE_RIGHT_BRACKET,             0x30);
        putMapping("1.6",       KeyEvent.KEYCODE_BACKSLASH,                 0x31);
        putMapping("1.6",       KeyEvent.KEYCODE_BACKSLASH,                 0x32);
        putMapping("1.6",       KeyEvent.KEYCODE_SEMICOLON,                 0x33);
        putMapping("1.6",       KeyEvent.KEYCODE_APOSTROPHE,                0x34);
        putMapping("1.6",       KeyEvent.KEYCODE_COMMA,                     0x36);
        putMapping("1.6",       KeyEvent.KEYCODE_PERIOD,                    0x37);
        putMapping("1.6",       KeyEvent.KEYCODE_SLASH,                     0x38);

        // Arrow keys
        putMapping("1.6",       KeyEvent.KEYCODE_DPAD_RIGHT,                0x4F);
        putMapping("1.6",       KeyEvent.KEYCODE_DPAD_LEFT,                 0x50);
        putMapping("1.6",       KeyEvent.KEYCODE_DPAD_DOWN,                 0x51);
        putMapping("1.6",       KeyEvent.KEYCODE_DPAD_UP,                   0x52);

        // Power and volume
        putMapping("1.6",       KeyEvent.KEYCODE_POWER,                     0x66);
        putMapping("1.6",       KeyEvent.KEYCODE_VOLUME_UP,                 0x80);
        putMapping("1.6",       KeyEvent.KEYCODE_VOLUME_DOWN,               0x81);

        // Modifiers
        putMapping("1.6",       KeyEvent.KEYCODE_SHIFT_LEFT,                0xE1);
        putMapping("1.6",       KeyEvent.KEYCODE_ALT_LEFT,                  0xE2);
        putMapping("1.6",       KeyEvent.KEYCODE_SHIFT_RIGHT,               0xE5);
        putMapping("1.6",       KeyEvent.KEYCODE_ALT_RIGHT,                 0xE6);

        // Media volume, explorer and back (later entries replace earlier ones for the same key)
        putMapping("1.6",       KeyEvent.KEYCODE_VOLUME_UP,                 0xED);
        putMapping("1.6",       KeyEvent.KEYCODE_VOLUME_DOWN,               0xEE);
        putMapping("1.6",       KeyEvent.KEYCODE_EXPLORER,                  0xF0);
        putMapping("1.6",       KeyEvent.KEYCODE_BACK,                      0xF1);

        // Keyboard mappings here below require at least 3.0!

        // Escape, grave, caps lock
        putMapping("3.0",       KeyEvent.KEYCODE_ESCAPE,                    0x29);
        putMapping("3.0",       KeyEvent.KEYCODE_GRAVE,                     0x35);
        putMapping("3.0",       KeyEvent.KEYCODE_CAPS_LOCK,                 0x39);

        // Function keys
        putMapping("3.0",       KeyEvent.KEYCODE_F1,                        0x3A);
        putMapping("3.0",       KeyEvent.KEYCODE_F2,                        0x3B);
        putMapping("3.0",       KeyEvent.KEYCODE_F3,                        0x3C);
        putMapping("3.0",       KeyEvent.KEYCODE_F4,                        0x3D);
        putMapping("3.0",       KeyEvent.KEYCODE_F5,                        0x3E);
        putMapping("3.0",       KeyEvent.KEYCODE_F6,                        0x3F);
        putMapping("3.0",       KeyEvent.KEYCODE_F7,                        0x40);
        putMapping("3.0",       KeyEvent.KEYCODE_F8,                        0x41);
        putMapping("3.0",       KeyEvent.KEYCODE_F9,                        0x42);
        putMapping("3.0",       KeyEvent.KEYCODE_F10,                       0x43);
        putMapping("3.0",       KeyEvent.KEYCODE_F11,                       0x44);
        putMapping("3.0",       KeyEvent.KEYCODE_F12,                       0x45);

        // System and navigation keys
        putMapping("3.0",       KeyEvent.KEYCODE_SYSRQ,                     0x46);
        putMapping("3.0",       KeyEvent.KEYCODE_SCROLL_LOCK,               0x47);
        putMapping("3.0",       KeyEvent.KEYCODE_BREAK,                     0x48);
        putMapping("3.0",       KeyEvent.KEYCODE_INSERT,                    0x49);
        putMapping("3.0",       KeyEvent.KEYCODE_MOVE_HOME,                 0x4A);
        putMapping("3.0",       KeyEvent.KEYCODE_PAGE_UP,                   0x4B);
        putMapping("3.0",       KeyEvent.KEYCODE_FORWARD_DEL,               0x4C);
        putMapping("3.0",       KeyEvent.KEYCODE_MOVE_END,                  0x4D);
        putMapping("3.0",       KeyEvent.KEYCODE_PAGE_DOWN,                 0x4E);

        // Numpad keys
        putMapping("3.0",       KeyEvent.KEYCODE_NUM_LOCK,                  0x53);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_DIVIDE,             0x54);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_MULTIPLY,           0x55);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_SUBTRACT,           0x56);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_ADD,                0x57);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_ENTER,              0x58);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_1,                  0x59);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_2,                  0x5A);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_3,                  0x5B);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_4,                  0x5C);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_5,                  0x5D);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_6,                  0x5E);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_7,                  0x5F);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_8,                  0x60);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_9,                  0x61);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_0,                  0x62);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_DOT,                0x63);

        // Menu, numpad equals, stop, mute
        putMapping("3.0",       KeyEvent.KEYCODE_MENU,                      0x65);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_EQUALS,             0x67);
        putMapping("3.0",       KeyEvent.KEYCODE_MEDIA_STOP,                0x78);
        putMapping("3.0",       KeyEvent.KEYCODE_VOLUME_MUTE,               0x7F);

        // Numpad comma and parentheses
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_COMMA,              0x85);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN,         0xB6);
        putMapping("3.0",       KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN,        0xB7);

        // Ctrl and meta modifiers
        putMapping("3.0",       KeyEvent.KEYCODE_CTRL_LEFT,                 0xE0);
        putMapping("3.0",       KeyEvent.KEYCODE_META_LEFT,                 0xE3);
        putMapping("3.0",       KeyEvent.KEYCODE_CTRL_RIGHT,                0xE4);
        putMapping("3.0",       KeyEvent.KEYCODE_META_RIGHT,                0xE7);

        // Media keys
        putMapping("3.0",       KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,          0xE8);
        putMapping("3.0",       KeyEvent.KEYCODE_MEDIA_STOP,                0xE9);
        putMapping("3.0",       KeyEvent.KEYCODE_MEDIA_PREVIOUS,            0xEA);
        putMapping("3.0",       KeyEvent.KEYCODE_MEDIA_NEXT,                0xEB);
        putMapping("3.0",       KeyEvent.KEYCODE_MEDIA_EJECT,               0xEC);
        // These override earlier rows when accepted: VOLUME_MUTE moves from 0x7F to 0xEF,
        // MEDIA_STOP ends at 0xF3 after 0x78 and 0xE9, and PAGE_UP and PAGE_DOWN move from 0x4B
        // and 0x4E to 0xF5 and 0xF6.
        putMapping("3.0",       KeyEvent.KEYCODE_VOLUME_MUTE,               0xEF);
        putMapping("3.0",       KeyEvent.KEYCODE_FORWARD,                   0xF2);
        putMapping("3.0",       KeyEvent.KEYCODE_MEDIA_STOP,                0xF3);
        putMapping("3.0",       KeyEvent.KEYCODE_PAGE_UP,                   0xF5);
        putMapping("3.0",       KeyEvent.KEYCODE_PAGE_DOWN,                 0xF6);

        // If these rows are rejected, BACKSLASH keeps 0x32 and POWER keeps 0x66.
        putMapping("4.0",       KeyEvent.KEYCODE_BACKSLASH,                 0x64);
        putMapping("4.0",       KeyEvent.KEYCODE_POWER,                     0xF9);
        putMapping("4.0.3",     KeyEvent.KEYCODE_CALCULATOR,                0xFB);

        // Dumps the final table; HashMap iteration follows no key order.
        Log.i(TAG, "Key Code Mappings:");
        if(!mappings.isEmpty())
        {
            for (Map.Entry<Integer, Integer> entry : mappings.entrySet())
            {
                Log.i(TAG, KeyEvent.keyCodeToString(entry.getKey()) + " -> 0x" + Integer.toHexString(entry.getValue()));
            }
        }
        else
        {
            // Reached only when every putMapping call was rejected.
            Log.e(TAG, "EMPTY!");
        }
    }

    public final BasicKeyboardListener getListener()
    {
        return listener;
    }

    /**
     * May be set to null at any time; every callback checks for null before use and then reports
     * nothing.
     */
    public final void setListener(BasicKeyboardListener listener)
    {
        this.listener = listener;
    }
}
