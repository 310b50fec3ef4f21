/*
 * Wraps a Provider so that its first get result is cached and returned on every later call, using
 * double-checked locking on a volatile field. The wrapped provider is dropped after the first
 * value, and resolve rejects a recursive first call that produced a different object.
 */
package di.scoped;

import javax.inject.Provider;

public final class ScopedSingletonProvider implements Provider {
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider provider;

    private ScopedSingletonProvider(Provider provider) {
        this.provider = provider;
    }

    public static Provider of(Provider provider) {
        Preconditions.checkNotNull(provider);
        // An existing ScopedSingletonProvider is returned as is rather than given a second cache
        // layer.
        return provider instanceof ScopedSingletonProvider ? provider : new ScopedSingletonProvider(provider);
    }

    public static Object resolve(Object currentInstance, Object newInstance) {
        // Suppose the wrapped get calls this get again on the same thread. The reentrant lock lets
        // the inner call store A, the outer call then gets B, and since A differs from B this
        // throws; equal instances pass.
        if (currentInstance == UNINITIALIZED || currentInstance == newInstance) {
            return newInstance;
        }
        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
    }

    @Override // javax.inject.Provider
    public Object get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.provider.get();
                    this.instance = resolve(this.instance, result);
                    // Dropping the provider lets it be garbage-collected. It is read only while
                    // instance is still UNINITIALIZED.
                    this.provider = null;
                }
            }
        }
        return result;
    }
}
