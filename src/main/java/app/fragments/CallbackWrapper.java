package app.fragments;

import events.FragmentAttacher;

/**
 * Every event is forwarded to target.run(), and the event object is ignored.
 */
public final class CallbackWrapper implements FragmentAttacher<Object> {
    public final Runnable target;

    public CallbackWrapper(Runnable target) {
        this.target = target;
    }

    @Override
    public final void attach(Object o) {
        target.run();
    }
}
