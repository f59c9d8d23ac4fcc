/*
 * Runs one HTTP request per request id, with subclasses supplying the URL, the method, an optional
 * POST body, and callbacks for data, errors and completion. performRequest sets a user agent and a
 * cookie from AdvertisingCookies and passes both to a request check. It then streams the response
 * body in 1024-byte chunks to onData before calling onComplete, or calls onError with the status
 * when the response is not 200. Static helpers return the app version code and a hex digest
 * signature built from the current login and the stored "GCM.ID" setting.
 */
package net.drarefen.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.AccountsBase;

import unnamed.DeviceUtils;
import unnamed.HttpUtils;
import unnamed.RequestChecker;

public abstract class HttpClient {
    static {
        // Set in a static block so keep-alive is on for the whole process before any connection
        // opens.
        System.setProperty("http.keepAlive", "true");
    }

    protected final Context mContext;
    private final String mUserAgent;

    public HttpClient(Context context) {
        // Keeping the application context avoids holding a shorter-lived context such as an
        // activity.
        mContext = context.getApplicationContext();
        mUserAgent = buildUserAgent(mContext);
    }

    /**
     * Returns "" for a null context or an unknown package, otherwise the numeric versionCode as
     * text, such as "1234".
     */
    public static String getAppVersion(Context context) {
        String result = "";
        if (context == null) {
            return result;
        }

        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                result = String.valueOf(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * Returns "" when either the login or the stored id is missing, and null if MD5 is
     * unavailable. Both parts are upper-cased before the constant suffix is added, so their case
     * does not change the result.
     */
    public static synchronized String computeSignature() {
        String gcmId = Settings.getString("GCM.ID", null);
        String login = AccountsBase.getCurrentLogin();

        if (login == null || gcmId == null) {
            return "";
        }

        String originalMessage = login.toUpperCase() + gcmId.toUpperCase() + "SIGNATURE_SALT_PLACEHOLDER";

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        messageDigest.update(originalMessage.getBytes());
        byte[] digest = messageDigest.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte aDigest : digest) {
            // Masking with 0xFF keeps negative bytes positive, so each byte becomes exactly two
            // hex digits, and the 16 MD5 bytes give 32 characters.
            hexString.append(String.format("%02x", 0xFF & aDigest));
        }

        if (hexString.length() != 32) {
            hexString.setLength(32);
        }

        return hexString.toString().toUpperCase();
    }

    public static String buildUserAgent(Context context) {
        String appVersion = getAppVersion(context);
        // The version code follows "/5.", so version code 1234 on a phone running Android 13 gives
        // " Mobile/5.1234 (Android 13)" after the fixed prefix.
        return "MetaTrader 5 Android" + (DeviceUtils.isTablet() ? " Tablet" : " Mobile") + "/5." + appVersion + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Returns false when the URL or method is missing or an IOException occurs. It returns true
     * after a finished exchange, after a status other than 200, or after a RuntimeException, which
     * is only logged.
     */
    protected boolean performRequest(int requestId) {
        String url = getUrl(requestId);
        String method = getMethod(requestId);

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method)) {
            return false;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Only the connect timeout is set; the read timeout stays at the connection's default.
            conn.setConnectTimeout(60 * 1000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", mUserAgent);
            conn.setDoInput(true);

            String cookie = AdvertisingCookies.createCookie(mContext);
            // The request check receives the exact cookie and user agent that are then sent.
            RequestChecker.getInstance(mContext).validateMqapiRequest(url, cookie, mUserAgent);
            conn.setRequestProperty("Cookie", cookie);

            if ("POST".equals(method)) {
                byte[] body = getBody(requestId);

                // A POST with a null or empty body goes out with no body and no content type.
                if (body != null && body.length > 0) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body);
                }
            }

            // getResponseCode sends the request and waits for the reply; only 200 counts as
            // success, so other 2xx codes also go to onError.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                onError(requestId, status);
            } else {
                String headerName;
                int headerIndex = 0;
                StringBuilder cookies = new StringBuilder();
                // Header keys are read by index until getHeaderFieldKey returns null; for each
                // Set-Cookie, the text before the first ';' is collected, and a value with no ';'
                // is skipped.
                while ((headerName = conn.getHeaderFieldKey(headerIndex)) != null) {
                    final String HEADER_COOKIES = "Set-Cookie";
                    if (HEADER_COOKIES.equalsIgnoreCase(headerName)) {
                        String headerValue = conn.getHeaderField(headerIndex);
                        int begin = headerValue.indexOf(';');
                        if (begin > 0) {
                            if (cookies.length() > 0) cookies.append("; ");
                            cookies.append(headerValue.substring(0, begin));
                        }
                    }
                    headerIndex++;
                }

                InputStream input = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int readed;
                // Reading stops when read returns 0 or -1. The same buffer is reused for every
                // chunk, so onData must copy any bytes it keeps.
                while ((readed = input.read(buffer)) > 0) {
                    onData(requestId, buffer, 0, readed);
                }
                onComplete(requestId);

                HttpUtils.release(conn);
            }
            // Runs after both success and error statuses, but an exception skips it.
            conn.disconnect();

            return true;
        } catch (RuntimeException e) {
            Journal.add("HttpClient", "Can't load data. %1$s", e.getMessage());
            return true;
        } catch (IOException e) {
            Journal.add("HttpClient", "Can't load data. %1$s", e.getMessage());
        }

        return false;
    }

    /**
     * Called repeatedly with the shared buffer and the count of valid bytes from start.
     */
    protected abstract void onData(int requestId, byte[] buffer, int start, int readed);

    /**
     * Defaults to GET; a subclass returns "POST" and overrides getBody to send form data.
     */
    protected String getMethod(int requestId) {
        return "GET";
    }

    protected byte[] getBody(int requestId) {
        return null;
    }

    protected abstract String getUrl(int requestId);

    protected abstract void onError(int requestId, int status);

    protected abstract void onComplete(int requestId);
}
