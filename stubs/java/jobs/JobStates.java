// Stand-in for the coroutine library's job state markers.
package jobs;

public final class JobStates {
    /** Completion waits for child jobs; the stand-in's coroutines have none. */
    public static final Object WAITING_CHILDREN = new Object();

    private JobStates() {}

    /** The stand-in keeps states unboxed. */
    public static Object unboxState(Object state) {
        return state;
    }
}
