/*
 * One static helper turns on redirect following and, for POST, form-body output on a connection.
 */
package unnamed;

import java.net.HttpURLConnection;

/**
 * Defaults shared by the web API connections.
 */
public class ConnectionUtils {
    /**
     * Lets the connection follow redirects and, for a POST, send a form body. Applied after the
     * request method is set and before the body is written.
     */
    public static void applyDefaults(HttpURLConnection connection) {
        connection.setInstanceFollowRedirects(true);
        // getRequestMethod reports GET until setRequestMethod changes it, which is why the method
        // must be set before this call.
        if ("POST".equals(connection.getRequestMethod())) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
    }
}
