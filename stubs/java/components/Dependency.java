// Stand-in for the Firebase components' dependency: a required type.
package components;

public final class Dependency {
    public final Qualified type;
    public final boolean required;

    private Dependency(Qualified type, boolean required) {
        this.type = type;
        this.required = required;
    }

    public static Dependency required(Class<?> type) {
        return new Dependency(Qualified.of(type), true);
    }
}
