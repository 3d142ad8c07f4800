/*
 * Computes a value once on first request and caches it for all threads. A sentinel marks the
 * not-yet-computed state, so null can be a real cached result. Reads after the first one take no
 * lock.
 */
package j;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    private Function0<? extends T> initializer;
    /**
     * Volatile, so a value written under the lock is seen by readers on the lock-free path.
     */
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        // With no lock given, the instance itself is the monitor.
        this.lock = lock != null ? lock : this;
    }

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    public boolean isInitialized() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public T getValue() {
        Object current = this.value;
        if (current != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) current;
        }
        // Checked again under the lock because another thread may have finished the initialisation
        // between the first read and getting the lock.
        synchronized (this.lock) {
            Object result = this.value;
            if (result == UNINITIALIZED_VALUE.INSTANCE) {
                Function0<? extends T> initializer = this.initializer;
                if (initializer == null) {
                    Intrinsics.throwNpe();
                    throw new NullPointerException();
                }
                result = initializer.invoke();
                this.value = result;
                // The initializer is dropped after use so whatever it captures can be collected;
                // the sentinel check keeps it from being needed again.
                this.initializer = null;
            }
            return (T) result;
        }
    }

    public String toString() {
        // Reports the state without forcing initialisation.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
