// Stand-in for the Play-services success listener: runs the listener on its executor when the task succeeds.
package k1;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class n {
    public final Executor executor;
    public final Consumer<Object> listener;

    public n(Executor executor, Consumer<Object> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void onComplete(r_2 task) {
        if (task.isSuccessful()) {
            Object result = task.getResult();
            executor.execute(() -> listener.accept(result));
        }
    }
}
