package com.meldelix.payments;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends billing answers to a Unity game object as JSON: a success is the results as one object,
 * an error is {"error": message or code}.
 */
public class UnityHelper {

    public static void UnitySendSuccessMessage(String gameObject, String method, HashMap<String, Object> results) {
        // put keeps each value as it is (a JSONArray stays nested; an enum is written by name),
        // which JSONObject's Map constructor would not.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : results.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            UnitySendErrorMessage(gameObject, method, e);
            return;
        }
        UnityPlayer.UnitySendMessage(gameObject, method, json.toString());
    }

    public static void UnitySendErrorMessage(String gameObject, String method, Exception e) {
        sendError(gameObject, method, String.valueOf(e.getMessage()));
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code) {
        sendError(gameObject, method, code);
    }

    private static void sendError(String gameObject, String method, Object error) {
        HashMap<String, Object> reply = new HashMap<String, Object>();
        reply.put("error", error);
        UnityPlayer.UnitySendMessage(gameObject, method, new JSONObject(reply).toString());
    }
}
