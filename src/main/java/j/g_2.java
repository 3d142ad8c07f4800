package j;

class g_2 {
    public static <T> e_2<T> a(j.t.c.a<? extends T> initializer) {
        j.t.d.j_2.c(initializer, "initializer");
        return new j_2<T>(initializer, null, 2, null);
    }
}
