/*
 * Turns incoming URIs and deferred Facebook app-link results into terminal launch parameters and
 * screen navigation. A deferred fetch starts in fetchAppLinks, and its callback moves to the UI
 * thread. There handleDeferredLink either replays the target URI through handleUri or, when no
 * link arrived, may open the auto-account screen on a first run. handleUri parses the host, path
 * and query into a Terminal.LaunchParams, except that the whitelabel host goes to
 * handleLaunchParams, which stores campaign data and server labels instead. When the terminal
 * accepts the parameters, dispatchTerminalRequest builds a bundle and navigate picks a screen
 * through the shared FragmentRouter.
 */
package net.drarefen.transaction.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.applinks.AppLinkData;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.RegistrationManager;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.tools.FragmentRouter;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.accounts.fragments.AutoAccountFragment;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.transaction.ui.trade.TradeFragment;

import unnamed.DeviceUtils;

/**
 * Both fields are set once by the constructor. The activity is also what AutoAccountFragment and
 * the order action use, but only when it has the matching type.
 */
public class DeepLinkHandler extends MetaTrader5.LinkHandler implements AppLinkData.CompletionHandler {
    private final Activity activity;
    private final FragmentRouter router;

    /**
     * Runs on the UI thread, posted by onDeferredAppLinkDataFetched. A non-null link may still
     * carry a null target URI, in which case handleUri returns false and does nothing.
     */
    private void handleDeferredLink(AppLinkData link) {
        Uri uri = null;
        if (link != null) {
            uri = link.getTargetUri();
        }
        if (link == null) {
            Journal.debug("facebook defer link: [empty]");

            // The auto-account screen opens only when every check holds: the first-run flag is set
            // (it defaults to true), registration is idle, no accounts are stored, and the launch
            // params are either absent or have an empty server with a login other than -1.
            if (Settings.getBoolean("Registration.FirstRun", true)) {
                if (RegistrationManager.getInstance().getState() == RegistrationManager.RegistrationState.IDLE) {
                    AccountsBase accountsTable = AccountsBase.getInstance();
                    if (accountsTable.accountsTotal() == 0) {
                        Terminal.LaunchParams launchParams = Terminal.getLaunchParams();
                        if ((launchParams == null) || (TextUtils.isEmpty(launchParams.server) && (launchParams.login != -1))) {
                            Activity activity1 = activity;
                            if (activity1 instanceof MainActivity) {
                                AutoAccountFragment.showAutoAccount((MainActivity) activity1);
                            }
                        }
                    }
                }
            }
        } else {
            handleUri(uri);
            Journal.add("Facebook", "applink data received");
            Journal.debug("facebook defer link:" + link.getTargetUri());
        }
    }

    private void requestAppLinks(Context context) {
        try {
            // The result arrives asynchronously through onDeferredAppLinkDataFetched on this same
            // object. A RejectedExecutionException is only journaled, so no deferred link is
            // handled in that case.
            AppLinkData.fetchDeferredAppLinkData(context, this);
        } catch (RejectedExecutionException e) {
            Journal.add("Facebook", "unable to fetch applinks");
        }
    }

    /**
     * Handles the whitelabel host. It returns false only for a null URI and otherwise always
     * returns true, even when none of the query parameters are present.
     */
    private boolean handleLaunchParams(final Uri uri) {
        if (uri == null) {
            return false;
        }

        final String utmCampaign = uri.getQueryParameter("utm_campaign");
        final String utmSource = uri.getQueryParameter("utm_source");
        final String affiliateSite = uri.getQueryParameter("utm_affiliate_site");
        final String server = uri.getQueryParameter("server");
        final String alLaunchParams = uri.getQueryParameter("al_applink_data");

        if ((utmSource != null) && (server != null)) {
            Journal.add("Terminal", "MetaTrader 5 was opened by '%1$s' with favorite servers: %2$s", utmSource, server);
        } else if (utmSource != null) {
            Journal.add("Terminal", "MetaTrader 5 was opened by '%1$s'", utmSource);
        } else if (server != null) {
            Journal.add("Terminal", "MetaTrader 5 was opened with favorite servers: '%1$s'", server);
        }

        if (server != null) {
            // The server value is a comma-separated list: server=A,B adds the labels "A" and "B".
            // Nothing is trimmed, so "A, B" produces the second label " B" with its leading space.
            final String[] labels = server.split(",");
            ServersBase.addLabels(labels);
        }
        // Called even when all three values are null.
        Terminal.trackCampaignWithServer(utmSource, utmCampaign, affiliateSite);

        if (!TextUtils.isEmpty(alLaunchParams)) {
            Settings.putString("Preferential.AlAppLinkData", alLaunchParams);
        }
        // This flag is set on every whitelabel link, whatever the query held, and the auto-account
        // screen is then shown if the activity is a MainActivity.
        Settings.setBoolean("Preferential.Loaded", true);
        Activity activity1 = activity;
        if (activity1 instanceof MainActivity) {
            AutoAccountFragment.showAutoAccount((MainActivity) activity1);
        }
        return true;
    }

