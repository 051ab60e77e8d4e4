package com.test;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * The JSON object in text, or null when text is not one.
     */
    public static JSONObject getJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
