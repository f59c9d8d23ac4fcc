/*
 * Adds native loading, shutdown and lookup of spread data to TerminalObject. spreadsFind takes an
 * id and a list supplied by the caller.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;

import java.util.List;

import net.drarefen.transaction.types.SpreadsInfo;

public class TerminalSpreads extends TerminalObject {

    protected native boolean spreadsLoad(String userFolder);
    protected native void spreadsBaseShutdown(boolean delete);
    public native boolean spreadsFind(long id, List<SpreadsInfo> array);

    public TerminalSpreads(Context context) {
        super(context);
    }
}
