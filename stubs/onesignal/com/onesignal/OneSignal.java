/*
 * Stand-in for the OneSignal push SDK, which no package registry here serves. It keeps the device's
 * push id, the push and location flags and the tags in memory; it sends and receives no push.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneSignal {

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    /** The device's push id: given at the first start, then kept. */
    public static String userId;
    public static boolean pushDisabled;
    public static boolean locationShared;
    public static boolean locationPrompted;
    public static final JSONObject tags = new JSONObject();
    private static final List<OSSubscriptionObserver> observers = new CopyOnWriteArrayList<>();

    private OneSignal() {
    }

    /**
     * Starts push for the app: the device gets its push id, and the observers are told of it.
     */
    public static void init(Context context, String appId) {
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(null, userId);
            for (OSSubscriptionObserver observer : observers) {
                observer.onOSSubscriptionChanged(changes);
            }
        }
    }

    /**
     * An observer added once the device has its id is told of it at once.
     */
    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.add(observer);
        if (userId != null) {
            observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(null, userId));
        }
    }

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
    }

    public static void setLocationShared(boolean shared) {
        locationShared = shared;
    }

    /**
     * Only sets a flag here, whereas the OneSignal SDK asks the user for location permission.
     */
    public static void promptLocation() {
        locationPrompted = true;
    }

    public static void sendTag(String key, String value) {
        try {
            tags.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }

    /**
     * Calls the handler at once with the live tags object, whereas the OneSignal SDK fetches the
     * tags from its server and answers later.
     */
    public static void getTags(GetTagsHandler handler) {
        handler.tagsAvailable(tags);
    }
}
