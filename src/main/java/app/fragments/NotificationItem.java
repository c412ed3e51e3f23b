/*
 * A mutable holder that NotificationsPage rows and NotificationDetailFragment read; callers fill
 * in the fields and attach behaviour as Runnables.
 */
package app.fragments;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification as the list and the detail page show it.
 */
public class NotificationItem {
    public String title;
    public String summary;
    public String body;
    public String date;
    public String iconUrl;
    public String imageUrl;
    public String videoUrl;
    /**
     * Final and created empty, so callers add to it instead of assigning it.
     */
    public final List<String> album = new ArrayList<>();
    /** What the detail page's button does; null for none. */
    public Runnable action;
    /** What a tap on the list row does. */
    public Runnable onClick;
}
