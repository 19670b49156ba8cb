package com.adobe.dps.viewer.signal;

/**
 * A typed event source. Handlers run synchronously on the dispatching thread, in the order they
 * were added, and are held by strong references until removed.
 */
public interface Signal<T>
{
    /**
     * Adds the handler. Adding a handler that is already registered does nothing.
     */
    void add(Handler<T> handler);

    /**
     * Adds the handler for the next dispatch only: it is removed before it runs, so it fires at
     * most once.
     */
    void addOnce(Handler<T> handler);

    void remove(Handler<T> handler);

    void removeAll();

    interface Handler<T>
    {
        void onDispatch(T value);
    }
}
