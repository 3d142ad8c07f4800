// Stand-in for the Kotlin runtime's Lazy interface, under the renamed name the j classes use.
package j;

public interface e_2<T> {
    T getValue();
}
