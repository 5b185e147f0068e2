// Stand-in for the obfuscated JSON codec `b.d.c.f` (a Gson-like codec renamed by the code's
// obfuscator): k/l = fromJson(String, Class/Type), t = toJson(Object). It hands on to Gson.
package b.d.c;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class f {

    private final Gson gson;

    public f() {
        this(new Gson());
    }

    protected f(Gson gson) {
        this.gson = gson;
    }

    public <T> T k(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T l(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public String t(Object src) {
        return gson.toJson(src);
    }
}
