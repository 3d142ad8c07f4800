package j;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyKt {
    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Mask bit 2 drops the lock argument, so the returned instance locks on itself.
        return new SynchronizedLazyImpl<T>(initializer, null, 2, null);
    }
}
