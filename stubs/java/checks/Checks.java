// Stand-in for the Play-services null check used by the component helpers.
package checks;

public final class Checks {
    private Checks() {}

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) throw new NullPointerException(String.valueOf(message));
        return value;
    }
}
