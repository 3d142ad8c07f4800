/*
 * Immutable three-part version whose parts are packed into one int. Ordering, equality and hashing
 * are then single integer operations, while toString still prints the parts.
 */
package j;

import kotlin.jvm.internal.Intrinsics;

public final class KotlinVersion implements Comparable<KotlinVersion> {
    public static final KotlinVersion CURRENT = new KotlinVersion(1, 3, 72);

    private final int major;
    private final int minor;
    private final int patch;

    // Packed form of the three components, used for comparison and hashing
    private final int version;

    /**
     * Each part must be 0..255 and takes one byte, so 2.1.5 packs to (2<<16)+(1<<8)+5 = 131333. A
     * part of 256 throws instead of spilling into the next byte.
     */
    private final int versionOf(int major, int minor, int patch) {
        if (major < 0 || major > 255
                || minor < 0 || minor > 255
                || patch < 0 || patch > 255) {
            throw new IllegalArgumentException("Version components are out of range: " + major + "." + minor + "." + patch);
        }
        return (major << 16) + (minor << 8) + patch;
    }

    public KotlinVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.version = versionOf(major, minor, patch);
    }

    @Override
    public int compareTo(KotlinVersion other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Packed values stay below 2^24, so the subtraction cannot overflow and its sign gives the
        // order.
        return this.version - other.version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        KotlinVersion other = (KotlinVersion) (o instanceof KotlinVersion ? o : null);
        // Any object that is not a KotlinVersion, including null, is unequal.
        return other != null && this.version == other.version;
    }

    @Override
    public int hashCode() {
        return this.version;
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }
}
