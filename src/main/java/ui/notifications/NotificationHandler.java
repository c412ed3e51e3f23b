/*
 * A FragmentAttacher for the second step of opening a notification. The constructor keeps the
 * tapped notification and its three context flags in final fields. attach passes them, together
 * with the notification it receives, to NotificationNavigator.showNotificationNow.
 */
package ui.notifications;

import events.FragmentAttacher;

import model.NotificationData;

/**
 * Shows a fetched notification for the one that was tapped (data), whose actionDetail pointed at it.
 */
public class NotificationHandler implements FragmentAttacher<NotificationData> {

    private final NotificationData data;
    private final boolean isInArea;
    private final boolean isFromPush;
    private final boolean isInMore;

    public NotificationHandler(NotificationData data, boolean isInArea, boolean isFromPush, boolean isInMore) {
        this.data = data;
        this.isInArea = isInArea;
        this.isFromPush = isFromPush;
        this.isInMore = isInMore;
    }

    @Override
    public void attach(NotificationData notification) {
        NotificationNavigator.showNotificationNow(data, isInArea, isFromPush, isInMore, notification);
    }
}
