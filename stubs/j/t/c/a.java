// Stand-in for the Kotlin runtime's Function0 interface.
package j.t.c;

public interface a<R> {
    R invoke();
}
