// Stand-in for the Play-services Tasks helper: a task that has already failed.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static Task forException(Exception failure) {
        Task task = new Task();
        task.setException(failure);
        return task;
    }
}
