package di.scoped;

/**
 * Argument checks for the scoped providers.
 */
public abstract class Preconditions {
    /**
     * Returns obj unchanged so the check can wrap an assignment. A null argument throws.
     */
    public static Object checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
