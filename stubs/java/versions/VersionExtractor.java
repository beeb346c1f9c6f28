// Stand-in for the Firebase platform's version extractor: reads a library's version from the Context.
package versions;

import android.content.Context;

public interface VersionExtractor {
    String extract(Context context);

    static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
