// Stand-in for Kotlin's MatchResult.groupValues (kotlin-stdlib): group 0 first, "" for a group that did not match.
package text;

import java.util.AbstractList;

import matching.MatcherResult;

public final class MatchGroupList extends AbstractList<String> {
    public final MatcherResult match;

    public MatchGroupList(MatcherResult match) {
        this.match = match;
    }

    @Override
    public int size() {
        return match.matcher.groupCount() + 1;
    }

    @Override
    public String get(int index) {
        String value = match.matcher.group(index);
        return value != null ? value : "";
    }
}
