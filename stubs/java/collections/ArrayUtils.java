// Stand-in for Kotlin's array functions (kotlin-stdlib ArraysKt), under the names the app's code uses.
package collections;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class ArrayUtils {
    private ArrayUtils() {}

    public static <T> List<T> asList(T[] items) {
        return ArraysKt.asList(items);
    }

    /** joinToString for bytes; the last argument is the compiled call's mask of defaulted arguments. */
    public static String joinToString(byte[] bytes, CharSequence separator,
            Function1<? super Byte, ? extends CharSequence> transform, int defaultMask) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }
}
