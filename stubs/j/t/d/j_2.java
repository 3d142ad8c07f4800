// Stand-in for the Kotlin runtime's Intrinsics: equality and null checks.
package j.t.d;

public final class j_2 {
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void c(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    public static void g() {
        throw new NullPointerException();
    }
}
