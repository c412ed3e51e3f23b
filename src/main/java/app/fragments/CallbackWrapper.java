package app.fragments;

import events.FragmentAttacher;

/**
 * Every event is forwarded to target.m(), and the event object is ignored.
 */
public final class CallbackWrapper implements FragmentAttacher {
    public final fb.b_2 target;

    public CallbackWrapper(fb.b_2 target) {
        this.target = target;
    }

    @Override
    public final void onEvent(Object o) {
        target.m();
    }
}
