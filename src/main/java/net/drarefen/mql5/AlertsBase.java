/*
 * Holds a single shared alerts store whose data and queries live in native code. The first
 * getInstance call builds it and initialises the native base at the device's alerts path, and
 * later calls return that same instance.
 */
package net.drarefen.mql5;

import net.drarefen.tools.Keep;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.transaction.types.CalendarAlert;

@Keep
public final class AlertsBase {
    private static final Object sSync = new Object();
    private static AlertsBase sInstance;

    private AlertsBase() {
        baseInitialize(DeviceInfo.getAlertsPath());
    }

    public static AlertsBase getInstance() {
        // Locking means concurrent first calls create only one instance.
        synchronized (sSync) {
            if (sInstance == null) {
                sInstance = new AlertsBase();
            }

            return sInstance;
        }
    }

    private native boolean baseInitialize(String storagePath);

    public native boolean baseSave();
    public native boolean addAlert(CalendarAlert alert, long flags);
    public native boolean delAlert(long[] ticks);
    public native CalendarAlert alertById(long tick);
    public native CalendarAlert alertByPosition(int position);
    public native CalendarAlert[] queryAlerts(long position);
    public native long nextAlertTime(long millis);
    public native int total();

}
