/*
 * Sets the terminal's clock offset from an NTP server on a background thread. onPreExecute runs
 * first: it picks the server, either from the system property or from the platform's
 * config_ntpServer resource, and captures the current Terminal. doInBackground then queries the
 * server with a 1000 ms timeout, saves the derived delta and the sync time in Settings, passes the
 * delta to the terminal, and logs the result to the journal.
 */
package net.drarefen.transaction.tools;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.NtpClock;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;

public class TimeSyncTask extends AsyncTask<Void, Void, Long> {

    private Terminal terminal;
    private String server;
    /**
     * A weak reference, so the task does not keep the resources alive.
     */
    private WeakReference<Resources> resourcesRef;

    public TimeSyncTask(Resources resources) {
        resourcesRef = new WeakReference<>(resources);
    }

    @Override
    protected Long doInBackground(Void... params) {
        NtpClock ntp = new NtpClock();
        final int timeout = 1000;
        ntp.syncWithServer(server, timeout);
        final long delta = ntp.getOffset();
        final long time = System.currentTimeMillis();
        // An offset below this fixed bound is treated as a wrong time; nothing is stored and only
        // the local time is returned.
        if (delta < 1440430036L) {
            String err = "synchronization with server: \"" + server + "\" failed (incorrect time)";
            Journal.add("Time", err);
            return time;
        }
        if (terminal != null) {
            // Local milliseconds minus the offset, in seconds. Example: time 1700000005000 and
            // delta 1700000000000 give 5.
            final long value = (time - delta) / 1000L;
            Settings.putLong("OTP.TimeDelta", value);
            Settings.putLong("OTP.SyncTime", time);
            terminal.setUnixTimeDelta(value);
            String rslt = "synchronization with server: \"" + server + "\", delta: " + value;
            Journal.add("Time", rslt);
        } else
            Journal.add("Time", "synchronization with server: \"" + server + "\", failed");
        // Dropped after use so the finished task no longer holds the terminal.
        terminal = null;
        return time;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // The system property "ntp.server" (host or host:port) names another server.
            server = System.getProperty("ntp.server");
            if (server == null) {
                Resources res = resourcesRef.get();
                // The server name is looked up by its identifier in the platform's own resources
                // and read through the supplied Resources. A collected reference or a missing
                // entry cancels the task.
                int resId = Resources.getSystem().getIdentifier("config_ntpServer", "string", "android");
                server = res.getString(resId);
            }
        }
        catch (NullPointerException | Resources.NotFoundException e) {
            cancel(false);
        }
        // Taken even when the task was cancelled.
        terminal = Terminal.current();
    }

}
