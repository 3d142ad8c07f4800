package j;

import java.lang.reflect.InvocationTargetException;

class b {
    public static void a(Throwable receiver, Throwable exception) throws IllegalAccessException,
            InvocationTargetException {
        j.t.d.j_2.c(receiver, "$this$addSuppressed");
        j.t.d.j_2.c(exception, "exception");
        j.r.b.a.a(receiver, exception);
    }
}
