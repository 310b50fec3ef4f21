/*
 * Builds dynamic proxies whose calls are forwarded by reflection to a delegate, looking each
 * method up again in the delegate's own class loader. It also matches names that carry an optional
 * debug-only suffix.
 */
package reflect.proxy;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public abstract class ProxyHelper {

    private static class DelegatingInvocationHandler implements InvocationHandler {
        private final Object delegate;

        public DelegatingInvocationHandler(Object delegate) {
            this.delegate = delegate;
        }

        @Override // java.lang.reflect.InvocationHandler
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The interface method is reloaded by class name through the delegate's loader, so the
            // delegate can come from a different loader than the proxy's interface.
            ClassLoader classLoader = this.delegate.getClass().getClassLoader();
            try {
                return ProxyHelper.resolveMethod(method, classLoader).invoke(this.delegate, args);
            } catch (InvocationTargetException e) {
                // Unwraps the target's exception, so callers see what the delegate threw rather
                // than the reflection wrapper.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    private static boolean isDebugBuild() {
        String type = Build.TYPE;
        // eng and userdebug builds count as debug; user builds do not.
        return "eng".equals(type) || "userdebug".equals(type);
    }

    public static Object newProxy(Class cls, InvocationHandler invocationHandler) {
        if (invocationHandler != null) {
            // cls must be an interface. A null handler yields null instead of a proxy.
            return cls.cast(Proxy.newProxyInstance(ProxyHelper.class.getClassLoader(), new Class[]{cls}, invocationHandler));
        }
        return null;
    }

    public static boolean containsWithDevSuffix(Collection names, String name) {
        // Example: names holding only "foo:dev" match "foo" on an eng or userdebug build, but not
        // on a user build.
        return names.contains(name) || (isDebugBuild() && names.contains(name + ":dev"));
    }

    public static Method resolveMethod(Method method, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // getDeclaredMethod finds only methods declared by that exact class, not inherited ones,
        // using the original method's parameter types.
        return Class.forName(method.getDeclaringClass().getName(), true, classLoader).getDeclaredMethod(method.getName(), method.getParameterTypes());
    }

    public static InvocationHandler wrapAsHandler(Object delegate) {
        if (delegate != null) {
            return new DelegatingInvocationHandler(delegate);
        }
        return null;
    }
}
