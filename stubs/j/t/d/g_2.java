// Stand-in for the Kotlin runtime's DefaultConstructorMarker.
package j.t.d;

public final class g_2 {
}
