/*
 * Lets a page answer Back itself; refresh and onPageReset do nothing unless an implementation
 * overrides them.
 */
package handlers;

/**
 * A page or tab that takes the Back press first. Returning false hands it on to the host.
 */
public interface BackPressHandler {

    boolean onBackPressed();

    default void refresh() {
    }

    default void onPageReset() {
    }
}
