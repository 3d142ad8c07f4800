/*
 * Checks the KotlinVersion, Pair, LazyKt and ExceptionsKt classes of this package. It covers the
 * range check, ordering and printing of versions, equality of pairs by both parts, null included,
 * single evaluation of a lazy value, and attaching a suppressed exception.
 */
package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kotlin.Lazy;

import org.junit.Test;

public class KotlinPiecesTest {
    @Test
    public void versionChecksRangeOrdersAndPrints() {
        // A component of 256 is rejected, while 1.2.255 on the next line is accepted, so 255 is
        // the highest allowed value.
        assertThrows(IllegalArgumentException.class, () -> new KotlinVersion(1, 256, 0));
        assertTrue(new KotlinVersion(1, 2, 255).compareTo(new KotlinVersion(1, 3, 0)) < 0);
        assertEquals(new KotlinVersion(1, 3, 72), KotlinVersion.CURRENT);
        assertEquals("1.3.72", KotlinVersion.CURRENT.toString());
    }

    @Test
    public void pairsAreEqualByBothParts() {
        assertEquals(new Pair<>("a", null), new Pair<>("a", null));
        assertNotEquals(new Pair<>("a", 1), new Pair<>("a", 2));
        assertEquals("(a, 1)", new Pair<>("a", 1).toString());
    }

    @Test
    public void lazyComputesOnce() {
        int[] calls = {0};
        // The counter lives in an array so the lambda can change it. Each call would return a new
        // array, so assertSame proves the value was computed once and cached.
        Lazy<Object> lazy = LazyKt.lazy(() -> new Object[]{++calls[0]});
        // Before the first getValue, the string form is a fixed message instead of the value.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertSame(lazy.getValue(), lazy.getValue());
        assertEquals(1, calls[0]);
    }

    @Test
    public void addSuppressedKeepsTheSecondOnTheFirst() throws Exception {
        Exception first = new Exception(), second = new Exception();
        ExceptionsKt.addSuppressed(first, second);
        assertSame(second, first.getSuppressed()[0]);
        assertThrows(NullPointerException.class, () -> ExceptionsKt.addSuppressed(first, null));
    }
}
