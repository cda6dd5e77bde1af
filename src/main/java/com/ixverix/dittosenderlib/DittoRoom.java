package com.ixverix.dittosenderlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room class
 */
public class DittoRoom {
    private static final String CODE_KEY = "code";
    private static final String INDEX_KEY = "idx";

    private final String code;

    private int index;
    private int position;

    /**
     * Construct room form stringified JSON data
     */
    public DittoRoom(String data) throws JSONException {
        JSONObject json = new JSONObject(data);

        String code = json.getString(CODE_KEY);
        int index = Integer.parseInt(json.getString(INDEX_KEY));

        this.code = code;
        this.index = index;
        this.position = -1;
    }

    /**
     * Construct room from parameters
     */
    public DittoRoom(String code, int index) {
        this.code = code;
        this.index = index;
        this.position = -1;
    }

    /**
     * Returns a list of rooms represented in the specified string data
     *
     * @param data   The concatenated data
     * @param length The amount of data elements expected
     * @return The rooms described in the specified string data
     */
    public static List<DittoRoom> getRooms(String data, int length) throws JSONException {
        List<DittoRoom> receivers = new ArrayList<>();

        JSONObject json = new JSONObject(data);
        for (int i = 0; i < length; i += 1) {
            String key = String.valueOf(i);
            if (json.has(key)) {
                receivers.add(new DittoRoom(json.getString(key)));
            }
        }

        return receivers;
    }

    /**{@inheritDoc}*/
    @Override
    public String toString() {
        // The index is written as text so the string constructor can parse it back; the position
        // is not saved.
        Map<String, String> map = new HashMap<>();
        map.put(CODE_KEY, this.code);
        map.put(INDEX_KEY, String.valueOf(this.index));

        JSONObject json = (JSONObject) JSONObject.wrap(map);
        return json.toString();
    }

    public String getCode() {
        return code;
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return position;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
