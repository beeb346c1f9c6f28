// Stand-in for the Play-services Tasks helper: a task that has already failed.
package l1;

import k1.r_2;

public final class b {
    private b() {}

    public static r_2 h(Exception failure) {
        r_2 task = new r_2();
        task.setException(failure);
        return task;
    }
}
