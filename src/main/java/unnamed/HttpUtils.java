/*
 * A single static helper; an IOException while getting or closing the stream is swallowed, so
 * release does not pass it to the caller.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpUtils {
    /**
     * Closes the response stream of a fully read response, so the connection can be kept alive
     * and reused.
     */
    public static void release(HttpURLConnection connection) {
        try {
            connection.getInputStream().close();
        } catch (IOException ignored) {
        }
    }
}
