/*
 * Names the events posted through EventBus. Listeners match types by identity, and each event's
 * data depends on the event, such as a String key for MOREPAGE or a String array for SEND_TAB.
 */
package events;

/**
 * The events that pages, fragments and the session post on the EventBus.
 */
public enum EventType {
    BACK,
    CLEAR_CACHE,
    CLOSE_POPUP,
    GOOGLE_LOGIN,
    GOOGLE_PAY,
    HIDE_PROGRESS,
    LOGIN,
    LOGOUT,
    LOYALTY,
    MOREPAGE,
    NATIVEURL,
    NAVIGATE,
    OPEN_BROWSER,
    OPEN_POPUP,
    PIC_PAY,
    REFRESH_NOTIFICATION_COUNT,
    REFRESH_PAGE,
    REFRESH_PAGE_MISSING_DATA,
    REFRESH_PURCHASES,
    RELOAD_WEBVIEW,
    SEND_TAB,
    SHARE,
    SHOW_PROGRESS,
    WRITE_CLIPBOARD,
    YOUTUBE
}
