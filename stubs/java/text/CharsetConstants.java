// Stand-in for Kotlin's Charsets (kotlin-stdlib).
package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class CharsetConstants {
    public static final Charset DEFAULT_CHARSET = Charsets.UTF_8;

    private CharsetConstants() {}
}
