// Stand-in for `lib.json.codec.JsonEncoder`, a JSON codec of unknown origin used by the code
// with plain method names (fromJson(String, Class), toJson(Object)). It hands on to Gson.
package lib.json.codec;

import com.google.gson.Gson;

public class JsonEncoder {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
