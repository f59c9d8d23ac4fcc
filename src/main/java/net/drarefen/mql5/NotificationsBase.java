/*
 * Keeps one shared notifications store backed by native code. The first getInstance call creates
 * it and loads the native base from the device storage path plus messages.dat. terminate shuts
 * that base down and drops the instance, so the next getInstance loads again. Both paths lock the
 * same object, so creation and shutdown cannot interleave.
 */
package net.drarefen.mql5;

import net.drarefen.tools.Keep;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.types.PushMessage;

@Keep
public class NotificationsBase {

    private static final Object _sSync = new Object();

    private static NotificationsBase _sInstance = null;

    private NotificationsBase()
    {
        // The load result is ignored, so a missing storage path or an absent native library still
        // yields an instance.
        load();
    }

    public static NotificationsBase getInstance() {
        synchronized (NotificationsBase._sSync) {
            if(_sInstance == null)
                _sInstance = new NotificationsBase();

            return _sInstance;
        }
    }

    private boolean load() {
        StringBuilder builder = DeviceInfo.getStoragePath(MetaTrader5.getContext());
        if(builder == null) {
            return false;
        }

        builder.append("messages.dat");

        try {
            return baseInitialize(builder.toString());
        }
        catch (UnsatisfiedLinkError exception) {
            return false;
        }
    }

    public static void terminate()
    {
        synchronized (NotificationsBase._sSync) {
            if(_sInstance != null)
                _sInstance.baseShutdown();

            _sInstance = null;
        }
    }

    public final int unread() {
        int result = (int) ChatManager.getDefault().getUnreadTotal();

        // Adds one for each category 1 to 5 that has unread messages, not their count: 3 unread
        // chats plus unread messages in categories 2 and 4 gives 5.
        for(int category = 1; category < 6; ++category) {
            if(unread(category) > 0) {
                ++result;
            }
        }

        return result;
    }

    public final native int unread(int category);

    public final native void markReadCategory(long category);

    public final native PushMessage getFiltered(int position);

    public final native int filteredCount();

    public final native void filter(String query);

    public final native int totalCategory(int category);

    public final native int total();

    public final native void deleteAll(int category);

    public final native void deleteAll();

    public final native boolean delete(long id);

    public final native boolean add(PushMessage message);

    public final native long lastId(int category);

    public final native PushMessage getByPosition(int category, int position);

    public final native PushMessage getById(long id);

    private native boolean baseInitialize(String path);
    private native void baseShutdown();
}
