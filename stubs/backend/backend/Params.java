// Stand-in for the app's backend: the query parameters of one request. The app builds its URLs
// with Uri.appendQueryParameter, so each raw value is URL-decoded exactly once here; values the
// app had URL-encoded itself (nickname, content, desc) stay once-encoded, as they are stored.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

final class Params {

    final Map<String, String> map = new LinkedHashMap<>();

    Params(String rawQuery) {
        if (rawQuery == null) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(decode(k), decode(v));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Store.Fail(400, "参数格式不正确");
        }
    }

    /** The value, or "" when absent. */
    String str(String key) {
        return map.getOrDefault(key, "");
    }

    /** The int value, or def when absent; a value that is not a number is a 400. */
    int num(String key, int def) {
        return parse(key, def, Integer::parseInt);
    }

    /** An id that must be present. */
    int id(String key) {
        if (!map.containsKey(key)) {
            throw new Store.Fail(400, "缺少参数 " + key);
        }
        return num(key, 0);
    }

    long time(String key) {
        return parse(key, 0L, Long::parseLong);
    }

    double dbl(String key, double def) {
        return parse(key, def, Double::parseDouble);
    }

    private <T> T parse(String key, T def, Function<String, T> parser) {
        String v = str(key);
        try {
            return v.isEmpty() ? def : parser.apply(v);
        } catch (NumberFormatException e) {
            throw new Store.Fail(400, "参数 " + key + " 不是数字");
        }
    }
}
