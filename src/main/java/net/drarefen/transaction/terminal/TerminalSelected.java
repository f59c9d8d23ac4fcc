/*
 * Native layer for the selected-symbol list, built on TerminalSymbols. The class keeps no Java
 * state and has no Java logic beyond its constructor. Every call is forwarded to native code,
 * which reports success through the boolean or object it returns.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;

import java.util.List;

import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.SymbolInfo;

@SuppressWarnings({"JniMissingFunction", "WeakerAccess"})
public abstract class TerminalSelected extends TerminalSymbols {

    public final native void selectedSave();
    public final native boolean selectedUpdate(SelectedRecord sObj);
    public final native boolean selectedShift(int fromId, int toID);
    public final native boolean selectedAdd(String symbol);
    public final native boolean selectedGet(List<SelectedRecord> symArray);
    public final native SelectedRecord selectedGet(String symbol);
    public final native boolean selectedCanDelete(long id);
    // Deletion takes an array of ids in one call, while selectedCanDelete checks a single id.
    public final native boolean selectedDelete(long id[]);
    public final native boolean selectedIsTradable(String symbol);
    public final native boolean selectedGetTradable(List<SymbolInfo> symArray);
    public final native boolean selectedIsMarketOpen(String symbol);
    // The protected load and shutdown calls take a user folder and a delete flag, and are meant to
    // be called from subclasses.
    protected native boolean selectedLoad(String userFolder);
    protected native void selectedBaseShutdown(boolean delete);

    public TerminalSelected(Context context) {
        super(context);
    }
}
