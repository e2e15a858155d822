// Stand-in for the app's backend: builds its JSON replies. Every reply is an object with a
// "code" (200 = done) and, where the app shows one, a Chinese "msg".
package backend;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

final class Json {

    static final Gson GSON = new Gson();

    private Json() {
    }

    /** {code:200, k1:v1, k2:v2, ...}. */
    static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    /** A flag as user_detail sends it: the JSON string "\"true\"" or "\"false\"" (quotes inside). */
    static String flag(boolean b) {
        return "\"" + b + "\"";
    }

    static String write(Object reply) {
        return GSON.toJson(reply);
    }
}
