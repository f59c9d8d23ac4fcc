// Stand-in for the Finteza analytics SDK client (net.drarefen.finteza.FintezaClient), which is not
// served. It records nothing off the machine: the cookie is kept in memory only.
package net.drarefen.finteza;

import android.content.Context;

public class FintezaClient {
    /**
     * Keeps the install's unique id in FintezaStorage ("fz_uniq"), as the SDK does: a stored id is
     * reused, otherwise the current one is stored.
     */
    public FintezaClient(Context context, Finteza.CompatMode mode) {
        FintezaStorage storage = new FintezaStorage(context, mode);
        if (storage.hasUniqId()) {
            Finteza.uniqueId = storage.getUniqId();
        } else {
            storage.saveUniqId(Finteza.uniqueId, true);
        }
    }

    public void sendCookie(String cookie) {
        Finteza.setVariable("cookie", cookie);
    }
}
