/*
 * Keeps one process-wide, reference-counted terminal on top of the books layer, created through
 * initialize or getInstance and released through release, which posts a shutdown task on the
 * main-looper handler. When it is created with a callback, autoLogin picks an account from the
 * last used settings or from pending launch parameters and starts a background connect. Launch
 * requests arrive through openWithParams and handleUrl, which may connect, select symbols or
 * switch the chart. The per-account file bases are loaded in a fixed order by restoreBases, closed
 * by shutdownBases and deleted by clearAccountCache, all under one lock. Campaign tracking stores
 * UTM values in Settings and starts a Finteza session.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.drarefen.finteza.Finteza;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.Journal;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.ui.Publisher;

public final class Terminal extends TerminalBooks {
    /**
     * Held by restoreBases, shutdownBases and clearAccountCache, so account files are never
     * loaded, closed and deleted at the same time.
     */
    private static final Object basesLock = new Object();

    /**
     * Login -1 means no login was given and 0 makes handleUrl skip connecting; handleUrl rewrites
     * login in place while it resolves the account.
     */
    public static class LaunchParams {
        public long login = -1;
        public String password = null;
        public String server = null;
        public String window = null;
        public String symbols = null;
        public String period = null;
        public String selectedSymbols = null;

        public LaunchParams(long _login, String _password, String _server, String _window,
                String _symbols, String _period, String _selectedSymbols
        ) {
            login = _login;
            password = _password;
            server = _server;
            window = _window;
            symbols = _symbols;
            period = _period;
            selectedSymbols = _selectedSymbols;
        }
    }

    /**
     * Only autoLogin calls these, while instanceLock is held.
     */
    public interface TerminalCallback {
        public abstract void onAccountMissing(Terminal terminal, long login, String server);

        public abstract void onLoginUnknown(Terminal terminal);
    }

    /**
     * Posted by release and cancelled by initialize or autoLogin when the terminal is taken again
     * before it runs.
     */
    private static class ShutdownTask implements Runnable {
        @Override
        public void run() {
            Terminal.shutdownInstance();
        }
    }

    /**
     * One shared Runnable, so handler.removeCallbacks can cancel exactly the task that release
     * posted.
     */
    private static final Runnable shutdownTask = new ShutdownTask();
    private static Handler handler; // for work with handler
    /**
     * Set by openWithParams, read by autoLogin when a new instance starts, and cleared only on the
     * final path of handleUrl.
     */
    private static LaunchParams pendingParams = null;
    public Terminal(Context context) {
        super(context);
        // The handler is built the first time a Terminal is constructed; until then release and
        // autoLogin skip posting or cancelling.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Called from initialize with instanceLock held, after instance is assigned. The last account
     * from Settings is the default, and params may override it; the result is connect,
     * onLoginUnknown, onAccountMissing or nothing at all.
     */
    private void autoLogin(final TerminalCallback callback, final LaunchParams params) {
        synchronized (instanceLock) {
            // No terminal exists, so any pending shutdown is cancelled and the count is reset.
            if (instance == null) {
                if (handler != null) {
                    handler.removeCallbacks(shutdownTask);
                }
                refCount = 0;
                return;
            }
            if (callback != null) {
                // Auto-login is tried only when at least one account is stored.
                if (AccountsBase.getInstance().accountsTotal() != 0) {
                    long login = Settings.getLong("Main.LastAccount", 0);
                    byte[] server_hash = null;
                    final String server = Settings.getString("Main.LastServer", null);
                    if (server != null) {
                        // The stored server name becomes the server hash through
                        // NumberFormatter.toBytes.
                        server_hash = NumberFormatter.toBytes(server);
                    }
                    if (params != null) {
                        // No login in params: the last login is kept unless accounts.find locates
                        // an account on the given server, whose login and server hash then replace
                        // the defaults.
                        if (params.login == -1) {
                            if (!TextUtils.isEmpty(params.server)) {
                                AccountRecord account =
                                        MetaTrader5.accounts.find(params.server, login);
                                if (account != null) {
                                    login = account.login;
                                    server_hash =
                                            ServersBase.getInstance().getServerHash(params.server);
                                }
                            }
                        } else if (params.server != null) {
                            login = params.login;
                            server_hash = ServersBase.getInstance().getServerHash(params.server);
                        }
                    }
                    // Login 0 means neither Settings nor params gave an account.
                    if (login == 0) {
                        callback.onLoginUnknown(instance);
                    } else if (AccountsBase.getInstance().accountsGet(login, server_hash) != null) {
                        instance.connect(login, server_hash, null, null, true);
                    } else if (params != null) {
                        if (!TextUtils.isEmpty(params.password)) {
                            instance.connect(login, server_hash, params.password, null, true);
                        } else {
                            callback.onAccountMissing(instance, login, params.server);
                        }
                    }
                }
            }
            // Runs whenever an instance exists, with or without a callback.
            net.drarefen.mql5.ApiService.loadWhiteLabels(false, false);
        }
    }

    // moves the files of srcName into dstName unless the destination file already exists
    private static void copyRecursive(String dstName, String srcName) {
        // Paths are joined by plain concatenation, so both names must end with a separator for the
        // recursion to reach the children.
        if (srcName == null || dstName == null) {
            return;
        }
        File dst = new File(dstName);
        File src = new File(srcName);
        // An existing destination file is left as it is, and the source stays in place.
        if (dst.exists() && dst.isFile()) {
            return;
        }
        if (src.isFile()) {
            moveFile(dst, src);
            return;
        }
        if (src.isDirectory()) {
            String files[] = src.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    copyRecursive(dstName + files[i], srcName + files[i]);
                }
            }
        }
    }

    /**
     * Resets the network account to the current login and hash. Only if that succeeds and the hash
     * is non-null does a background thread read the stored record's password flag and connect
     * without a password or saving.
     */
    public static void connectLastAccount() {
        final Terminal terminal = current();
        final long login = terminal.networkAccountLogin();
        final byte[] hash = terminal.networkServerHash();
        if (terminal.networkSetAccount(login, null, null, hash, true) && hash != null) {
            new Thread(
                    new Runnable() {
                        public void run() {
                            AccountRecord account = AccountsBase.getInstance().accountsGet(login, hash);
                            terminal.accountHasPassword(account.hasPassword);
                            terminal.networkConnect(login, hash, null, null, false, null);
                        }
                    }).start();
        }
    }

    /**
     * Compares the first two letters case-insensitively with each available locale's country. Each
     * match writes its English display name and the time, so "usa" gives "US" and stores "United
     * States".
     */
    public static void saveCountryStatus(String codeIso3166) {
        Locale[] locales = Locale.getAvailableLocales();
        if (locales != null && !TextUtils.isEmpty(codeIso3166) && codeIso3166.length() >= 2) {
            String code = codeIso3166.substring(0, 2);
            for (int i = 0; i < locales.length; i++) {
                if (code.compareToIgnoreCase(locales[i].getCountry()) == 0) {
                    Settings.putString(
                            "Status",
                            locales[i].getDisplayCountry(java.util.Locale.ENGLISH)
                    );
                    Settings.putLong("Status.RequestTIme", System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Params are stored before anything else, so a terminal created later still gets them in
     * autoLogin. With open false, or when no terminal exists, they are only stored.
     */
    public static boolean openWithParams(LaunchParams params, boolean open) {
        pendingParams = params;
        if (open == false) {
            return false;
        }
        Terminal terminal = Terminal.current();
        if (terminal == null) {
            return false;
        }
        return terminal.handleUrl(params);
    }

    public static void trackCampaign(String source, String campaign) {
        trackCampaignWithServer(source, campaign, null);
    }

    public static void trackCampaignWithServer(String source, String campaign, String company) {
        trackCampaignForced(source, campaign, company, false);
    }

    /**
     * The first campaign recorded wins. When either UTM key is already set and force is false,
     * nothing is stored and no session starts.
     */
    public static void trackCampaignForced(String source, String campaign, String company, boolean force) {
        if (hasUtmParams() && force == false) {
            return;
        }
        Settings.putString("Preferential.UtmSource", source);
        Settings.putString("Preferential.UtmCampaign", campaign);
        // A server record for the company adds its company name and website to the session;
        // otherwise only the campaign and source are passed.
        ServerRecord record = ServersBase.find(company);
        if (record != null) {
            Finteza.startSessionFull(campaign, source, record.company, record.website);
        } else {
            Finteza.startSession(campaign, source);
        }
    }

    /**
     * Copies through FileChannel.transferTo and deletes the source only after the transfer. On
     * IOException the source is kept, and the destination may hold a partial copy.
     */
    private static void moveFile(File toFile, File fromFile) {
        FileChannel destination = null;
        FileChannel source = null;
        try {
            destination = new FileOutputStream(toFile).getChannel();
            source = new FileInputStream(fromFile).getChannel();
            source.transferTo(0, source.size(), destination);
            source.close();
            fromFile.delete();
        } catch (IOException e) {
        } finally {
            try {
                // Both channels are closed only when the destination was opened.
                if (destination != null) {
                    if (source != null) {
                        source.close();
                    }
                    destination.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static Terminal instance = null;
    private static final Object instanceLock = new Object();
    /**
     * Counts initialize calls not yet matched by release; shutdown is scheduled when it falls to
     * zero.
     */
    private static int refCount = 0; // instance reference count

    /**
     * No callback, so a new instance skips autoLogin.
     */
    public static Terminal getInstance(Context context) {
        return initialize(context, null);
    }

    /**
     * Returns null below Lollipop or when the native library is missing. Any pending shutdown is
     * cancelled first. For example, two initialize calls and then two releases move refCount 1, 2,
     * 1, 0, and only the last release posts the shutdown.
     */
    public static Terminal initialize(Context context, TerminalCallback callback) {
        synchronized (instanceLock) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return null;
            }
            if (handler != null) {
                handler.removeCallbacks(shutdownTask);
            }
            if (instance != null) {
                refCount++;
                return instance;
            }
            refCount = 0;
            // The singleton keeps the application context, not the caller's.
            instance = new Terminal(context.getApplicationContext());
            // The library check comes after construction, and a failed instance is discarded.
            if (TerminalNative.isLibraryLoaded() == false) {
                instance = null;
                return null;
            }
            Journal.add("Terminal", "Terminal instance created");
            if (callback != null) {
                // instance must already be assigned, because autoLogin reads it.
                instance.autoLogin(callback, pendingParams);
            }
            ++refCount;
            return instance;
        }
    }

    /**
     * Deletes one account's cached files for a company; a blank company or login 0 returns early.
     * Groups and selected files are built from the same symbols directory, and spreads are deleted
     * as both .dat and .idx. For login 5001 the names are symbols-5001.dat, groups-5001.dat,
     * spread-5001.dat and so on.
     */
    protected static void clearAccountCache(String company, byte[] aServerHash, long login) {
        synchronized (basesLock) {
            boolean empty = true;
            StringBuilder footprintsDir;
            if (TextUtils.isEmpty(company) || login == 0) {
                return;
            }
            StringBuilder symbols = DeviceInfo.serverPath(company, "symbols"); // company
            StringBuilder groups = DeviceInfo.serverPath(company, "symbols"); // company
            StringBuilder spreads = DeviceInfo.serverPath(company, "spreads"); // company
            StringBuilder spreadsIndexes = DeviceInfo.serverPath(company, "spreads"); // company
            StringBuilder selected = DeviceInfo.serverPath(company, "symbols"); // company
            StringBuilder trades = DeviceInfo.tradePath(company, login); // company, account
            StringBuilder history = DeviceInfo.historyPath(company); // company
            // The news path is used as built, with no login suffix.
            StringBuilder news = DeviceInfo.serverPath(company, "news.dat"); // company
            StringBuilder mail = DeviceInfo.serverPath(company, "mail"); // company
            if (symbols != null) {
                symbols.append("symbols-");
                symbols.append(login);
                symbols.append(".dat");
            }
            if (groups != null) {
                groups.append("groups-");
                groups.append(login);
                groups.append(".dat");
            }
            if (spreads != null) {
                spreads.append("spread-");
                spreads.append(login);
                spreads.append(".dat");
            }
            if (spreadsIndexes != null) {
                spreadsIndexes.append("spread-");
                spreadsIndexes.append(login);
                spreadsIndexes.append(".idx");
            }
            if (selected != null) {
                selected.append("selected-");
                selected.append(login);
                selected.append(".dat");
            }
            if (mail != null) {
                mail.append("mail-");
                mail.append(login);
                mail.append(".dat");
            }
            deleteIfEmpty(symbols);
            deleteIfEmpty(groups);
            deleteIfEmpty(spreads);
            deleteIfEmpty(spreadsIndexes);
            deleteIfEmpty(selected);
            deleteIfEmpty(trades);
            deleteIfEmpty(mail);
            deleteIfEmpty(news);
            ServerRecord serverRecord = ServersBase.get(aServerHash);
            // History is shared by the company, so it is kept while the server record still counts
            // accounts.
            if (serverRecord != null && serverRecord.accounts != 0) {
                empty = false;
            }

            if (empty) {
                deleteIfEmpty(history);
            }
            // When the company directory ends up empty, it is removed.
            footprintsDir = DeviceInfo.serverDirectory(company); // company
            if (footprintsDir != null) {
                File dir = new File(footprintsDir.toString());
                if (dir.exists()) {
                    String[] list = dir.list();
                    if (list != null && list.length == 0) {
                        dir.delete();
                    }
                }
            }
        }
    }

    // deletes the file and then its parent directory if that is left empty
    private static void deleteIfEmpty(StringBuilder name) {
        if (name == null) {
            return;
        }
        File file = new File(name.toString());
        // The file is always deleted; only the parent's removal depends on it being empty.
        DeviceInfo.deleteFile(file);
        file = file.getParentFile();
        // list() is null for a missing or unreadable parent, which is then left alone.
        String[] list = file == null ? null : file.list();
        if (list != null && list.length == 0) {
            file.delete();
        }
    }

    /**
     * Runs on the main looper through shutdownTask. The null check covers a terminal that was
     * already shut down.
     */
    private static void shutdownInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                return;
            }
            instance.shutdownTerminal();
            instance = null;
        }
    }

    /**
     * Saves caches on every release. An extra release at zero, or with no instance, is ignored. At
     * zero, shutdown is posted at once or after 180,000 ms; an initialize within that delay
     * cancels it and reuses the instance.
     */
    public static void release(boolean delayed) {
        synchronized (instanceLock) {
            if (refCount == 0 || instance == null) {
                return;
            }
            instance.basesSaveCaches();
            --refCount;
            if (refCount <= 0 && handler != null) {
                if (delayed == false) {
                    handler.post(shutdownTask);
                } else {
                    handler.postDelayed(shutdownTask, 3 * 60 * 1000);
                }
            }
        }
    }

    /**
     * The network is stopped first, then the journal is flushed so the shutdown entry is written.
     */
    private void shutdownTerminal() {
        networkShutdown();
        Journal.add("Terminal", "Terminal instance shutdown");
        Journal.flush();
    }

    /**
     * Reads the "Status" entry written by saveCountryStatus. The argument goes in the second
     * position of Settings.getString.
     */
    public static String getStatus(String key) {
        return Settings.getString("Status", key);
    }

    /**
     * May return null before initialize or after shutdown.
     */
    public static Terminal current() {
        synchronized (instanceLock) {
            return instance;
        }
    }

    public static LaunchParams getLaunchParams() {
        return pendingParams;
    }

    /**
     * Either UTM key alone counts as already tracked.
     */
    private static boolean hasUtmParams() {
        return Settings.getString("Preferential.UtmSource", null) != null
                || Settings.getString("Preferential.UtmCampaign", null) != null;
    }

    /**
     * Splits on commas without trimming, adds each name to the current terminal's selection, and
     * saves once.
     */
    public void selectSymbols(String selectedSymbols) {
        String[] symbols;
        Terminal terminal = Terminal.current();
        if (terminal == null) {
            return;
        }
        if (selectedSymbols != null) {
            symbols = selectedSymbols.split(",");
            for (String symbol : symbols) {
                terminal.selectedAdd(symbol);
            }
            terminal.selectedSave();
        }
    }

    public void openChart(String symbol, String timeframe) {
        Terminal terminal = Terminal.current();
        if (terminal == null) {
            return;
        }
        if (timeframe != null) {
            // The chart's current period is passed to timeframeToPeriod together with the
            // timeframe text, and the result is written back.
            int period = terminal.historyChartPeriod(terminal.historySelectedChart());
            period = TerminalHistory.timeframeToPeriod(timeframe, period);
            terminal.historyChartPeriod(terminal.historySelectedChart(), period);
        }
        if (symbol != null) {
            // If selectedAdd returns false, the chart switches to the first selected record's
            // symbol rather than the requested one.
            if (terminal.selectedAdd(symbol)) {
                terminal.selectedSave();
            } else {
                List<SelectedRecord> selectedRecords = new ArrayList<SelectedRecord>();
                terminal.selectedGet(selectedRecords);
                symbol = selectedRecords.get(0).symbol;
            }
            SymbolInfo symbolInfo = terminal.symbolsInfo(symbol);
            if (symbolInfo != null) {
                // The chart gets the symbol by numeric id, and only when symbolsInfo knows the
                // symbol.
                terminal.historyChartSymbol(terminal.historySelectedChart(), (int) symbolInfo.id);
            }
        }
    }

    /**
     * Resolves the account from the params and connects when it differs from the live connection.
     * Otherwise it logs the params, applies the selected symbols and chart window, and clears
     * pendingParams. For example, login 5001 on server S while another account is online leads to
     * connect(5001, hash of S, ...).
     */
    public boolean handleUrl(LaunchParams params) {
        if (params == null) {
            return false;
        }
        if (params.login != 0 && params.login != -1 && TextUtils.isEmpty(params.server)) {
            // a login needs a server
            Journal.add("UrlScheme", "server is not specified");
            return false;
        }
        // With no login and no server, the last used account is assumed.
        if (params.login == -1 && TextUtils.isEmpty(params.server)) {
            // default account
            params.login = Settings.getLong("Main.LastAccount", params.login);
        }
        AccountRecord account = MetaTrader5.accounts.find(params.server, params.login);
        if (account != null) {
            // account may have different login or login not in parameters
            params.login = account.login;
        }
        // A server was given, but no login came from the params or from a stored account.
        if (params.login == -1 && !TextUtils.isEmpty(params.server)) {
            // server is known but doesn't have accounts
            Journal.add("UrlScheme", "no accounts found for %1s", params.server);
            return false;
        }
        // Connect when the login differs, when the server name differs, or when the connection
        // status is below 3.
        if (params.login != 0 &&
                (params.login != networkAccountLogin()
                        || (params.server != null
                                && !TextUtils.equals(networkServerName(), params.server))
                        || networkConnectionStatus() < 3)) {
            byte[] serverHash = ServersBase.getInstance().getServerHash(params.server);
            // With no password given and none stored, event 1001 is published with the login and
            // server hash instead, and pendingParams stays set.
            if (TextUtils.isEmpty(params.password)
                    && (account == null || account.hasPassword == false)) {
                Publisher.publish(
                        1001, 1, (int) params.login,
                        serverHash
                );
                return false;
            }
            // A connect returns true without clearing pendingParams or applying window and
            // symbols.
            connect(params.login, serverHash, params.password, null, true);
            return true;
        }
        StringBuilder journal = new StringBuilder();
        journal.append("params");
        if (params.login != -1) {
            journal.append(" login=");
            journal.append(params.login);
        }
        // Only the fact that a password was present is logged, never its value.
        if (TextUtils.isEmpty(params.password) == false) {
            journal.append(", password=***");
        }
        if (params.server != null) {
            journal.append(", server=");
            journal.append(params.server);
        }
        if (params.window != null) {
            journal.append(", window=");
            journal.append(params.window);
        }
        if (params.symbols != null) {
            journal.append(", symbols=");
            journal.append(params.symbols);
        }
        if (params.period != null) {
            journal.append(", period=");
            journal.append(params.period);
        }
        Journal.add("UrlScheme", "%1s", journal.toString());
        String selectedSymbols = params.selectedSymbols;
        if (selectedSymbols != null) {
            selectSymbols(selectedSymbols);
        }
        if ("chart".equals(params.window)) {
            openChart(params.symbols, params.period);
        }
        pendingParams = null;
        return true;
    }

    /**
     * Runs instance.networkConnect on a new thread named "Connect", so the caller is not blocked;
     * it acts on the singleton rather than this.
     */
    public void connect(final long login, final byte[] serverHash,
            final String password, final String investor, final boolean save
    ) {
        Thread thread = new Thread(
                new Runnable() {
                    public void run() {
                        instance.networkConnect(login, serverHash, password, investor, save);
                    }
                });
        thread.setName("Connect");
        thread.start();
    }

    /**
     * Loads the account's bases in a fixed order: symbols and groups, spreads, selected, trade,
     * history, indicators, news, mail. The first failure returns false and the later bases stay
     * unloaded. A null account, blank server or login 0 also gives false.
     */
    @Override
    protected boolean restoreBases(AccountRecord account) {
        synchronized (basesLock) {
            if (account == null) {
                return false;
            }
            String server = account.server;
            long login = account.login;
            if (!TextUtils.isEmpty(server) && login != 0) {
                StringBuilder symbolsBase = DeviceInfo.serverPath(server, "symbols");     // company
                StringBuilder groupsBase = DeviceInfo.serverPath(server, "symbols");      // company
                StringBuilder spreadBase = DeviceInfo.serverPath(server, "spreads");      // company
                StringBuilder selectedBase = DeviceInfo.serverPath(server, "symbols");    // company
                StringBuilder tradeBase = DeviceInfo.tradePath(server, login);  // company,account
                StringBuilder backupsDir = DeviceInfo.tradeBackupPath(server, login);     // company,account
                StringBuilder historyBase = DeviceInfo.historyPath(server);                // company
                StringBuilder indicatorBase = DeviceInfo.indicatorsPath();
                StringBuilder newsBase = DeviceInfo.serverPath(server, "news.dat");       // company
                StringBuilder mailBackups = DeviceInfo.mailBackupPath(server, login);    // company,account
                StringBuilder mailBase = DeviceInfo.mailPath(server, login);       // company,account
                Context context = MetaTrader5.getContext();
                if (symbolsBase == null || groupsBase == null) {
                    Journal.add("SymbolsBase", "Can't open symbols or groups base for " +
                            "server: %1$s, account %2$d", server, login);
                    return false;
                }
                if (TextUtils.equals(server, "MetaQuotes-Demo")) {
                    // For this one server name, basesCheckDefaults gets the symbols directory,
                    // before the file name is appended, along with the app assets.
                    basesCheckDefaults(symbolsBase.toString(), context == null ? null : (context.getAssets()));
                }
                symbolsBase.append("symbols-");
                symbolsBase.append(login);
                symbolsBase.append(".dat");
                groupsBase.append("groups-");
                groupsBase.append(login);
                groupsBase.append(".dat");
                if (symbolsLoad(symbolsBase.toString(), groupsBase.toString()) == false) {
                    return false;
                }
                if (spreadBase == null) {
                    Journal.add("SpreadBase", "Can't open spreads base for server: %1$s," +
                            " account %2$d", server, login);
                    return false;
                }
                // The spread base name has no extension, unlike the .dat and .idx names
                // clearAccountCache deletes.
                spreadBase.append("spread-");
                spreadBase.append(login);
                if (spreadsLoad(spreadBase.toString()) == false) {
                    return false;
                }
                if (selectedBase == null) {
                    Journal.add("SelectedBase", "Can't open selected symbols base for " +
                            "server: %1$s, account %2$d", server, login);
                    return false;
                }
                selectedBase.append("selected-");
                selectedBase.append(login);
                selectedBase.append(".dat");
                if (selectedLoad(selectedBase.toString()) == false) {
                    return false;
                }
                if (tradeBase != null) {
                    // Backup files are moved into the trade path only where no file exists there
                    // yet.
                    copyRecursive(tradeBase.toString(), backupsDir == null ? null : (backupsDir.toString()));
                }
                if (tradeBase == null || tradeLoad(tradeBase.toString()) == false) {
                    return false;
                }
                // History settings load before initHistory opens the history base.
                loadHistorySettings();
                if (historyBase == null || initHistory(historyBase.toString()) == false) {
                    return false;
                }
                if (indicatorBase == null) {
                    return false;
                }
                // append changes indicatorBase itself; the indicators file is global, not per
                // account.
                if (indicatorsInitialize(indicatorBase.append("indicator.dat").toString()) == false) {
                    return false;
                }
                // The chart is subscribed only after indicators initialize, and shutdownBases
                // unsubscribes it.
                subscribeChart();
                if (newsBase == null) {
                    Journal.add("NewsBase", "Can't open news base for server: %1$s", server);
                    return false;
                }
                newsBase.append("news-");
                newsBase.append(login);
                newsBase.append(".dat");
                if (newsLoad(newsBase.toString(), LocaleUtils.newsLanguage()) == false) {
                    return false;
                }
                if (mailBase == null) {
                    Journal.add("MailBase", "Can't open mail base for server: %1$s", server);
                    return false;
                }
                // Mail backups are moved into place the same way as trade backups, before
                // mailLoad.
                copyRecursive(mailBase.toString(), mailBackups == null ? null : (mailBackups.toString()));
                return mailLoad(
                        mailBase.toString(),
                        LocaleUtils.mailLanguage(),
                        context == null ? null : (context.getAssets())
                );
            }
            return false;
        }
    }

    /**
     * Closes the bases under basesLock. Afterwards the history cache is cleared at most once per
     * 86,400,000 ms; for example, a shutdown 23 hours after Base.LastClean skips it.
     */
    @Override
    protected void shutdownBases() {
        synchronized (basesLock) {
            mailBaseShutdown();
            newsBaseShutdown();
            booksBaseShutdown();
            spreadsBaseShutdown(true);
            unsubscribeChart();
            historyBaseShutdown();
            tradeBaseShutdown(true);
            selectedBaseShutdown(true);
            symbolsBaseShutdown();
            StringBuilder dir = DeviceInfo.cachePath();
            long cleaned = Settings.getLong("Base.LastClean", 0);
            if (dir != null && System.currentTimeMillis() > cleaned + 24 * 60 * 60 * 1000) {
                historyClearCache(dir.toString());
                Settings.putLong("Base.LastClean", System.currentTimeMillis());
            }
        }
    }
}
