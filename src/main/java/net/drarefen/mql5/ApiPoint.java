package net.drarefen.mql5;

import java.io.Serializable;
import java.util.Locale;

public class ApiPoint implements Serializable {
    private int id;
    private int ping;

    public ApiPoint(int id) {
        if (id < 0)
            throw new IllegalArgumentException("id not allowed [" + id + "]");

        this.id = id;
        // -1 means no ping has been measured.
        this.ping = -1;
    }

    /**
     * With "api.base.url" set, every point is that URL's host (and port).
     */
    public String getHost() {
        String base = getBaseUrl(null);
        if (base != null)
            return java.net.URI.create(base).getAuthority();
        int id = getId();
        // Id 0 maps to the download host and any other id to apiN: 7 gives
        // api7.api-service.example.
        if (id == 0)
            return "download.api-service.example";

        return String.format(Locale.US, "api%1$d.api-service.example", id);
    }

    public int getId() {
        return id;
    }

    public int getPing() {
        return ping;
    }

    /**
     * Unlike getHost, this always uses the apiN form, even for id 0. DefaultApiPoint overrides it.
     */
    public String getUrl() {
        return getBaseUrl(String.format(Locale.US, "https://api%1$d.api-service.example/", getId()));
    }

    public void setPing(int ping) {
        // Any negative value becomes -1 (unknown). Others are clamped to 1..10000, so 0 becomes 1
        // and 25000 becomes 10000.
        if (ping < 0)
            ping = -1;
        else
            ping = Math.max(Math.min(ping, 10000), 1);

        this.ping = ping;
    }

    @Override
    public String toString() {
        return "api" + id + " ping " + ping;
    }

    public static String getDownloadUrl() {
        return getBaseUrl("https://download.api-service.example/");
    }

    /**
     * Returns the base URL set by the system property "api.base.url" (read at each call, e.g.
     * "http://127.0.0.1:8080/" for a local replacement server), or defaultUrl when it is not set.
     */
    public static String getBaseUrl(String defaultUrl) {
        String url = readBaseUrl();
        return url != null ? url : defaultUrl;
    }

    private static String readBaseUrl() {
        String url = System.getProperty("api.base.url");
        if (url == null || url.isEmpty())
            return null;
        return url.endsWith("/") ? url : url + "/";
    }
}
