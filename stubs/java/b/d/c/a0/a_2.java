// Stand-in for the obfuscated type token `b.d.c.a0.a_2` (a TypeToken-like class renamed by the
// code's obfuscator): subclass it anonymously, e.g. new a_2<List<String>>(){}, and getType()
// gives the type argument, for b.d.c.f.l(String, Type).
package b.d.c.a0;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {

    private final Type type;

    protected a_2() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
