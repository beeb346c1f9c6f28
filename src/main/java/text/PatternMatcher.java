package text;

import java.util.regex.Pattern;

/** The rule for a teacher avatar: a plain file name with an image extension under assets/img-teacher/. */
public final class PatternMatcher {
    public final Pattern pattern =
            Pattern.compile("^assets/img-teacher/[A-Za-z0-9][A-Za-z0-9_.-]*\\.(png|jpe?g|webp)$");
}
