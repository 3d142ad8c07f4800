package j;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class j_2<T> implements Lazy<T>, Serializable {
    private Function0<? extends T> c;
    private volatile Object d;
    private final Object e;

    public j_2(Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.c = initializer;
        this.d = UNINITIALIZED_VALUE.INSTANCE;
        this.e = lock != null ? lock : this;
    }

    public j_2(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? (Object) null : lock);
    }

    @Override
    public boolean isInitialized() {
        return this.d != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public T getValue() {
        Object current = this.d;
        if (current != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) current;
        }
        synchronized (this.e) {
            Object result = this.d;
            if (result == UNINITIALIZED_VALUE.INSTANCE) {
                Function0<? extends T> initializer = this.c;
                if (initializer == null) {
                    Intrinsics.throwNpe();
                    throw new NullPointerException();
                }
                result = initializer.invoke();
                this.d = result;
                this.c = null;
            }
            return (T) result;
        }
    }

    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
