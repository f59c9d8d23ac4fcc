/*
 * Symbol layer over TerminalCertificates, almost entirely native. The only Java logic is
 * conGroupOf. It builds a file path for one account under that account's server symbols folder,
 * then passes the path to the private native getConGroup.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;

import java.util.List;

import net.drarefen.tools.DeviceInfo;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ConGroupRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.SymbolRecord;
import net.drarefen.transaction.types.SymbolStats;

@SuppressWarnings({"JniMissingFunction", "WeakerAccess"})
public abstract class TerminalSymbols extends TerminalCertificates {

    public TerminalSymbols(Context context) {
        super(context);
    }

    public final native boolean symbolsStats(String symbolName, SymbolStats stats);
    public final native boolean symbolsFind(String symbol, List<SymbolRecord> symbolRecords);
    public final native boolean symbolsGetGroups(List<String> symbolGroups);
    public final native boolean symbolsGet(String groupName, List<SymbolRecord> symbolRecords, boolean all);
    public final native SymbolInfo symbolsInfo(long id);
    public final native SymbolInfo symbolsInfo(String symbolName);
    protected native boolean symbolsLoad(String userFolder, String path);
    protected native void symbolsBaseShutdown();
    // Returns null when the account is null or when DeviceInfo.serverPath returns null for
    // account.server. Only otherwise is a native lookup made. For example, login 12345 appends
    // groups-12345.dat to the builder that serverPath returned.
    public ConGroupRecord conGroupOf(AccountRecord account) {

        // Проверка полученной записи с информацией по аккаунту
        if (account == null)
            return null;

        // Строит путь к файлу в следующем формате: symbols/groups-<login>.dat
        StringBuilder path = DeviceInfo.serverPath(account.server, "symbols");

        // Проверка построения пути
        if (path == null)
            return null;

        // Добавление к пути имени и расширения файла
        path.append("groups-").append(account.login).append(".dat");

        // The path reaches native code as a plain string. Whatever getConGroup returns is passed
        // straight back to the caller.
        return getConGroup(path.toString());
    }

    private native ConGroupRecord getConGroup(String path);
}
