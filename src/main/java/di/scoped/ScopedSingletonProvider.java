package di.scoped;

import javax.inject.Provider;

/**
 * Caches the first value from the wrapped provider and returns that same instance on every later
 * get().
 */
public final class ScopedSingletonProvider implements Provider {
    private static final Object UNINITIALIZED = new Object();
    /**
     * UNINITIALIZED marks "not yet computed", so a provider that legitimately returns null is
     * still cached.
     */
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider provider;

    private ScopedSingletonProvider(Provider aVar) {
        this.provider = aVar;
    }

    public static Provider of(Provider aVar) {
        Preconditions.checkNotNull(aVar);
        // Wrapping twice would only add another lock, so an existing ScopedSingletonProvider is
        // returned unchanged.
        return aVar instanceof ScopedSingletonProvider ? aVar : new ScopedSingletonProvider(aVar);
    }

    public static Object resolve(Object obj, Object obj2) {
        // A recursive get() may have stored a value while the outer call was computing; that is
        // accepted only if both calls produced the same object.
        if (obj == UNINITIALIZED || obj == obj2) {
            return obj2;
        }
        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + obj + " & " + obj2 + ". This is likely due to a circular dependency.");
    }

    @Override // javax.inject.Provider
    public Object get() {
        Object obj = this.instance;
        Object obj2 = UNINITIALIZED;
        // Double-checked locking: the volatile read skips the lock once a value has been stored.
        if (obj == obj2) {
            synchronized (this) {
                obj = this.instance;
                if (obj == obj2) {
                    obj = this.provider.get();
                    this.instance = resolve(this.instance, obj);
                    // The provider is dropped after the first value so it and its dependencies can
                    // be garbage collected; it is never called again.
                    this.provider = null;
                }
            }
        }
        return obj;
    }
}
