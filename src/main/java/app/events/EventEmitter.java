/*
 * Keeps a queue of listeners for each event name and calls them in registration order on emit,
 * with chainable methods that return the emitter. once wraps a listener in OnceListener, which
 * unregisters itself before its first call. removeListener matches either the listener itself or
 * the one a OnceListener wraps, so a once-listener can be removed by its original reference. The
 * concurrent map and queues let threads add, remove and emit at the same time, and a listener may
 * unregister during emit.
 */
package app.events;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class EventEmitter {
    private ConcurrentMap<String, ConcurrentLinkedQueue<Listener>> listeners =
            new ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>>();

    public interface Listener {
        void call(Object... args);
    }

    public EventEmitter emit(String event, Object... args) {
        ConcurrentLinkedQueue<Listener> listenerQueue = listeners.get(event);
        if (listenerQueue != null) {
            // Iteration over the concurrent queue does not throw ConcurrentModificationException
            // when listeners are removed during the loop; an exception thrown by one listener
            // stops the rest.
            for (Listener listener : listenerQueue) {
                listener.call(args);
            }
        }
        return this;
    }

    public EventEmitter addListener(String event, Listener listener) {
        ConcurrentLinkedQueue<Listener> listenerQueue = listeners.get(event);

        if (listenerQueue == null) {
            listenerQueue = new ConcurrentLinkedQueue<Listener>();
            // putIfAbsent settles two threads creating a queue for the same event: the loser
            // adopts the winner's queue, so no listener is lost.
            ConcurrentLinkedQueue<Listener> existingListenerQueue = listeners.putIfAbsent(event, listenerQueue);
            if (existingListenerQueue != null) {
                listenerQueue = existingListenerQueue;
            }
        }

        // Duplicates are kept, so a listener added twice runs twice per emit.
        listenerQueue.add(listener);
        return this;
    }

    public EventEmitter removeListener(String event, Listener listener) {
        ConcurrentLinkedQueue<Listener> listenerQueue = listeners.get(event);

        if (listenerQueue != null) {
            Iterator<Listener> it = listenerQueue.iterator();
            while (it.hasNext()) {
                if (matchesListener(listener, it.next())) {
                    it.remove();
                    // Only the first match is removed, so a listener added twice needs two calls.
                    break;
                }
            }
        }

        return this;
    }

    public EventEmitter removeEvent(String event) {
        listeners.remove(event);
        return this;
    }

    public EventEmitter clearAll() {
        listeners.clear();
        return this;
    }

    public EventEmitter once(String event, Listener listener) {
        addListener(event, new OnceListener(event, listener));
        return this;
    }

    private static boolean matchesListener(Listener listener, Listener otherListener) {
        if (listener.equals(otherListener)) {
            return true;
        } else if (otherListener instanceof EventEmitter.OnceListener) {
            return listener.equals(((OnceListener) otherListener).listener);
        } else {
            return false;
        }
    }

    private class OnceListener implements Listener {
        public final String eventName;
        public final Listener listener;

        public OnceListener(String eventName, Listener listener) {
            this.eventName = eventName;
            this.listener = listener;
        }

        @Override
        public void call(Object... args) {
            // Removed before invoking, so an emit of the same event from inside the listener does
            // not call it again.
            removeListener(eventName, OnceListener.this);
            listener.call(args);
        }
    }
}
