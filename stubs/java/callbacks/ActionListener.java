// Stand-in for Kotlin's Function0 (kotlin-stdlib): a callback with no argument.
package callbacks;

public interface ActionListener {
    Object compute();
}
