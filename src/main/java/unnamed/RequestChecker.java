/*
 * Checks a request's URL and headers before sending and writes every failure to the journal.
 * validateMqapiRequest runs the general check first and then adds a host check. One shared
 * instance is returned for any context.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import net.drarefen.mql5.ApiPoint;
import net.drarefen.tools.Journal;

/**
 * Checks a web request before it is sent: an http(s) URL with a host, and a cookie and user agent
 * that hold no line breaks (which would split the headers). A failed check is written to the
 * journal; the result is returned.
 */
public class RequestChecker {
    private static final RequestChecker instance = new RequestChecker();

    public static RequestChecker getInstance(Context context) {
        return instance;
    }

    public boolean validateRequest(String url, String cookie, String userAgent) {
        Uri uri = url == null ? null : Uri.parse(url);
        boolean valid = uri != null && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost())
                && isHeaderValue(cookie) && isHeaderValue(userAgent) && !TextUtils.isEmpty(userAgent);
        if (!valid) {
            Journal.add("Api", "invalid request: %1$s", url);
        }
        return valid;
    }

    /**
     * Like validateRequest, for requests to the web API, whose URL must be on the API base URL.
     */
    public boolean validateMqapiRequest(String url, String cookie, String userAgent) {
        if (!validateRequest(url, cookie, userAgent)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String base = Uri.parse(ApiPoint.getBaseUrl("https://api-service.example/")).getHost();
        // The host must equal the API host or end with a dot before it: with base b.c, a.b.c
        // passes and ab.c fails.
        boolean valid = host.equals(base) || host.endsWith("." + base);
        if (!valid) {
            Journal.add("Api", "request outside the web API: %1$s", url);
        }
        return valid;
    }

    private static boolean isHeaderValue(String value) {
        // Null counts as a valid header value here, so the null cases are left to the caller.
        return value == null || (value.indexOf('\r') < 0 && value.indexOf('\n') < 0);
    }
}
