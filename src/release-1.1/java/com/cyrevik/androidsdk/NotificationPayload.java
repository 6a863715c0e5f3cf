/*
 * Holds one trigger action: its required "type" string and its optional "data" object turned into
 * a Bundle. BeaconService reads that Bundle for the notification text, the target URL and the
 * broadcast extras.
 */
package com.cyrevik.androidsdk;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {

    String type;
    Bundle data;

    public static NotificationPayload fromJson(JSONObject json) throws JSONException {
        NotificationPayload result = new NotificationPayload();
        result.type = json.getString("type");
        result.data = toBundle(json.optJSONObject("data"));

        return result;
    }

    /**
     * A missing object gives an empty Bundle. Only String, Integer, Double, Float and Boolean
     * values are copied, so {"text":"Hi","n":3,"x":[1]} keeps text and n and skips the array, any
     * nested objects, longs and JSON nulls.
     */
    private static Bundle toBundle(JSONObject json) {
        if (json == null) return new Bundle();
        Bundle bundle = new Bundle(json.length());
        Iterator iter = json.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object value = null;
            try {
                value = json.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            }
        }
        return bundle;
    }

}
