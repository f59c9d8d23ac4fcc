/*
 * Base of the terminal classes. On construction it writes device, kernel and raw time-zone offset
 * lines to the journal. It then applies the saved OTP time delta to native code, but only when the
 * native library is loaded, because native calls cannot work without it.
 */
package net.drarefen.transaction.terminal;

import android.content.res.AssetManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.MetaTrader5;

public abstract class TerminalNative {

    public static final int ACCOUNT_INVALID_PASSWORD = 0;
    public static final int ACCOUNT_NEED_PASSWORD = 1;
    public static final int ACCOUNT_NEED_CERTPASSWORD = 2;


    public static boolean isLibraryLoaded() {
        return MetaTrader5.isLoaded();
    }

    public native void setUnixTimeDelta(final long delta);

    public static native String getDeviceID();

    protected native void basesCheckDefaults(final String filePath, final AssetManager assetManager);

    protected native void basesSaveCaches();

    public TerminalNative() {
        Journal.add("Terminal", "");
        Journal.add("Terminal", "Device: " + Build.BRAND + ' ' + Build.DEVICE + " (" + Build.DISPLAY + ") " + Build.VERSION.RELEASE + '(' + Build.VERSION.CODENAME + ") " + Build.VERSION.SDK_INT + "SDK");
        Journal.add("Terminal", "Kernel: " + System.getProperty("os.version"));
        long delta = TimeZone.getDefault().getRawOffset();
        long deltaHour = delta / 3600000L;
        // The raw offset leaves out daylight saving. For -12600000 ms the hour is -3 and the
        // minutes are -210 % 60 = -30, so the line reads "GMT-03:30".
        long deltaMinutes = (delta / 60000L) % 60;
        Journal.add("Terminal", String.format(Locale.ENGLISH, "Locale: GMT%1c%02d:%02d", delta >= 0 ? '+' : '-',
            Math.abs(deltaHour), Math.abs(deltaMinutes)));
        if (!isLibraryLoaded()) {
            Journal.add("Terminal", "Unable to load native library");
            return;
        }

        setUnixTimeDelta(Settings.getLong("OTP.TimeDelta", 0L));
    }
}
