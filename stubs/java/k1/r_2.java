// Stand-in for the Play-services Task: a result or a failure, and success listeners queued until it completes.
package k1;

import java.util.ArrayDeque;

public final class r_2 {
    /** The listeners waiting for completion. */
    public final Queue b = new Queue();
    private boolean complete;
    private Object result;
    private Exception failure;

    public void setResult(Object value) {
        synchronized (this) {
            complete = true;
            result = value;
        }
        m();
    }

    public void setException(Exception error) {
        synchronized (this) {
            complete = true;
            failure = error;
        }
        m();
    }

    /** Once complete, hands each queued listener the outcome, once. */
    public void m() {
        synchronized (this) {
            if (!complete) return;
        }
        for (n listener = b.poll(); listener != null; listener = b.poll()) {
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
        private final ArrayDeque<n> listeners = new ArrayDeque<n>();

        public synchronized void b(n listener) {
            listeners.add(listener);
        }

        synchronized n poll() {
            return listeners.poll();
        }
    }
}
