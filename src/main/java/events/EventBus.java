/*
 * Keeps every subscription in one static copy-on-write list. subscribe appends, unsubscribe
 * removes by owner identity, and posting walks a snapshot, calling each listener of the matching
 * type in subscription order.
 */
package events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted event, on the posting thread, to every listener subscribed to its type.
 * Page scripts post from a WebView thread, so the list may be read and changed from several threads.
 */
public final class EventBus {

    private static final class Subscription {
        final EventType type;
        final Object owner;
        final FragmentAttacher<Object> listener;

        Subscription(EventType type, Object owner, FragmentAttacher<Object> listener) {
            this.type = type;
            this.owner = owner;
            this.listener = listener;
        }
    }

    private static final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    public static void subscribe(EventType type, Object owner, FragmentAttacher<Object> listener) {
        // Nothing stops the same listener being added twice, and it is then called twice per post.
        subscriptions.add(new Subscription(type, owner, listener));
    }

    /**
     * Drops every subscription of the owner, whatever its type.
     */
    public static void unsubscribe(Object owner) {
        subscriptions.removeIf(s -> s.owner == owner);
    }

    public static void post(EventType type) {
        postWithData(type, null);
    }

    public static void postWithData(EventType type, Object data) {
        // The iterator is a snapshot, so subscribing or unsubscribing during delivery does not
        // change the current round.
        for (Subscription s : subscriptions) {
            if (s.type == type) {
                s.listener.attach(data);
            }
        }
    }
}
