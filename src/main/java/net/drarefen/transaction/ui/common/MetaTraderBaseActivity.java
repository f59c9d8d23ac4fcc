/*
 * Abstract base activity that turns terminal events delivered through Publisher into toasts,
 * dialogs, login screens and navigation. Handlers for connection, auth result and invalid server
 * are subscribed in onCreate and removed in onDestroy. The account-type handler is added by
 * startTerminal and removed in onDestroy. All other handlers are live only between onResume and
 * onPause. The requote handler stores the pending trade and shows a dialog whose buttons come back
 * to onClick, which resends or rejects the trade. Navigation goes through the subclass-provided
 * fragmentRouter. Chat opening tries a direct lookup first and falls back to ChatLookupTask and
 * ChatDialogUiTask.
 */
package net.drarefen.transaction.ui.common;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.MetricAffectingSpan;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import net.drarefen.common.ui.BaseActivity;
import net.drarefen.common.ui.FontLoader;
import net.drarefen.common.ui.RobotoEditText;
import net.drarefen.common.ui.ToolbarActionMode;
import net.drarefen.mql5.ApiService;
import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.Connectivity;
import net.drarefen.tools.ExceptionHandler;
import net.drarefen.tools.Journal;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.notification.SoundPlayer;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalCertificates;
import net.drarefen.transaction.terminal.TerminalNetwork;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.FragmentRouter;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.tools.MessageList;
import net.drarefen.transaction.tools.TimeSyncTask;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.TradeResult;
import net.drarefen.transaction.ui.LoadErrorActivity;
import net.drarefen.transaction.ui.OldClientActivity;
import net.drarefen.transaction.ui.accounts.fragments.ChangePasswordFragment;
import net.drarefen.transaction.ui.accounts.fragments.LoginFragment;
import net.drarefen.transaction.ui.accounts.fragments.MigrationFragment;
import net.drarefen.transaction.ui.trade.OneClickDisclaimerDialog;
import net.drarefen.transaction.ui.trade.RiskWarningDisclaimerDialog;
import net.drarefen.transaction.ui.widgets.OtpProcessDialog;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

/**
 * Acts as the button listener for the requote dialog and as the terminal's callback for
 * onAccountMissing and onLoginUnknown.
 */
public abstract class MetaTraderBaseActivity extends BaseActivity implements DialogInterface.OnClickListener, Terminal.TerminalCallback {
    /**
     * Set by requoteListener and read by onClick, which clears it after a handled button. A new
     * requote overwrites it, and onDestroy also clears it; null means no requote is pending.
     */
    private TradeResult pendingTradeResult = null;
    /**
     * Request id echoed back in the publishes from onClick; it starts at -1 and is not reset after
     * a click.
     */
    private int pendingRequestId = -1;
    /**
     * Never assigned in this class. Most navigation methods here return false when it is null.
     */
    protected FragmentRouter fragmentRouter;
    /**
     * Holds the current toolbar action mode. The finish override in startActionMode resets it to
     * null, and onStop finishes it.
     */
    protected ActionMode actionMode;

