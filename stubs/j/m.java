// Stand-in for the Kotlin runtime's "not yet initialised" marker of a lazy value.
package j;

final class m {
    static final m a = new m();
}
