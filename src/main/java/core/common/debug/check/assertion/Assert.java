/*
 * A static check that throws AssertionError with the message; unlike the assert keyword, it runs
 * whatever the JVM's assertion flags are.
 */
package core.common.debug.check.assertion;

/**
 * Checks of conditions the code relies on.
 */
public class Assert {
    /**
     * Throws an AssertionError with the message when the condition does not hold.
     */
    public static void isTrue(String message, boolean condition) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
