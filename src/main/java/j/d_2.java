package j;

import kotlin.jvm.internal.Intrinsics;

public final class d_2 implements Comparable<d_2> {
    public static final d_2 g = new d_2(1, 3, 72);

    private final int d;
    private final int e;
    private final int f;

    // Packed form of the three components, used for comparison and hashing
    private final int c;

    private final int b(int major, int minor, int patch) {
        if (major < 0 || major > 255
                || minor < 0 || minor > 255
                || patch < 0 || patch > 255) {
            String string = "Version components are out of range: " + major + "." + minor + "." + patch;
            throw new IllegalArgumentException(string.toString());
        }
        return (major << 16) + (minor << 8) + patch;
    }

    public d_2(int major, int minor, int patch) {
        this.d = major;
        this.e = minor;
        this.f = patch;
        this.c = b(major, minor, patch);
    }

    @Override
    public int compareTo(d_2 other) {
        Intrinsics.checkNotNullParameter(other, "other");
        return this.c - other.c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        d_2 other = (d_2) (o instanceof d_2 ? o : null);
        return other != null && this.c == other.c;
    }

    @Override
    public int hashCode() {
        return this.c;
    }

    @Override
    public String toString() {
        return this.d + "." + this.e + "." + this.f;
    }
}
