/*
 * Stand-in for the OneSignal push SDK's subscription change (see OneSignal.java): the push id before
 * and after.
 */
package com.onesignal;

public class OSSubscriptionStateChanges {

    /**
     * Carries only the push id, whereas the SDK's subscription state also has a push token.
     */
    public static class State {
        private final String userId;

        State(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    private final State from;
    private final State to;

    OSSubscriptionStateChanges(String fromId, String toId) {
        from = new State(fromId);
        to = new State(toId);
    }

    public State getFrom() {
        return from;
    }

    public State getTo() {
        return to;
    }
}
