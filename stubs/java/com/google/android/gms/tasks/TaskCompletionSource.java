// Stand-in for the Play-services TaskCompletionSource: the task that its producer completes.
package com.google.android.gms.tasks;

public final class TaskCompletionSource {
    public final Task task = new Task();
}
