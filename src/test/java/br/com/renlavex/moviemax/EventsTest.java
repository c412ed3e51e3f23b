/*
 * Checks the static EventBus in three ways: listeners are kept per event type and owner,
 * unsubscribe removes everything an owner registered, and posting stays exact while other threads
 * subscribe and unsubscribe. The bus is static and shared by every test, so each test unsubscribes
 * its owners before its assertion.
 */
package br.com.renlavex.moviemax;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import app.fragments.CallbackWrapper;
import events.EventBus;
import events.EventType;

public class EventsTest {

    @Test
    public void callbackWrapperRunsItsTargetOnEachEvent() {
        // An array, so the lambda can change the count.
        int[] runs = {0};
        Object owner = new Object();
        EventBus.subscribe(EventType.REFRESH_NOTIFICATION_COUNT, owner, new CallbackWrapper(() -> runs[0]++));
        // Counted are the plain post and the postWithData on REFRESH_NOTIFICATION_COUNT. Not
        // counted are SHOW_PROGRESS and the post after unsubscribe, hence 2.
        EventBus.post(EventType.REFRESH_NOTIFICATION_COUNT);
        EventBus.postWithData(EventType.REFRESH_NOTIFICATION_COUNT, "3");
        EventBus.post(EventType.SHOW_PROGRESS);
        EventBus.unsubscribe(owner);
        EventBus.post(EventType.REFRESH_NOTIFICATION_COUNT);
        assertEquals(2, runs[0]);
    }

    @Test
    public void unsubscribeDropsAllOfThatOwnersListenersAndNoOthers() {
        List<String> got = new ArrayList<>();
        Object page = new Object();
        Object other = new Object();
        EventBus.subscribe(EventType.SHARE, page, data -> got.add("page " + data));
        EventBus.subscribe(EventType.YOUTUBE, page, data -> got.add("page video"));
        EventBus.subscribe(EventType.SHARE, other, data -> got.add("other " + data));
        // Drops both of page's listeners, SHARE and YOUTUBE, at once; other's SHARE listener stays
        // and is the only one to receive "a".
        EventBus.unsubscribe(page);
        EventBus.postWithData(EventType.SHARE, "a");
        EventBus.post(EventType.YOUTUBE);
        // Cleans up before asserting, so no listener is left behind for later tests.
        EventBus.unsubscribe(other);
        assertEquals(List.of("other a"), got);
    }

    @Test
    public void postsFromSeveralThreadsAllArriveWhileOthersSubscribe() throws InterruptedException {
        AtomicInteger got = new AtomicInteger();
        Object owner = new Object();
        EventBus.subscribe(EventType.WRITE_CLIPBOARD, owner, data -> got.incrementAndGet());
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                // 4 threads times 2000 posts gives the expected 8000; each iteration also adds and
                // removes a NAVIGATE listener, changing the bus while the posts run.
                for (int i = 0; i < 2000; i++) {
                    EventBus.post(EventType.WRITE_CLIPBOARD);
                    Object passing = new Object();
                    EventBus.subscribe(EventType.NAVIGATE, passing, data -> { });
                    EventBus.unsubscribe(passing);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        EventBus.unsubscribe(owner);
        // An exact count, so any post that is lost or delivered twice fails.
        assertEquals(8000, got.get());
    }
}
