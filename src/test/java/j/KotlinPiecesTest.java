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
        assertThrows(IllegalArgumentException.class, () -> new d_2(1, 256, 0));
        assertTrue(new d_2(1, 2, 255).compareTo(new d_2(1, 3, 0)) < 0);
        assertEquals(new d_2(1, 3, 72), d_2.g);
        assertEquals("1.3.72", d_2.g.toString());
    }

    @Test
    public void pairsAreEqualByBothParts() {
        assertEquals(new i_2<>("a", null), new i_2<>("a", null));
        assertNotEquals(new i_2<>("a", 1), new i_2<>("a", 2));
        assertEquals("(a, 1)", new i_2<>("a", 1).toString());
    }

    @Test
    public void lazyComputesOnce() {
        int[] calls = {0};
        Lazy<Object> lazy = g_2.a(() -> new Object[]{++calls[0]});
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertSame(lazy.getValue(), lazy.getValue());
        assertEquals(1, calls[0]);
    }

    @Test
    public void addSuppressedKeepsTheSecondOnTheFirst() throws Exception {
        Exception first = new Exception(), second = new Exception();
        b.a(first, second);
        assertSame(second, first.getSuppressed()[0]);
        assertThrows(NullPointerException.class, () -> b.a(first, null));
    }
}
