/*
 * Holds one recipient: a name, an address, an index, a selection flag and a position. The
 * single-string constructor parses a JSON object and reads all four fields as strings. toString
 * writes the same keys with string values, so its output can be parsed back by that constructor.
 * Position is not serialized and restarts at -1. getReceivers unpacks an outer object whose keys
 * are "0", "1" and so on, each holding one such string.
 */
package com.ixverix.dittosenderlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver Class
 */
public class DittoReceiver {
    private static final String NAME_KEY = "name";
    private static final String ADDRESS_KEY = "addr";
    private static final String INDEX_KEY = "idx";
    private static final String SELECTION_KEY = "sel";

    private final String name;
    private final String address;
    private final int index;

    private boolean selection;
    private int position;

    /**
     * Construct recipient from stringified JSON data
     */
    public DittoReceiver(String data) throws JSONException {
        JSONObject json = new JSONObject(data);

        String name = json.getString(NAME_KEY);
        String address = json.getString(ADDRESS_KEY);
        // idx is read as text and then parsed, so a non-numeric value such as "a" throws
        // NumberFormatException rather than JSONException.
        int index = Integer.parseInt(json.getString(INDEX_KEY));
        // Only a case-insensitive "true" gives true; values such as "yes" or "1" give false
        // without an error.
        boolean selection = Boolean.parseBoolean(json.getString(SELECTION_KEY));

        this.name = name;
        this.address = address;
        this.index = index;
        this.selection = selection;
        // Position stays at -1 until setPosition assigns one.
        this.position = -1;
    }

    /**
     * Construct default recipient from parameters
     */
    public DittoReceiver(String name, String address, int index) {
        /* Notably, all recipients are selected by default */
        this(name, address, index, true);
    }

    /**
     * Construct recipient from parameters
     */
    public DittoReceiver(String name, String address, int index, boolean selection) {
        this.name = name;
        this.address = address;
        this.index = index;
        this.selection = selection;
        this.position = -1;
    }

    /**
     * Returns a list of recipients represented in the specified string data
     *
     * @param data   The concatenated data
     * @param length The amount of data elements expected
     * @return The recipients described in the specified string data
     */
    public static List<DittoReceiver> getReceivers(String data, int length) throws JSONException {
        List<DittoReceiver> receivers = new ArrayList<>();

        JSONObject json = new JSONObject(data);
        // Missing keys are skipped, so with length 3 and keys "0" and "2" the list holds two
        // receivers; keys at or above length are ignored.
        for (int i = 0; i < length; i += 1) {
            String key = String.valueOf(i);
            if (json.has(key)) {
                // Each value must itself be a JSON object in string form, like the output of
                // toString.
                receivers.add(new DittoReceiver(json.getString(key)));
            }
        }

        return receivers;
    }

    /**{@inheritDoc}*/
    @Override
    public String toString() {
        Map<String, String> map = new HashMap<>();
        map.put(NAME_KEY, this.name);
        map.put(ADDRESS_KEY, this.address);
        map.put(INDEX_KEY, String.valueOf(this.index));
        map.put(SELECTION_KEY, String.valueOf(this.selection));

        // Every value is a string, e.g. idx "3" and sel "true", which matches what the string
        // constructor reads back.
        JSONObject json = (JSONObject) JSONObject.wrap(map);
        return json.toString();
    }

    public String getAddress() {
        return address;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public boolean getSelection() {
        return selection;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
    }
}