    /**
     * Subscribed to topic 1002 between onCreate and onDestroy; after the toast it shuts down the
     * current terminal's network, if there is one.
     */
    protected final MessageHandler invalidServerListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            Toast.makeText(MetaTraderBaseActivity.this, R.string.invalid_server, Toast.LENGTH_LONG).show();
            TerminalNetwork network = Terminal.current();
            if (network != null)
                network.networkShutdown();
        }
    };

    /**
     * Topic 1 handler; the action is the connection status passed on to onConnectionStatusChanged.
     */
    protected final MessageHandler connectionListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            onConnectionStatusChanged(action, parameter);
        }
    };

    /**
     * Records the running version before warning, so isOldClient makes later initTerminal calls
     * send the user to OldClientActivity.
     */
    protected final MessageHandler oldClientListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            saveOldClientVersion();
            showOldClientWarning();
        }
    };

    protected final MessageHandler authResultListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            // Only actions 0 and 2 add a toast; every action, including others, still reopens the
            // login form below.
            switch (action) {
                case 0:
                    Toast.makeText(MetaTraderBaseActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(MetaTraderBaseActivity.this, R.string.invalid_certificate_password, Toast.LENGTH_SHORT).show();
                    break;
            }

            Terminal t = Terminal.current();
            // parameter is used as the login, with -1 meaning a server-only form, and data must be
            // a byte[] server hash or null.
            if (t != null)
                showLogin(parameter, t, (byte[]) data);
        }
    };

    /**
     * Reopens the login form for the current account and server with the OTP flag set; parameter 2
     * also adds an invalid-code toast.
     */
    protected final MessageHandler otpAuthListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            TerminalNetwork t = Terminal.current();
            if (t == null)
                return;

            LoginFragment.showForLogin(MetaTraderBaseActivity.this,
                    t.networkAccountLogin(),
                    t.networkServerHash(), true);

            if (parameter == 2)
                Toast.makeText(MetaTraderBaseActivity.this, R.string.ret_auth_otp_invalid, Toast.LENGTH_SHORT).show();
        }
    };

    protected final MessageHandler otpBindListener = new MessageHandler() {
        // Kept across messages so that a message arriving while the previous dialog is still
        // visible is ignored rather than stacking a second dialog.
        private OtpProcessDialog dialog;
        @Override
        public void onMessage(int action, int parameter, Object data) {
            if (dialog != null && dialog.isVisible())
                return;

            dialog = new OtpProcessDialog();
            dialog.setIcon(R.drawable.ic_otp, R.color.dialog_otp);
            // Action 0 reports a completed bind with only an OK button. Any other action asks the
            // user to bind and adds a details link. If there is no terminal in the action 0
            // branch, the new dialog is dropped without being shown.
            if (action == 0) {
                TerminalNetwork t = Terminal.current();
                if (t == null)
                    return;

                // The account login is formatted into the success string's placeholder.
                String title = String.format(getString(R.string.otp_bind_success), t.networkAccountLogin());
                dialog.setMessage(title + "\n\n"
                                + getString(R.string.otp_first_bind));

                dialog.setOkButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.setMessage(getString(R.string.otp_need_bind));
                dialog.setOkButton(getString(R.string.otp_bind), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TerminalNetwork t = Terminal.current();
                        // Reconnecting with true starts the bind; the dialog is dismissed whether
                        // or not a terminal exists.
                        if (t != null)
                            t.networkConnect(true);
                        dialog.dismiss();
                    }
                });
                dialog.setAlternativeButton(getString(R.string.detail), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resources and configuration are checked so the help link is built only
                        // when a locale is available; the site language code picks the localized
                        // help page.
                        final Resources r = getResources();
                        if (r == null)
                            return;
                        final Configuration c = r.getConfiguration();
                        if (c == null)
                            return;
                        Locale locale = c.locale;
                        final String lang = LocaleUtils.getSiteLanguage(locale);
                        openUrl(
                                "https://www.trading-terminal.example/" + lang + "/mobile-trading/android/help/settings_accounts/otp");
                    }
                });
            }

            // Shown with a null tag, so it cannot be looked up by tag later; the visibility check
            // above is the only guard against duplicates.
            dialog.show(getFragmentManager(), null);

        }
    };

    protected final MessageHandler changePasswordListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            showChangePassword();
        }
    };

    /**
     * Overridable so subclasses can present the password change differently; the default opens
     * ChangePasswordFragment through show2 with true.
     */
    protected void showChangePassword() {
        ChangePasswordFragment.show2(this, true);
    }

    protected final MessageHandler requoteListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            // Only action 10004 carrying a TradeResult is a requote; anything else is ignored and
            // leaves any earlier pending result untouched.
            if (action != 10004 || data == null || !(data instanceof TradeResult)) {
                return;
            }

            // Saved before the dialog is built so onClick can resend or reject the same request
            // with its id.
            pendingTradeResult = (TradeResult)data;
            pendingRequestId = parameter;

            Context context = MetaTraderBaseActivity.this;
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(R.string.request_requoted);

            StringBuilder priceText = new StringBuilder();
            // Text is the bid and ask joined by a slash, each formatted with the result's digit
            // count.
            priceText.append(NumberFormatter.formatPrice(pendingTradeResult.bid, pendingTradeResult.digits)).append("/").append(NumberFormatter.formatPrice(pendingTradeResult.ask, pendingTradeResult.digits));

            View view = View.inflate(context, R.layout.dialog_requote, null);
            final TextView title = (TextView)view.findViewById(R.id.title);
            if (title != null) {
                title.setText(pendingTradeResult.action.getTitle());
            }
            final TextView prices = (TextView)view.findViewById(R.id.prices);
            if (prices != null) {
                prices.setText(priceText.toString());
            }

            b.setView(view);
            // Both buttons report to this activity's onClick, which tells them apart by the which
            // argument.
            b.setNegativeButton(R.string.reject, MetaTraderBaseActivity.this);
            b.setPositiveButton(R.string.accept, MetaTraderBaseActivity.this);
            AlertDialog dialog = b.create();

            // A finishing activity cannot show a dialog, so the alerts are skipped. The pending
            // result stays stored until a later requote, a click or onDestroy.
            if (!isFinishing()) {
                dialog.show();
                // The layout is set after show so the full-width window is not replaced by the
                // dialog's default size.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // An unset setting reads as 2.
                final int vibrateFlag = Settings.getInt("GCM.Vibration", 2);
                // 2 always vibrates, 1 only when the ringer is in vibrate mode
                if ((vibrateFlag == 2) || ((vibrateFlag == 1) && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
                    Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Pattern: no delay, 100 ms on, 100 ms off, 100 ms on, giving two short
                    // pulses; -1 means it does not repeat.
                    long[] pattern = {0, 100, 100, 100};
                    vibrator.vibrate(pattern, -1);
                }
                SoundPlayer.playSound(2, context);
            }
        }
    };

    /**
     * Subscribed to topic 2 by startTerminal and removed in onDestroy. It logs account type and
     * trading mode for analytics.
     */
    protected final MessageHandler accountTypeListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            TerminalTrade t = Terminal.current();
            if (t == null) return;

            final AccountRecord accountRecord = AccountsBase.getInstance().accountCurrent();
            if (accountRecord != null) {
                // The first matching flag wins in the order demo, investor, contest, preliminary;
                // for example, an account flagged both demo and contest is logged as demo. With no
                // flag set, it is logged as real.
                if (accountRecord.demo)
                    ApiService.logNamedValue("type", "demo");
                else if (accountRecord.investor)
                    ApiService.logNamedValue("type", "investor");
                else if (accountRecord.contest)
                    ApiService.logNamedValue("type", "contest");
                else if (accountRecord.preliminary)
                    ApiService.logNamedValue("type", "preliminary");
                else
                    ApiService.logNamedValue("type", "real");
            }
            // Mode is logged even when there is no current account record.
            final String typeMode = t.tradeAllowedHedge() ? "hedge" : "netting";
            ApiService.logNamedValue("mode", typeMode);
        }
    };

    protected final MessageHandler invalidCertificateListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            // The Holo Light wrapper gives this dialog a fixed theme regardless of the activity's
            // own theme.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(MetaTraderBaseActivity.this, android.R.style.Theme_Holo_Light);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(R.string.invalid_certificate);
            builder.setMessage(R.string.invalid_certificate_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Resources r = getResources();
                    // Each step tolerates null, so a missing configuration still yields a site
                    // language from a null locale instead of returning early.
                    final Configuration c = r == null ? null : r.getConfiguration();
                    final Locale locale = c == null ? null : c.locale;
                    final String lang = LocaleUtils.getSiteLanguage(locale);
                    openUrl("https://www.trading-terminal.example/" + lang + "/mobile-trading/android/help/settings_accounts/extended_authorization");
                }
            });
            AlertDialog dialog = builder.create();
            try{
                // A BadTokenException means the activity window is gone; the dialog is then
                // silently not shown.
                dialog.show();
            } catch (WindowManager.BadTokenException ex) {
            }
        }
    };

    protected final MessageHandler certificateImportListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            // Navigates to the certificate key screen with no arguments; false from the router is
            // ignored.
            handleTransaction(MainScreen.CERTIFICATE_KEY, null);
        }
    };

    protected final MessageHandler migrationListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            // Tablets show the migration screen as a dialog fragment. Phones push it into the
            // router, where nothing happens if the router is null.
            if (DeviceUtils.isTablet()) {
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) {
                    return;
                }
                MigrationFragment migrationFragment = new MigrationFragment();
                migrationFragment.show(fragmentManager, null);
            } else {
                final MigrationFragment fragment = new MigrationFragment();
                showFragment(fragment, null);
            }
        }
    };

    protected final MessageHandler importCertificateListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            showCertificateImportDialog();
        }
    };

    protected final MessageHandler invalidCertPasswordListener = new MessageHandler() {
        @Override
        public void onMessage(int action, int parameter, Object data) {
            // After a wrong transfer password, the toast is followed by the same import dialog so
            // the user can retry.
            Toast.makeText(MetaTraderBaseActivity.this, R.string.invalid_certificate_password, Toast.LENGTH_SHORT).show();
            showCertificateImportDialog();
        }
    };

    private void saveOldClientVersion() {
        // Stores the running version code under the key isOldClient reads; any build with the same
        // or a lower code is then treated as old.
        Settings.putInt("OldCLient", ExceptionHandler.getVersionCode());
    }

    /**
     * parameter 4 is what onResume passes when it replays the current status, so in the status 4
     * branch it separates a replay from a live event. Replayed: onResume with status 4 gives (4,
     * 4), which only saves the last account and refreshes the menu. Live: a published (4, 0) also
     * applies launch parameters and checks the risk warning.
     */
    private void onConnectionStatusChanged(int action, int parameter) {
        switch (action) {
            case 0:
                // For statuses 0 to 3 the menu is refreshed only on the onResume replay.
                if (parameter == 4)
                    invalidateOptionsMenu();
                onTerminalDisconnected();
                break;
            case 1:
            case 2:
            case 3:
                if (parameter == 4)
                    invalidateOptionsMenu();
                onTerminalReady();
                break;
            case 4:
                final Terminal t = Terminal.current();
                if (t != null) {
                    Terminal.LaunchParams urlData = Terminal.getLaunchParams();
                    // Launch parameters are applied only after the terminal accepts them through
                    // handleUrl, and never on a replay.
                    if ((urlData != null) && (parameter != 4)
                            && t.handleUrl(urlData))
                        applyLaunchParams(urlData);

                    final byte[] hash = t.networkServerHash();
                    // The last account and server are stored together only when a server hash
                    // exists, so the two settings stay in step.
                    if (hash != null) {
                        Settings.putLong("Main.LastAccount",
                                t.networkAccountLogin());
                        Settings.putString("Main.LastServer",
                                NumberFormatter.hashToString(hash));
                    }
                }
                // Inside this branch action is 4, so this is true exactly when the event is not an
                // onResume replay.
                if (action != parameter) {
                    checkRiskWarning();
                }
                invalidateOptionsMenu();
                break;
        }
        // Called for every action, including values no case matches.
        onStatusChanged(action);
    }

    /**
     * Called only after the terminal's handleUrl accepted the launch parameters.
     */
    protected abstract void applyLaunchParams(Terminal.LaunchParams urlData);

    /**
     * Empty hooks for subclasses; onStatusChanged runs after the switch for every status.
     */
    protected void onStatusChanged(int action) {
    }

    protected void onTerminalReady() {
    }

    protected void onTerminalDisconnected() {
    }

    /**
     * Returns false after finishing this activity in favour of an error or update screen.
     * startTerminal then skips chat and session start. A null terminal or queued messages open
     * LoadErrorActivity; an old client opens OldClientActivity.
     */
    private boolean initTerminal() {
        final Terminal terminal = createTerminal();
        if (terminal == null || MessageList.hasMessages()) {
            // load_error
            startActivity(new Intent(this, LoadErrorActivity.class));
            finish();
            // The journal is flushed only on the load error path, before the process may end.
            Journal.flush();
            return false;
        }

        if (isOldClient()) {
            // Activity old client
            startActivity(new Intent(this, OldClientActivity.class));
            finish();
            return false;
        }

        // Time sync starts only when the terminal came up and the client is current.
        new TimeSyncTask(getResources()).execute();
        return true;
    }

    /**
     * Asks for the numeric transfer password, masked as typed. OK starts a connection with it on a
     * new thread, which keeps accountsConnect off the UI thread.
     */
    private void showCertificateImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.certificate_import);
        builder.setMessage(R.string.certificate_transfer_password);
        RobotoEditText editText = new RobotoEditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(editText);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editable passwordEditable = editText.getText();
                // A null text returns without dismissing or connecting.
                if (passwordEditable == null)
                    return;
                final String password = passwordEditable.toString();
                dialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final TerminalCertificates terminalCertificates = Terminal.current();
                        if (terminalCertificates != null) {
                            final AccountRecord accountRecord = AccountsBase.getInstance().accountCurrent();
                            if (accountRecord != null) {
                                // The current account's password flag is passed to the terminal
                                // before connecting with the transfer password; with no current
                                // account, it connects anyway.
                                terminalCertificates.accountHasPassword(accountRecord.hasPassword);
                            }
                            AccountsBase.getInstance().accountsConnect(password);
                        }    
                    }
                }).start();                
            }
        });

        Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
        }
    }

    /**
     * Overridable factory. A failing native library link gives UnsatisfiedLinkError, which becomes
     * null and is treated by initTerminal as a load error.
     */
    protected Terminal createTerminal() {
        try {
            return Terminal.initialize(this, this);
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /**
     * On phones, the login form is suppressed while the OTP bind screen is on top of the router;
     * tablets always show it.
     */
    private void showLogin(long login, Terminal t, byte[] selectedHash) {
        if (t == null)
            return;

        boolean isOtpBindFragment = fragmentRouter != null
                && fragmentRouter.peekEntry() instanceof MainScreen
                && ((MainScreen) fragmentRouter.peekEntry()).ordinal() == MainScreen.OTP_BIND.ordinal();

        if (DeviceUtils.isTablet() || !isOtpBindFragment) {
            // A given hash with login -1 opens a server-only form for that server. A given hash
            // with a login opens that account. A null hash uses the current terminal's login and
            // server.
            if (selectedHash != null) {
                if (login != -1) {
                    LoginFragment.showForLogin(this, login, selectedHash, false);
                } else {
                    LoginFragment.showForServer(this, ServersBase.get(selectedHash));
                }
            } else {
                LoginFragment.showForLogin(this, t.networkAccountLogin(), t.networkServerHash(), false);
            }
        }
    }

    protected void showOldClientWarning() {
        showOldClientDialog(this);
    }

    /**
     * Static so it can be raised from any Context; a null context does nothing. The dialog cannot
     * be cancelled, and both buttons end the process, so the user cannot continue with this build.
     */
    public static void showOldClientDialog(final Context context) {
        if (context == null) return;

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.old_client);
        builder.setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tries the app store page first, then falls back to a web page. If neither can be
                // opened, the error is ignored and the process is killed anyway.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent.setData(Uri.parse("https://www.trading-terminal.example/ru/mobile-trading/android"));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                    }
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.close_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setCancelable(false);
        try {
            builder.show();
        } catch (WindowManager.BadTokenException ex) { }
    }

    /**
     * 0 means the version was never flagged. For example, flagged at 120: builds 120 and below
     * count as old, and an update to 121 clears the block without resetting the setting.
     */
    protected boolean isOldClient() {
        int oldClientVersion = Settings.getInt("OldCLient", 0);
        return oldClientVersion != 0 && ExceptionHandler.getVersionCode() <= oldClientVersion;
    }

    /**
     * Returns true only when one-click trading is already enabled. Otherwise it shows the
     * disclaimer, unless it was accepted before or regulation protection is on, and returns false,
     * so the caller must not trade now.
     */
    public boolean checkOneClickTrading() {
        final TerminalTrade t = Terminal.current();
        if (t == null) return false;

        if (t.isOneClickTradingEnable()) return true;

        if (!t.isOneClickTradingAccepted() && !t.tradeRegulationProtect()) {
            showOneClickDisclaimer(null);
        }
        return false;
    }

    /**
     * Order matters: initTerminal must succeed before chat, session and account-type handling
     * start. Returns false when the activity has just been finished for an error or update screen.
     */
    protected boolean startTerminal() {
        super.onStart();
        if (!initTerminal())
            return false;

        ChatManager.getDefault().onStart2();
        ApiService.onSessionStart();
        // The hasHandler check keeps repeated starts from subscribing the same handler twice;
        // onDestroy removes it once.
        if (!Publisher.hasHandler((short) 2, accountTypeListener)) {
            Publisher.subscribe((short) 2, accountTypeListener);
        }
        Connectivity.update();
        return true;
    }


    /**
     * Show chat with specific user.
     * @param context - Activity that provides use context
     * @param chatId - specific chat to open
     * @param forwardedMessage - message to forward into send box
     */
    public boolean openChat(MetaTraderBaseActivity context, long chatId, String forwardedMessage) {

        // Returns false only when there is no chat manager. Otherwise a direct lookup is tried
        // first. If that cannot open the chat, the lookup is queued on the chat thread and true is
        // returned before the outcome is known.
        final ChatManager chatManager = ChatManager.getDefault();
        if (chatManager == null) {
            return false;
        }


        ChatDialog dialog = chatManager.getDialogById(chatId);

        boolean sended = sendChatMessage(context, dialog, forwardedMessage);
        if (sended)
            return true;
        // The weak reference lets the queued task skip its work when the activity has been
        // collected.
        final WeakReference<MetaTraderBaseActivity> self = new WeakReference<MetaTraderBaseActivity>(this);

        chatManager.runInChatThread2(new ChatLookupTask(this, self, chatManager, chatId, forwardedMessage));
        return true;

    }

    /**
     * Returns false for a null or finishing context and for a null dialog. Otherwise it opens the
     * chat screen on that context with the dialog id and the text for the send box. It returns
     * true even if the router refused the screen.
     */
    final boolean sendChatMessage(MetaTraderBaseActivity context, ChatDialog dialog, String forwardedMessage) {
        if (context != null && !context.isFinishing()) {
            Bundle args = new Bundle();
            if (dialog == null)
                return false;
            args.putLong("chat_id", dialog.id);
            args.putString("chat_send", forwardedMessage);
            context.handleTransaction(MainScreen.CHAT, args);
            return true;
        }
        return false;
    }

    public boolean openMessageInBrowser(ChatMessage message) {
        // A null message or id 0 has no web page, so nothing is opened.
        if (message == null || message.id == 0)
            return false;

        final Resources resources = getResources();
        if (resources == null) {
            return false;
        }
        final Configuration config = resources.getConfiguration();
        if (config == null) {
            return false;
        }
        final Locale locale = config.locale;
        final String country = LocaleUtils.getSiteLanguage(locale);
        try {
            // The path is the site language code followed by the message id; openUrl then appends
            // the UTM query.
            final String url = "https://www.trading-community.example/" + country + "/messaging/" + message.id;
            openUrl(url);
            return true;
        } catch (ActivityNotFoundException ex) {
            Journal.add("Chat", "no browser to show mql site");
        } catch (SecurityException e) {
            Journal.add("Terminal", "unable to start activity: " + e.getMessage());
        }
        return false;
    }

    public void openUrl(final String baseUrl) {
        openUrlWithUtm(baseUrl, false);
    }

    /**
     * Builds a query-only Uri, so its text starts with a question mark and is appended directly to
     * baseUrl. baseUrl should therefore carry no query of its own. For example, baseUrl ending in
     * /path becomes /path?utm_medium=special&utm_source=…; the campaign goes first when set. With
     * utmOptOut the suffix is empty and baseUrl is opened unchanged.
     */
    public void openUrlWithUtm(final String baseUrl, boolean utmOptOut) {
        final String url;

        if (utmOptOut) {
            url = "";
        } else {
            final Uri.Builder builder = new Uri.Builder();
            final TerminalNetwork terminalNetwork = Terminal.current();
            final String campaign = Settings.getString("Preferential.UtmCampaign", null);
            // Source falls back to a fixed default when no preferential source is stored; campaign
            // and link are added only when non-empty.
            final String source = Settings.getString("Preferential.UtmSource", "mt5 android terminal");
            final String link = terminalNetwork != null ? terminalNetwork.networkLinkId() : null;

            if (!TextUtils.isEmpty(campaign)) {
                builder.appendQueryParameter("utm_campaign", campaign);
            }
            builder.appendQueryParameter("utm_medium", "special");
            builder.appendQueryParameter("utm_source", source);
            if (!TextUtils.isEmpty(link)) {
                builder.appendQueryParameter("utm_link", link);
            }
            builder.appendQueryParameter("utm_codepage", LocaleUtils.getCodepage());

            url = builder.toString();
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(baseUrl + url));
            // A missing browser is ignored silently; a SecurityException is only logged, and no
            // error reaches the caller.
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        } catch (SecurityException e) {
            Journal.add("Terminal", "unable to start activity: " + e.getMessage());
        }
    }

    /**
     * Dismisses any popup before navigating, even when the router then refuses; false when there
     * is no router or popAndNavigate fails.
     */
    public boolean openFragment(MainScreen fragment, Bundle args) {
        dismissPopup();
        return (fragmentRouter != null) && fragmentRouter.popAndNavigate(fragment, args);
    }

    /**
     * Returns to an existing screen via rewindTo rather than pushing a new one.
     */
    public boolean switchFragment(MainScreen fragment) {
        dismissPopup();
        return (fragmentRouter != null) && fragmentRouter.rewindTo(fragment);
    }

    /**
     * Unlike openFragment, the popup is dismissed only after a successful push, so a refused push
     * leaves it open.
     */
    public boolean showFragment(Fragment fragment, Bundle args) {
        if (fragmentRouter != null && fragmentRouter.pushFragment(fragment, args)) {
            dismissPopup();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true even when no terminal exists and nothing is shown. Tablets get a dialog with
     * the account and server as arguments, and the dismiss listener is attached only there, after
     * show. Phones open the one-click screen through the router.
     */
    public boolean showOneClickDisclaimer(OneClickDisclaimerDialog.DismissListener dismissListener) {
        final TerminalNetwork terminal = Terminal.current();
        if (terminal == null) {
            return true;
        }

        final long accountLogin = terminal.networkAccountLogin();
        final String serverName = terminal.networkServerName();

        final Bundle args = new Bundle();
        args.putLong("account", accountLogin);
        args.putString("server", serverName);

        if (DeviceUtils.isTablet()) {
            final OneClickDisclaimerDialog oneClickDisclaimerDialog = new OneClickDisclaimerDialog();
            oneClickDisclaimerDialog.setArguments(args);
            oneClickDisclaimerDialog.show(getFragmentManager(), null);
            if (dismissListener != null) {
                oneClickDisclaimerDialog.setDismissListener(dismissListener);
            }
        } else {
            fragmentRouter.showScreen(MainScreen.ONE_CLICK_TRADING, args);
        }
        return true;
    }

    /**
     * Returns false only when risk was already accepted. It returns true both when nothing could
     * be checked (no terminal) and when the warning was shown, on tablets as a dialog and on
     * phones as a router screen.
     */
    protected boolean showRiskWarning() {
        final Terminal terminal = Terminal.current();
        if (terminal == null) {
            return true;
        }

        if (terminal.isRiskAccepted()) {
            return false;
        }

        final long accountLogin = terminal.networkAccountLogin();
        final String serverName = terminal.networkServerName();

        final Bundle args = new Bundle();
        args.putLong("account", accountLogin);
        args.putString("server", serverName);

        if (DeviceUtils.isTablet()) {
            final RiskWarningDisclaimerDialog riskWarningDisclaimerDialog = new RiskWarningDisclaimerDialog();
            riskWarningDisclaimerDialog.setArguments(args);
            riskWarningDisclaimerDialog.show(getFragmentManager(), null);
        } else {
            fragmentRouter.showScreen(MainScreen.RISK_WARNING, args);
        }
        return true;
    }

    /**
     * Overridable hook called from the status 4 branch; the result of showRiskWarning is ignored.
     */
    protected void checkRiskWarning() {
        showRiskWarning();
    }

    @Override
    public void onAccountMissing(final Terminal terminal, final long login, final String serverName) {
        // Non-positive logins and missing data are ignored; the server hash lookup and login form
        // run on the UI thread.
        if (login <= 0 || terminal == null || serverName == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] serverHash = ServersBase.getInstance().getServerHash(serverName);
                if (serverHash != null)
                    showLogin(login, terminal, serverHash);
                else
                    Journal.add("UrlScheme", "server not found");
            }
        });
    }

    @Override
    public void onLoginUnknown(Terminal terminal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only phones jump to the accounts list; on tablets nothing happens.
                if (!DeviceUtils.isTablet())
                    handleTransaction(MainScreen.ACCOUNTS_LIST, null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing the pending result makes a late dialog click end at onClick's null check. The
        // unsubscribes match the handlers added in onCreate and startTerminal.
        super.onDestroy();
        pendingTradeResult = null;
        Publisher.unsubscribe((short) 2, accountTypeListener);
        Publisher.unsubscribe((short) 1, connectionListener);
        Publisher.unsubscribe((short) 1001, authResultListener);
        Publisher.unsubscribe((short) 1002, invalidServerListener);
    }

    @Override
    protected void onPause() {
        // These mirror the onResume subscriptions, so these handlers receive events only while the
        // activity is in the foreground.
        super.onPause();
        Publisher.unsubscribe((short) 1005, oldClientListener);
        Publisher.unsubscribe((short) 1016, otpAuthListener);
        Publisher.unsubscribe((short) 27, requoteListener);
        Publisher.unsubscribe((short) 1011, invalidCertificateListener);
        Publisher.unsubscribe((short) 1010, certificateImportListener);
        Publisher.unsubscribe((short) 47, migrationListener);
        Publisher.unsubscribe((short) 8, changePasswordListener);
        Publisher.unsubscribe((short) 1017, otpBindListener);
        Publisher.unsubscribe((short) 1021, importCertificateListener);
        Publisher.unsubscribe((short) 7, invalidCertPasswordListener);

        // The journal is flushed on every pause.
        Journal.flush();
        System.runFinalization();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must match the onPause list exactly, or a handler would be subscribed twice or left
        // subscribed after pause.
        Publisher.subscribe((short) 1005, oldClientListener);
        Publisher.subscribe((short) 1016, otpAuthListener);
        Publisher.subscribe((short) 27, requoteListener);
        Publisher.subscribe((short) 1011, invalidCertificateListener);
        Publisher.subscribe((short) 1010, certificateImportListener);
        Publisher.subscribe((short) 47, migrationListener);
        Publisher.subscribe((short) 8, changePasswordListener);
        Publisher.subscribe((short) 1017, otpBindListener);
        Publisher.subscribe((short) 1021, importCertificateListener);
        Publisher.subscribe((short) 7, invalidCertPasswordListener);

        TerminalNetwork t = Terminal.current();
        // Replays the current status with parameter 4 so menus and hooks catch up on changes
        // missed while paused, without reapplying launch parameters or the risk check.
        if (t != null)
            onConnectionStatusChanged(t.networkConnectionStatus(), 4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Chat is stopped and its caches saved, and any popup anchor and action mode are cleared
        // before the terminal is released. The release flag is true when the activity is not
        // finishing.
        final ChatManager chatManager = ChatManager.getInstance(this);

        chatManager.onStop2();
        chatManager.saveCaches2();
        anchorPopup(null, null);
        if (actionMode != null) {
            actionMode.finish();
        }
        ApiService.wakeWorker();
        Terminal.release(!isFinishing());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final TerminalTrade t = Terminal.current();
        // No terminal or no pending requote means the click does nothing.
        if (t == null || pendingTradeResult == null)
            return;

        switch (which) {
            // Reject is published with code 10020, the request id and the result on both topic 27
            // and topic 1013.
            case DialogInterface.BUTTON_NEGATIVE:
                Publisher.publish(27, 10020, pendingRequestId, pendingTradeResult);
                Publisher.publish(1013, 10020, pendingRequestId, pendingTradeResult);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Accepting resends at the fresh quote: type 0 takes the ask and type 1 the bid.
                // For example, bid 1.1000 and ask 1.1002 with type 0 resend at 1.1002. Other types
                // return early and leave the pending result set.
                switch (pendingTradeResult.action.type) {
                    case 0:
                        pendingTradeResult.action.price = pendingTradeResult.ask;
                        break;
                    case 1:
                        pendingTradeResult.action.price = pendingTradeResult.bid;
                        break;
                    default:
                        return;
                }
                final int retCode = t.tradeRequestSend(pendingTradeResult.action);
                // A positive return code is published on topic 27 with 1000000 and the request id;
                // zero or negative is only logged.
                if (retCode > 0)
                    Publisher.publish(27, 1000000, pendingRequestId, retCode);
                else
                    Journal.debug("Trade", "requote error");
                break;
            default:
                break;
        }

        // Reached after reject, after a resend attempt and for other buttons, so one requote is
        // answered at most once.
        pendingTradeResult = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null stops the superclass from restoring saved state, such as fragments, so the
        // activity always starts fresh.
        super.onCreate(null);
        // On Lollipop tablets the status bar takes the navigation colour; lookup failures leave
        // the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && DeviceUtils.isTablet()) {
            try {
                getWindow().setStatusBarColor(getResources().getColor(R.color.nav_bar_background));
            } catch (NullPointerException | IllegalStateException | Resources.NotFoundException ex) {
            }
        }
        // These three stay subscribed for the whole activity lifetime, matching the removals in
        // onDestroy.
        Publisher.subscribe((short) 1, connectionListener);
        Publisher.subscribe((short) 1001, authResultListener);
        Publisher.subscribe((short) 1002, invalidServerListener);
    }

    @Override
    public boolean handleTransaction(MainScreen fragment, Bundle args) {
        // Like showFragment, but for a MainScreen through showScreen; the popup is dismissed only
        // when the router accepts the screen.
        if (fragmentRouter != null && fragmentRouter.showScreen(fragment, args)) {
            dismissPopup();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        // Without an action bar the title is dropped. A null title clears it. Otherwise the whole
        // text is set in typeface 2 through FontSpan.
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        if (text == null) {
            actionBar.setTitle(null);
            return;
        }
        final Typeface typeface = FontLoader.getTypeface(2, MetaTraderBaseActivity.this);
        final SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new FontSpan(typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        try {
            actionBar.setTitle(spannableString);
        } catch (IllegalArgumentException ex) {
            actionBar.setTitle(text.toString());
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Only one action mode is kept: the previous one is finished, and its finish override
        // clears the field, before the new one is assigned.
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = new ToolbarActionMode(this, getToolbar(), callback) {
            @Override
            public void finish() {
                // Clearing the field before super.finish keeps actionMode from pointing at a
                // finished mode, so onStop will not finish it again.
                actionMode = null;
                super.finish();
            }
        };
        return actionMode;
    }

    @Override
    public void setTitle(int title) {
        // Routed through the CharSequence overload so resource titles also get the custom font.
        setTitle(getString(title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Before API 18 the superclass sees the condensed title as a plain String; the original
        // value is restored afterward and the result passed back.
        if (item != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                && item.getTitleCondensed() != null) {
            final CharSequence condensed = item.getTitleCondensed();
            item.setTitleCondensed(condensed.toString());
            final boolean result = super.onMenuItemSelected(featureId, item);
            item.setTitleCondensed(condensed);
            return result;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Applies one typeface, and optionally a pixel text size, in both draw and measure, so the
     * measured width matches what is drawn. A size of -1 from the one-argument constructor keeps
     * the paint's own size.
     */
    public static class FontSpan extends MetricAffectingSpan {
        private final Typeface type;
        private final int size;

        public FontSpan(Typeface type) {
            this.type = type;
            size = -1;
        }

        public FontSpan(Typeface type, int size) {
            this.type = type;
            this.size = size;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (size >= 0)
                ds.setTextSize(size);
            ds.setTypeface(type);
            // The subpixel flag is ORed in so any flags already set on the paint are kept.
            ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            if (size >= 0)
                paint.setTextSize(size);
            paint.setTypeface(type);
            // Measurement gets the same changes as drawing, which keeps line breaks and widths
            // consistent.
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
