package com.selrorio.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Decides whether a waterfall line's targeting (the server side) fits a bid's keywords: the server
 * side must name at least one key, and each of its pairs must stand, equal, in the keywords.
 */
public class ParametersMatcher {

    private static final String TAG = "ParametersMatcher";

    public static boolean doParametersMatch(String serverJson, HashMap<String, String> keywords) {
        if (serverJson == null || serverJson.isEmpty()) {
            return false;
        }
        HashMap<String, String> serverParams = new HashMap<>();
        try {
            JSONObject json = new JSONObject(serverJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                serverParams.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, "Server parameters are not a JSON object: " + e.getMessage());
            return false;
        }
        return doParametersMatch(serverParams, keywords);
    }

    public static boolean doParametersMatch(HashMap<String, String> serverParams, HashMap<String, String> keywords) {
        if (serverParams == null || serverParams.isEmpty() || keywords == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : serverParams.entrySet()) {
            String value = keywords.get(entry.getKey());
            if (value == null || !value.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}
