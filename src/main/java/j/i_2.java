package j;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class i_2<A, B> implements Serializable {
    private final A c;
    private final B d;

    public i_2(A first, B second) {
        this.c = first;
        this.d = second;
    }

    public final A a() {
        return this.c;
    }

    public final B b() {
        return this.d;
    }

    public final A c() {
        return this.c;
    }

    public final B d() {
        return this.d;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof i_2) {
                i_2 another = (i_2) other;
                if (Intrinsics.areEqual(this.c, another.c) && Intrinsics.areEqual(this.d, another.d)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        A A = this.c;
        int result = (A != null ? A.hashCode() : 0) * 31;
        B B = this.d;
        return result + (B != null ? B.hashCode() : 0);
    }

    public String toString() {
        return "(" + this.c + ", " + this.d + ')';
    }
}
