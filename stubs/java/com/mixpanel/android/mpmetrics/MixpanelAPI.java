// Stand-in for the analytics service's client library, com.mixpanel.android.mpmetrics.MixpanelAPI,
// and its people profile, MixpanelAPI.People. It records what it is told in memory and sends
// nothing: each tracked event with the super properties merged into its properties, and the
// profile's id and properties.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    public final String token;
    /** The tracked events, oldest first, each {"event": name, "properties": {...}}. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final JSONObject superProperties = new JSONObject();
    private final People people = new People();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    /** One client per token, as the library keeps them. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            instances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName, JSONObject properties) {
        try {
            JSONObject merged = new JSONObject();
            synchronized (superProperties) {
                copy(superProperties, merged);
            }
            if (properties != null) {
                copy(properties, merged);
            }
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("properties", merged);
            events.add(event);
        } catch (JSONException e) {
            // a name or value that JSON can't hold is not recorded
        }
    }

    /** The properties are added to every event tracked from now on. */
    public void registerSuperProperties(JSONObject properties) {
        try {
            synchronized (superProperties) {
                copy(properties, superProperties);
            }
        } catch (JSONException e) {
            // a value that JSON can't hold is not registered
        }
    }

    public People getPeople() {
        return people;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    /** The people profile: one user's id and properties. */
    public static class People {
        public volatile String distinctId;
        public final JSONObject properties = new JSONObject();

        public void identify(String distinctId) {
            this.distinctId = distinctId;
        }

        public void set(String property, Object value) {
            try {
                synchronized (properties) {
                    properties.put(property, value);
                }
            } catch (JSONException e) {
                // a value that JSON can't hold is not set
            }
        }
    }
}
