package j;

import java.lang.reflect.InvocationTargetException;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

class b {
    public static void a(Throwable receiver, Throwable exception) throws IllegalAccessException,
            InvocationTargetException {
        Intrinsics.checkNotNullParameter(receiver, "$this$addSuppressed");
        Intrinsics.checkNotNullParameter(exception, "exception");
        PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(receiver, exception);
    }
}
