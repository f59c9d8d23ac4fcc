/*
 * Info holds one id string that cannot change after construction; fetch returns an Info or null,
 * so callers must test for null before calling getId.
 */
package unnamed;

import android.content.Context;

/**
 * Reads the Google advertising id. That needs the advertising id client of
 * com.google.android.gms:play-services-ads-identifier, which is not on the class path of this
 * build, so fetch finds no id and returns null.
 */
public class AdvertisingIdReader {
    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Blocking; must run off the main thread. Returns null when no advertising id is available.
     */
    public static Info fetch(Context context) {
        return null;
    }
}
