// Stand-in for the native library omchannel: its handle table (the long values the Java classes
// keep as nativeObject) and the JNI-style calls into the classes' private Java callbacks.
package omchannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Native {
    private static final AtomicLong NEXT = new AtomicLong(0x1000);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();

    private Native() {}

    static long next() {
        return NEXT.incrementAndGet();
    }

    static long register(Object object) {
        long handle = next();
        OBJECTS.put(handle, object);
        return handle;
    }

    static Object get(long handle) {
        return OBJECTS.get(handle);
    }

    static Object remove(long handle) {
        return OBJECTS.remove(handle);
    }

    static void setField(Object target, Class<?> owner, String name, long value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method `name` that `owner` declares (any visibility), as native code would. */
    static Object call(Object target, Class<?> owner, String name, Object... args) {
        // Matches on name and parameter count only, and takes the first such method that
        // getDeclaredMethods lists, in no fixed order, unlike JNI, which looks a method up by its
        // name and full type signature.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(owner.getName() + " has no method " + name);
    }
}
