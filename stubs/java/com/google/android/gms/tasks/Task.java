// Stand-in for the Play-services Task: a result or a failure, and success listeners queued until it completes.
package com.google.android.gms.tasks;

import java.util.ArrayDeque;

public final class Task {
    /** The listeners waiting for completion. */
    public final Queue listeners = new Queue();
    private boolean complete;
    private Object result;
    private Exception failure;

    public void setResult(Object value) {
        synchronized (this) {
            complete = true;
            result = value;
        }
        notifyListenersIfComplete();
    }

    public void setException(Exception error) {
        synchronized (this) {
            complete = true;
            failure = error;
        }
        notifyListenersIfComplete();
    }

    /** Once complete, hands each queued listener the outcome, once. */
    public void notifyListenersIfComplete() {
        synchronized (this) {
            if (!complete) return;
        }
        for (SuccessListenerCompletion listener = listeners.poll(); listener != null; listener = listeners.poll()) {
            listener.onComplete(this);
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && failure == null;
    }

    public synchronized Object getResult() {
        return result;
    }

    public static final class Queue {
        private final ArrayDeque<SuccessListenerCompletion> listeners = new ArrayDeque<SuccessListenerCompletion>();

        public synchronized void add(SuccessListenerCompletion listener) {
            listeners.add(listener);
        }

        synchronized SuccessListenerCompletion poll() {
            return listeners.poll();
        }
    }
}
