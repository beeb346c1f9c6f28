// Stand-in for the Play-services success listener: runs the listener on its executor when the task succeeds.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class SuccessListenerCompletion {
    public final Executor executor;
    public final Consumer<Object> listener;

    public SuccessListenerCompletion(Executor executor, Consumer<Object> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    void onComplete(Task task) {
        if (task.isSuccessful()) {
            Object result = task.getResult();
            executor.execute(() -> listener.accept(result));
        }
    }
}
