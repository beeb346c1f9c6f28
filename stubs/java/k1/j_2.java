// Stand-in for the Play-services TaskExecutors: the main-thread executor.
package k1;

import d0.o_2;

public final class j_2 {
    public static final o_2 a = new o_2();

    private j_2() {}
}
