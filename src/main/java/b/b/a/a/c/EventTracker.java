/*
 * Forwards an event and its parameters, turned from a map into a JSON object, to the analytics
 * SDK's shared instance.
 */
package b.b.a.a.c;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;

import java.util.Map;

/**
 * Sends the SDK's events to the analytics SDK.
 */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void track(String event, Map<String, Object> params) {
        SensorsDataAPI.sharedInstance().track(event, new JSONObject(params));
    }
}
