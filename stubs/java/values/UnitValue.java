// Stand-in for Kotlin's Unit (kotlin-stdlib): the one value a callback returns when it has none.
package values;

public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {}
}
