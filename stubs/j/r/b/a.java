// Stand-in for the Kotlin runtime's platform helper that adds a suppressed exception.
package j.r.b;

public final class a {
    public static void a(Throwable receiver, Throwable exception) {
        receiver.addSuppressed(exception);
    }
}
