/*
 * A generic one-method callback: callers hand it a value through attach and the implementation
 * decides what to do with it.
 */
package events;

/**
 * A callback that receives one value: an event's data, a fragment to attach a page to, or a push id.
 */
public interface FragmentAttacher<T> {
    void attach(T value);
}