    @Override
    public void onDeferredAppLinkDataFetched(final AppLinkData link) {
        // Without an activity there is no UI thread to post to, so the fetched result is dropped.
        if (activity == null) {
            return;
        }

        // handle the result on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleDeferredLink(link);
            }
        });
    }

    /**
     * launchParams must be non-null. On tablets the trade screen is shown first, and then the
     * requested window. A trade window that carries symbols is rewritten to "order" on the
     * caller's object, so that link goes through navigate's order branch instead of the trade
     * screen.
     */
    public void dispatchTerminalRequest(Terminal.LaunchParams launchParams) {
        final Bundle bundle = new Bundle();
        if (launchParams.symbols != null) {
            bundle.putString("symbols", launchParams.symbols);
        }
        if (launchParams.period != null) {
            bundle.putString("period", launchParams.period);
        }
        if (DeviceUtils.isTablet()) {
            navigate("trade", bundle);
        }
        if ("trade".equals(launchParams.window) && !TextUtils.isEmpty(launchParams.symbols)) {
            launchParams.window = "order";
        }
        navigate(launchParams.window, bundle);
    }

    /**
     * Returns true for any non-null URI, whether or not the terminal accepts the parameters.
     */
    public boolean handleUri(final Uri uri) {
        if (uri == null) {
            return false;
        }

        final List<String> pathSegments = uri.getPathSegments();
        final String host = uri.getHost();
        String symbol = null;
        String period = null;

        if (host != null) {
            switch (host) {
                case "whitelabel":
                    return handleLaunchParams(uri);

                // For trade and chart links, the first path segment is the symbol and the second
                // is the period: host chart with path /X/H1 gives symbol X and period H1. Missing
                // segments leave the values null.
                case "trade":
                    // fallthrough
                case "chart":
                    symbol = (pathSegments.size() > 0) ? pathSegments.get(0) : null;
                    period = (pathSegments.size() > 1) ? pathSegments.get(1) : null;
                    break;

                case "marketwatch":
                    // nothing to do here
                    break;

                default:
                    symbol = null;
                    period = null;
                    break;
            }
        }

        final String symbols = uri.getQueryParameter("symbols");
        String sLogin = uri.getQueryParameter("login");
        long login = -1;
        final String password = uri.getQueryParameter("password");
        final String server = uri.getQueryParameter("server");

        try {
            login = Long.valueOf(sLogin);
        } catch (NumberFormatException | NullPointerException e) {
            // login stays -1 when missing or malformed
        }

        // The password is masked and the login is appended only when it parsed. The server is
        // always appended, so a missing one is logged as "server=null".
        String debugInfo = "starting through url-scheme";
        if (login != -1) {
            debugInfo += ", login=" + sLogin;
        }
        if (!TextUtils.isEmpty(password)) {
            debugInfo += ", password=***";
        }
        debugInfo += ", server=" + server;
        if (host != null) {
            debugInfo += ", window=" + host;
        }
        if (symbol != null) {
            debugInfo += ", symbol=" + symbol;
        }
        if (period != null) {
            debugInfo += ", period=" + period;
        }
        if (symbols != null) {
            debugInfo += ", symbols=" + symbols;
        }
        Journal.add("UrlScheme", debugInfo);

        Terminal.LaunchParams launchParams =
            new Terminal.LaunchParams(login, password, server, host, symbol, period, symbols);
        // Navigation happens only when Terminal.openWithParams accepts the parameters; the host
        // value becomes the window that navigate switches on.
        if (Terminal.openWithParams(launchParams, true)) {
            dispatchTerminalRequest(launchParams);
        }
        return true;
    }

    public void fetchAppLinks(Context context) {
        requestAppLinks(context);
    }

    /**
     * A null path or no current terminal falls back to the quotes screen, so unknown links still
     * land somewhere.
     */
    protected void navigate(String path, Bundle intentExtras) {
        final TerminalSelected terminal = Terminal.current();
        if ((path == null) || (terminal == null)) {
            router.showScreen(MainScreen.QUOTES, intentExtras);
            return;
        }
        // On tablets the router returns to its root before the chosen screen is shown.
        if (DeviceUtils.isTablet()) {
            router.showRoot();
        }
        switch (path) {
            case "marketwatch":
                router.showScreen(MainScreen.QUOTES, intentExtras);
                break;

            case "chart":
                router.showScreen(MainScreen.CHART, intentExtras);
                break;

            case "trade":
                router.showScreen(MainScreen.TRADE, intentExtras);
                break;

            case "order":
                // If the activity lacks this interface, an order link does nothing. Otherwise the
                // symbol from the "symbols" extra either opens a new order or, when the current
                // terminal says it is not tradable, shows the trade screen.
                if (activity instanceof TradeFragment.TradeActionListener) {
                    final SelectedFragment.SymbolActions tradeAction =
                        (SelectedFragment.SymbolActions) activity;
                    String symbol = null;
                    if (intentExtras != null) {
                        symbol = intentExtras.getString("symbols");
                    }

                    if (!terminal.selectedIsTradable(symbol)) {
                        router.showScreen(MainScreen.TRADE, intentExtras);
                    } else {
                        tradeAction.openNewOrder(symbol);
                    }
                }
                break;

            default:
                router.showScreen(MainScreen.QUOTES, intentExtras);
                break;
        }
    }

    /**
     * The MainActivity is kept as a plain Activity, so later code re-checks its type before any
     * cast.
     */
    public DeepLinkHandler(FragmentRouter router, MainActivity activity) {
        this.router = router;
        this.activity = activity;
    }
}
