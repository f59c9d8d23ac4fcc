/*
 * Splits a comma-separated header of name=value pairs into a map with trimmed names and values.
 */
package net.drarefen.network;

import java.util.HashMap;
import java.util.Map;

public class HeaderParser {
    public static Map<String, String> parseParams(String header) {
        final Map<String, String> result = new HashMap<>();
        int equalSignIndex = 0;
        int paramBeginIndex = 0;
        // The last '=' before each comma sets the split, so "a=b=c" gives the name "a=b" and the
        // value "c"; segments without '=' are skipped, and a repeated name keeps its later value.
        for (int i = 0; i < header.length(); ++i) {
            char ch = header.charAt(i);
            if (ch == '=') {
                equalSignIndex = i;
            } else if (ch == ',') {
                if (equalSignIndex > 0) {
                    String paramName = header.substring(paramBeginIndex, equalSignIndex);
                    String paramValue = header.substring(equalSignIndex + 1, i);
                    result.put(paramName.trim(), paramValue.trim());
                }
                paramBeginIndex = i + 1;
                equalSignIndex = 0;
            }
        }
        // The last segment has no trailing comma, so it is handled after the loop; "x=1, y=2"
        // gives {x=1, y=2}.
        if (equalSignIndex > 0) {
            String paramName = header.substring(paramBeginIndex, equalSignIndex);
            String paramValue = header.substring(equalSignIndex + 1);
            result.put(paramName.trim(), paramValue.trim());
        }
        return result;
    }
}
