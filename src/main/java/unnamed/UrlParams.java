/*
 * Turns a URL query string into a map of names to values. It splits on '&', then at the first '='
 * of each pair, and decodes both sides as UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParams {
    /**
     * Parses a URL query such as "a=1&b=x%20y" into its decoded pairs ({a=1, b=x y}). A name
     * without '=' maps to "", a repeated name keeps its last value, and a null query gives an
     * empty map.
     */
    public static Map<String, String> parse(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            // Empty pieces, as in "a=1&&b=2" or after a trailing '&', are skipped so they add no
            // "" key.
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits the pair, so "t=a=b" gives name "t" and value "a=b".
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            result.put(decode(name), decode(value));
        }
        return result;
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space, so "x+y" decodes to "x y".
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A bad escape such as "%zz" makes URLDecoder throw IllegalArgumentException; the raw
            // text is kept and the rest of the query still parses.
            return text;
        }
    }
}
