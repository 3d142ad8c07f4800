package j;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class g_2 {
    public static <T> Lazy<T> a(Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new j_2<T>(initializer, null, 2, null);
    }
}
