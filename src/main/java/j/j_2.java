package j;

import java.io.Serializable;

final class j_2<T> implements e_2<T>, Serializable {
    private j.t.c.a<? extends T> c;
    private volatile Object d;
    private final Object e;

    public j_2(j.t.c.a<? extends T> initializer, Object lock) {
        j.t.d.j_2.c(initializer, "initializer");
        this.c = initializer;
        this.d = m.a;
        this.e = lock != null ? lock : this;
    }

    public j_2(j.t.c.a initializer, Object lock, int mask, j.t.d.g_2 marker) {
        this(initializer, (mask & 2) != 0 ? (Object) null : lock);
    }

    public boolean a() {
        return this.d != m.a;
    }

    @Override
    public T getValue() {
        Object current = this.d;
        if (current != m.a) {
            return (T) current;
        }
        synchronized (this.e) {
            Object result = this.d;
            if (result == m.a) {
                j.t.c.a<? extends T> initializer = this.c;
                if (initializer == null) {
                    j.t.d.j_2.g();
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
        return a() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
