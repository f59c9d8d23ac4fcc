/*
 * Chart-object layer over TerminalNews. The native calls take the int current and an object name.
 * Two Java wrappers do extra work before calling native code: objectSave checks its arguments, and
 * objectDelete publishes an event.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;

import java.util.List;

import net.drarefen.transaction.types.ObjectInfo;
import net.drarefen.transaction.types.ObjectInfoLight;
import net.drarefen.ui.Publisher;

@SuppressWarnings({"JniMissingFunction", "WeakerAccess"})
public class TerminalObject extends TerminalNews {

    public TerminalObject(Context context) {
        super(context);
    }

    public native String objectTapTest(int current, float x, float y);
    public native ObjectInfo objectInfoGet(int current, String name);
    public native ObjectInfo objectDefaultGet(int current, String name);
    public native boolean objectsInfoGet(int current, List<ObjectInfoLight> objs);
    public native boolean objectSelect(int current);
    private native boolean objectUpdate(int current, String name, ObjectInfo info, byte[] bytes);
    public native int objectSelected();
    private native boolean internalObjectDelete(int current, String name);
    public native boolean objectValidateName(int current, String name);

    public boolean objectSave(int current, String name, ObjectInfo info) {

        // A null or empty name, or a null info, returns false before any native call, so
        // objectUpdate never receives such arguments through this path.
        if (name == null || name.isEmpty() || info == null)
            return false;

        // The info object and the bytes from its getData() are passed as separate arguments to the
        // private native update.
        return objectUpdate(current, name, info, info.getData());
    }

    public boolean objectDelete(int current, String name) {
        // Событие удаления объекта
        Publisher.publish(1014, 0, 0, name);
        return internalObjectDelete(current, name);
    }
}
