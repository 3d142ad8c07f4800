package j;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable, serializable pair of two possibly null values, compared by value.
 */
public final class Pair<A, B> implements Serializable {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return this.first;
    }

    public final B getSecond() {
        return this.second;
    }

    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Pair) {
                Pair<?, ?> another = (Pair<?, ?>) other;
                // Intrinsics.areEqual compares null-safely, so two pairs holding only nulls are
                // equal.
                if (Intrinsics.areEqual(this.first, another.first) && Intrinsics.areEqual(this.second, another.second)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Null parts hash as 0; part hashes 1 and 2 give 1*31+2 = 33.
        int result = (this.first != null ? this.first.hashCode() : 0) * 31;
        return result + (this.second != null ? this.second.hashCode() : 0);
    }

    public String toString() {
        // Prints as "(first, second)".
        return "(" + this.first + ", " + this.second + ')';
    }
}
