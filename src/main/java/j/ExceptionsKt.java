/*
 * Attaches one throwable to another as suppressed, rejecting null arguments first and then leaving
 * the work to the platform-specific implementation.
 */
package j;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

class ExceptionsKt {
    public static void addSuppressed(Throwable receiver, Throwable exception) {
        Intrinsics.checkNotNullParameter(receiver, "$this$addSuppressed");
        Intrinsics.checkNotNullParameter(exception, "exception");
        PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(receiver, exception);
    }
}
