package com.meldelix.messaging.notifications;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A push's data. The fields are read from the keys "title", "text", "mediaURL" (big picture),
 * "mediaIconURL" (large icon) and "zdkRichPnFlag"; every other key is kept for toJsonString.
 */
public class NotificationData {
    public final String title;
    public final String text;
    public final String mediaURL;
    public final String mediaIconURL;
    private final JSONObject data;

    public NotificationData(Map<String, String> pushData) throws JSONException {
        this(new JSONObject(pushData));
    }

    /**
     * toJsonString gives the push's data unchanged, so the stored form (fromPushData false) and
     * the push's own JSON object (true) are read alike.
     */
    public NotificationData(String json, boolean fromPushData) throws JSONException {
        this(new JSONObject(json));
    }

    private NotificationData(JSONObject data) {
        this.data = data;
        title = data.optString("title");
        text = data.optString("text");
        mediaURL = data.optString("mediaURL");
        mediaIconURL = data.optString("mediaIconURL");
    }

    /** The ZDK rich PN flag; 0 where absent or not a number. */
    public int getZdkRichPnFlag() {
        return data.optInt("zdkRichPnFlag");
    }

    public String toJsonString() {
        return data.toString();
    }
}
