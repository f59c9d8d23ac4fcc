/*
 * Opens an HttpURLConnection for a URL and returns null for a null URL or when opening throws an
 * IOException, so callers check for null instead of catching.
 */
package net.drarefen.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionFactory {
    public static HttpURLConnection openConnection(URL url) {
        if (url == null) {
            return null;
        }

        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException ignored) {
        }

        return null;
    }
}
