/*
 * Builds a cookie string of semicolon-separated key=value fields from an advertising id, a unique
 * id, extra pairs shared by the whole process, and any stored install-referral data. createCookie
 * makes a short-lived instance and calls composeCookie. putExtra changes the shared extras map
 * under a static lock, and composeCookie takes the same lock while reading the map.
 * getAdvertisingId does a blocking lookup that must run on a background thread, and obtain with
 * the second constructor lets a new instance reuse an id that was already fetched.
 */
package net.drarefen.network;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.drarefen.finteza.Finteza;
import net.drarefen.mql5.ApiService.ReferralInfo;
import net.drarefen.tools.Checks;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;

import unnamed.AdvertisingIdReader;

public class AdvertisingCookies {
    /**
     * Guards extras; it is static, so every instance and the static putExtra share it.
     */
    private final static Object lock = new Object();
    /**
     * Shared by all instances; it is only read or changed inside synchronized (lock).
     */
    private final static Map<String, String> extras = new HashMap<>();
    private final String advertisingId;
    private String uniqueId = Finteza.H();

    private AdvertisingCookies(Context applicationContext) {
        advertisingId = Finteza.v();
    }

    /**
     * The long is turned into decimal text first, so a value of 0 still becomes a "0" field rather
     * than being skipped.
     */
    private static void appendLongParam(StringBuilder buffer, String key, long value) {
        appendParam(buffer, key, String.valueOf(value));
    }

    /**
     * Null or empty values add nothing, and the ';' separator goes in only once the buffer already
     * holds a field, so the result never starts or ends with one; for example, appending a=1 and
     * then b=2 to an empty buffer gives "a=1;b=2".
     */
    private static void appendParam(StringBuilder buffer, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (buffer.length() > 0) {
                buffer.append(';');
            }
            buffer.append(key);
            buffer.append('=');
            buffer.append(value);
        }
    }

    /**
     * Each call builds a new instance, so the result reflects the extras and referral setting at
     * the moment of the call.
     */
    public static String createCookie(Context applicationContext) {
        return new AdvertisingCookies(applicationContext).composeCookie();
    }

    private String composeCookie() {
        StringBuilder result = new StringBuilder(256);

        appendParam(result, "advid", advertisingId);
        appendParam(result, "uniq", uniqueId);

        // Holding the lock while iterating stops a concurrent putExtra from changing the HashMap
        // in the middle of the loop.
        synchronized (lock) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with an empty key are skipped here; entries with an empty value would
                // already be dropped by appendParam.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    appendParam(result, key, value);
                }
            }
        }

        // The referral is read from settings on every call; any other object, including null, adds
        // no fields.
        final Object referralObject = Settings.getObject("Referral");
        if (referralObject instanceof ReferralInfo) {
            ReferralInfo referral = (ReferralInfo) referralObject;
            if (referral.isValidSource()) {
                // The referrer query is URI-encoded so that ';' or '=' inside it cannot break the
                // key=value;key=value format.
                appendParam(result, "utm_android_referrer", Uri.encode(referral.query));
                appendLongParam(result, "referrer_install", referral.referrerInstallTime);
                appendLongParam(result, "referrer_click", referral.referrerClickTime);
            }
        }

        return result.toString();
    }

    /**
     * Static synchronized, so concurrent callers run the lookup one at a time. It returns null
     * when there is no info or id, when the id holds only '0' and '-' characters, or when the
     * lookup throws a RuntimeException.
     */
    public static synchronized String getAdvertisingId(Context context) {
        Checks.ensureBackgroundThread();

        try {
            final AdvertisingIdReader.Info info = AdvertisingIdReader.fetch(context);

            if (info == null) {
                return null;
            }

            String result = info.getId();
            if (TextUtils.isEmpty(result)) {
                return null;
            }

            // an id made only of zeros and dashes is not a real one
            boolean canInclude = false;
            // Stops at the first character that is neither '0' nor '-'; "0000-0000" leaves
            // canInclude false, while "00a0" sets it at index 2.
            for (int i = 0; i < result.length() && !canInclude; ++i) {
                canInclude = result.charAt(i) != '0' && result.charAt(i) != '-';
            }

            if (canInclude) {
                return result;
            }
        } catch (RuntimeException e) {
            Journal.debug("AdvertisingIdClient: unable to get advid: " + e.getMessage());
        }

        return null;
    }

    public static void putExtra(String key, String value) {
        synchronized (lock) {
            if (TextUtils.isEmpty(value)) {
                extras.remove(key);
            } else {
                extras.put(key, value);
            }
        }
    }

    /**
     * Without a previous instance the first constructor runs; otherwise the previous advertising
     * id is carried over.
     */
    public static AdvertisingCookies obtain(AdvertisingCookies existingCookie, Context applicationContext) {
        if (existingCookie == null) {
            return new AdvertisingCookies(applicationContext);
        } else {
            return new AdvertisingCookies(applicationContext, existingCookie);
        }
    }

    /**
     * Reuses the advertising id of an existing instance. On the main thread a missing id
     * is not looked up, since retrieving it blocks.
     */
    private AdvertisingCookies(Context applicationContext, AdvertisingCookies existingCookie) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            advertisingId = existingCookie.advertisingId;
        } else {
            String advid = existingCookie.advertisingId;
            // Off the main thread, a null id leads to getAdvertisingId, which itself checks that
            // it runs on a background thread.
            advertisingId = advid != null ? advid : getAdvertisingId(applicationContext);
        }
    }
}
