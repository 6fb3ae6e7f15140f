/*
 * Calls a reflected method on a target and rethrows whatever goes wrong unchanged. Callers
 * therefore see the method's own exception instead of a reflection wrapper.
 */
package com.brasabex.app.webview;

import kotlin.jvm.internal.Intrinsics;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ProxyReflectionKt {
    public static final Object invokeOn(Method method, Object target, Object[] args) {
        Intrinsics.checkNotNullParameter(method, "<this>");
        Intrinsics.checkNotNullParameter(target, "target");
        try {
            // A null argument array is treated as a call with no arguments.
            if (args == null) {
                args = new Object[0];
            }
            return method.invoke(target, Arrays.copyOf(args, args.length));
        } catch (InvocationTargetException e) {
            // getTargetException may be null, and then the wrapper itself is rethrown.
            Throwable targetException = e.getTargetException();
            throw sneakyThrow(targetException != null ? targetException : e);
        } catch (IllegalAccessException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
