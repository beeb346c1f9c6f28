// Stand-in for Kotlin's regex match result (kotlin-stdlib MatchResult).
package matching;

import java.util.List;
import java.util.regex.Matcher;

public final class MatcherResult {
    public final Matcher matcher;
    public final CharSequence input;
    /** The groups' values, set on first use. */
    public List<String> groupValues;

    public MatcherResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
