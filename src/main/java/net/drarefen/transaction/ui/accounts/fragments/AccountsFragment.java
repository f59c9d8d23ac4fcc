/*
 * Shows the stored trading accounts in a list whose header row describes the current account: its
 * login and server, balance, access point, leverage and an account-type mark. The current account
 * is held as a login plus server hash in fields, which refreshView reads from the terminal.
 * bindCurrentAccount then fills the header and builds deposit and withdrawal URLs from the
 * account's group, and addMenuItems reads those fields to choose which menu items to add.
 * Publisher listeners subscribed in onStart and removed in onStop drive refreshes on trade,
 * account, connection and network events. Row taps log in, and long taps offer login, delete or an
 * AccountInfoDialog with the account's details.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.TerminalNetwork;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.AccountUrlBuilder;
import net.drarefen.transaction.tools.LinkHelper;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ConGroupRecord;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.types.TradeInfoRecord;
import net.drarefen.transaction.ui.accounts.AccountsAdapter;
import net.drarefen.transaction.ui.accounts.AccountsList;
import net.drarefen.transaction.ui.common.ActionDialog;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

/**
 * Displays the list of accounts
 */
public class AccountsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
                                                              AccountsAdapter.AccountActionListener,
                                                              View.OnClickListener
{
    /**
     * Fragment-manager tag under which onInfoClicked shows the AccountInfoDialog.
     */
    private static final String ACCOUNT_INFO_TAG = "account_info";

    /**
     * Created in onCreateView and reloaded with the current server hash and login, so it is null
     * until the fragment's view exists.
     */
    private AccountsAdapter    accountsAdapter;
    private AccountsList       accountsList;
    /**
     * Header row added to accountsList in onCreateView; bindCurrentAccount and onViewCreated look
     * up its child views here rather than in the fragment root.
     */
    private View               currentAccountView; // inflated during the creating of views
    /**
     * Built by bindCurrentAccount from the account's group; when null or empty, addMenuItems adds
     * no deposit or withdrawal item. Both URLs are cleared whenever the current account is left,
     * changed or deleted.
     */
    private String             depositUrl;
    private String             withdrawalUrl;

    /**
     * Refreshes the view on trade and account updates
     **/
    private final MessageHandler tradeRefreshListener = new MessageHandler()
    {
        @Override
        public void onMessage(final int param1, final int param2, final Object data)
        {
            // Each of the three subscribed event codes re-reads login and server hash from the
            // terminal and rebinds the whole view, so they share this one handler.
            refreshView();
        }
    };

    /**
     * Resets the current account and reloads the list of accounts
     */
    protected final MessageHandler accountsChangedListener = new MessageHandler()
    {
        @Override
        public void onMessage(final int param1, final int param2, final Object data)
        {
            // Clearing the fields first makes bindCurrentAccount(null, 0, 0) take its empty branch
            // and hide the header details; the adapter then reloads with a null hash and login 0,
            // that is with no current account.
            login = 0;
            depositUrl = null;
            withdrawalUrl = null;
            serverHash = null;

            bindCurrentAccount(null, 0, 0);
            accountsAdapter.reloadAccounts(serverHash, login);
        }
    };

    /**
     * Connection status was changed in terminal
     */
    protected final MessageHandler connectionChangedListener = new MessageHandler()
    {
        @Override
        public void onMessage(final int param1, final int param2, final Object data)
        {
            // param1 carries the new status. Comparing with the last bound status skips rebuilding
            // the menu and header on repeated reports of the same status; bindCurrentAccount
            // stores the new value in connectionStatus once it reaches the account details.
            final int status = param1;
            if(connectionStatus != status)
            {
                refreshOptionsMenu();
                refreshCurrentAccount(status);
            } // if(connectionStatus != status)
        }
    };

    /**
     * Updates only the balance text, and uses the terminal's own connection status rather than the
     * message parameters.
     */
    protected final MessageHandler networkStatusListener = new MessageHandler()
    {
        @Override
        public void onMessage(final int param1, final int param2, final Object data)
        {
            final TerminalNetwork network;
            network = Terminal.current();
            if(network != null)
                updateBalance(network.networkConnectionStatus());
        }
    };

    /**
     * Buffer that terminal.tradeGetInfo fills in updateBalance; the balance is read from it only
     * after that call reports success.
     */
    private TradeInfoRecord tradeInfo = new TradeInfoRecord();

    /**
     * Starts at -1, outside the statuses 0 to 4 handled in bindCurrentAccount, so the first
     * connection message with any of those statuses differs from it and triggers a refresh.
     */
    private int    connectionStatus = -1;
    /**
     * Together with login this identifies the current account; null and 0 mean none. Set from the
     * terminal in refreshView and cleared on account changes or deletion.
     */
    private byte[] serverHash       = null;
    private long   login            = 0;
    /**
     * Currency of the bound account; while it is empty, updateBalance shows an empty balance.
     */
    private String currency         = "";

    private void loginToAccount(final long login, final byte[] serverHash)
    {
        // Clears the URLs and rebuilds the menu before the login screen opens, so deposit and
        // withdrawal items of the previous account are not offered while switching.
        depositUrl = null;
        withdrawalUrl = null;
        refreshOptionsMenu();
        LoginFragment.showForLogin(getMainActivity(), login, serverHash, false);
    } // private void loginToAccount(final long login, final byte[] serverHash)

    private void confirmDeleteAccount(final long login, final byte[] serverHash)
    {
        // Nothing is shown when the fragment is detached from its activity, since the builder
        // needs a context.
        final Activity activity;
        activity = getActivity();
        if(activity == null)
            return;

        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_account_title);
        // The login is formatted as an int, that is from its low 32 bits.
        builder.setMessage(String.format(getString(R.string.delete_account_message), (int)login));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int button)
            {
                // The account is deleted through the terminal only when one exists, but the
                // current-account fields and the menu are reset in either case.
                final TerminalNetwork network;
                network = Terminal.current();
                if(network != null)
                    network.accountsDelete(login, serverHash);
                AccountsFragment.this.login = 0;
                AccountsFragment.this.depositUrl = null;
                AccountsFragment.this.withdrawalUrl = null;
                AccountsFragment.this.serverHash = null;
                refreshOptionsMenu();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int button)
            {
                dialog.cancel();
            }
        });

        // A dialog shown on a finishing activity would have no live window to attach to, so
        // showing is skipped then.
        if(!activity.isFinishing())
            builder.show();
    } // private void confirmDeleteAccount(final long login, final byte[] serverHash)

    private void confirmDeletePassword(final long login)
    {
        final Activity activity;
        activity = getActivity();
        if(activity == null)
            return;

        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_password);
        // Only the message uses the login; the Yes action calls accountsDeletePassword with no
        // arguments.
        builder.setMessage(String.format(getString(R.string.delete_password_message), (int)login));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int button)
            {
                AccountsBase.getInstance().accountsDeletePassword();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int button)
            {
                dialog.cancel();
            }
        });

        if(!activity.isFinishing())
            builder.show();
    } // private void confirmDeletePassword(final long login)

    /**
     * Builds the description line: the access point name, then ", 1:" and the leverage when it is
     * positive, then ", Hedge" when the terminal allows hedging. Example: access point "AP1",
     * leverage 100 and hedging give "AP1, 1:100, Hedge"; with no access point name the text starts
     * with ", ".
     */
    private String describeAccount(final Terminal terminal, final AccountRecord account)
    {
        final StringBuilder sb;
        sb = new StringBuilder();

        final String accessPointName = terminal.networkAccessPointName();
        final boolean hasAccessPoint = !TextUtils.isEmpty(accessPointName);
        final boolean hasLeverage = (0 < account.leverage);

        if(hasAccessPoint)
            sb.append(accessPointName);
        if(hasLeverage)
        {
            sb.append(", ");
            sb.append("1:");
            sb.append(account.leverage);
        } // if(hasLeverage)
        if(terminal.tradeAllowedHedge()) {
            sb.append(", ");
            sb.append("Hedge");
        }
        return sb.toString();
    } // private String describeAccount(final Terminal terminal, final AccountRecord account)

    /** Update the balance of the current account with changed status */
    private void updateBalance(final int status)
    {
        // Updates the balance text of the header. Returns quietly when the fragment has no view or
        // the header has no balance field.
        final View view = getView();
        if(view == null)
            return;

        final TerminalTrade terminal = Terminal.current();
        final TextView balance = (TextView)view.findViewById(R.id.balance);
        if(balance == null)
            return;
        // The balance is shown only when status is at least 3, a currency is known, a terminal
        // exists and tradeGetInfo fills tradeInfo; otherwise the text is cleared. When shown, it
        // is the balance formatted with tradeInfo.digits, a space and the currency.
        if((status < 3) || (tradeInfo == null) || TextUtils.isEmpty(currency) || (terminal == null) || !terminal.tradeGetInfo(tradeInfo))
        {
            balance.setText("");
        }
        else 
        {
            balance.setText(NumberFormatter.formatValue(tradeInfo.balance, tradeInfo.digits) + " " + currency);
        }
    } // private void updateBalance(final int status)

    /**
     * Bind current account info
     *
     * @param status current connection status
     */
    private boolean refreshCurrentAccount(final int status)
    {
        // Binds from the stored fields, so it shows whatever refreshView or a listener last
        // stored.
        return bindCurrentAccount(serverHash, login, status);
    }

    /**
     * Bind specific account for current Account object
     */
    private boolean bindCurrentAccount(final byte[] server, final long login, final int status)
    {
        // Returns true only when an account record was found and bound. It returns false when the
        // fragment has no view, a required header view is missing, no login or server is given, or
        // AccountsBase has no record for them.
        final View root = getView();
        if(root == null)
            return false;
        final Resources res = root.getResources();
        if(res == null)
            return false;

        // The info view is looked up in the fragment root, not in the header row, and description
        // refers to the same TextView.
        final View layout = currentAccountView.findViewById(R.id.current_account_info);
        final TextView balance;
        final TextView user;
        final TextView description;
        final TextView info;
        final TextView currentServer;
        final ImageView accountIcon;
        final ImageView mark;

        balance = (TextView)currentAccountView.findViewById(R.id.balance);
        user = (TextView)currentAccountView.findViewById(R.id.user_name);
        info = (TextView)root.findViewById(R.id.current_ext_info);
        description = info;
        currentServer = (TextView)currentAccountView.findViewById(R.id.current_server);
        accountIcon = (ImageView)currentAccountView.findViewById(R.id.account_icon);
        mark = (ImageView)currentAccountView.findViewById(R.id.mark);

        // The layout view is optional and is checked at each use.
        if((balance == null) || (user == null) || (currentServer == null) || (accountIcon == null) || (mark == null))
            return false;

        // With no login or server, the texts are cleared, the icon, mark and info block are
        // hidden, and currency is emptied so that later balance updates stay blank.
        if((login == 0) || (server == null))
        {
            currency = "";
            user.setText("");
            currentServer.setText("");
            description.setText("");
            accountIcon.setVisibility(View.INVISIBLE);
            mark.setVisibility(View.GONE);
            if(layout != null)
                layout.setVisibility(View.GONE);
            mark.setVisibility(View.GONE);
            return false;
        }

        final ServerRecord server1;
        // The server record is looked up with the hash stored in the account record, not with the
        // server argument.
        final AccountRecord account = AccountsBase.getInstance().accountsGet(login, server);
        if(account == null)
            server1 = null;
        else
            server1 = ServersBase.get(account.serverHash);

        if(account == null)
        {
            currency = "";
            balance.setText("");
            user.setText("");
            currentServer.setText("");
            description.setText("");
            accountIcon.setVisibility(View.INVISIBLE);
            mark.setVisibility(View.GONE);
            if(layout != null) {
                layout.setVisibility(View.GONE);
            }
            return false;
        } // if (account == null)
        else
        {
            if(layout != null)
                layout.setVisibility(View.VISIBLE);
        }
        // Set before updateBalance so that the balance is shown in the newly bound account's
        // currency.
        currency = account.currency; // Saving currency used in terminal to display terminal 'balance'

        final boolean connectedAccount;
        updateBalance(status);

        final StringBuilder sb;
        sb = new StringBuilder();

        // append login and server name
        if((this.login != 0) && (server1 != null) && (server1.name != null))
        {
            sb.append(this.login);
            sb.append(' ');
            sb.append(Character.toChars(8212));
            sb.append(' ');
            sb.append(server1.name);
        }
        currentServer.setText(sb.toString());
        // Stored so that connectionChangedListener can skip repeated reports of the same status.
        connectionStatus = status;

        sb.setLength(0);
        sb.append("access point: ");
        final Terminal terminal = Terminal.current();
        // The account counts as connected only with a lastAccess above zero and status above 3,
        // which among the handled codes is 4. The user name and the mark are shown only then.
        connectedAccount = ((account.lastAccess > 0) && (status > 3));
        if(connectedAccount)
            user.setText(account.name);
        // Only statuses 3 and 4 set the description line, through describeAccount; the other
        // statuses leave it as it was.
        switch(status)
        {
            case 0:
                sb.append(res.getString(R.string.disconnected));
                break;
            case 1:
            case 2:
                sb.append(res.getString(R.string.connecting));
                break;
            case 3:
            case 4:
            {
                final String ap;
                if(terminal == null)
                    ap = null;
                else
                    ap = terminal.networkAccessPointName();
                description.setText(describeAccount(terminal, account));
                if(ap != null)
                    sb.append(ap);
                else
                    sb.append(res.getString(R.string.disconnected));
            }
            break;
        }

        accountIcon.setVisibility(View.VISIBLE);
        ApiService.loadServerIcon(accountIcon, server1, true);

        mark.setVisibility(connectedAccount ? View.VISIBLE : View.GONE);
        // The first matching flag picks the icon: investor, then demo, preliminary, contest; with
        // none set the real-account icon is used.
        if(account.investor)
            mark.setImageResource(R.drawable.ic_account_investor);
        else if(account.demo)
            mark.setImageResource(R.drawable.ic_account_demo);
        else if(account.preliminary)
            mark.setImageResource(R.drawable.ic_account_preliminary);
        else if(account.contest)
            mark.setImageResource(R.drawable.ic_account_contest);
        else
            mark.setImageResource(R.drawable.ic_account_real);

        // When there is no terminal or no group for the account, the URLs kept from earlier are
        // left unchanged. An empty URL in the group sets the field to null.
        if(terminal != null)
        {
            final ConGroupRecord cg = terminal.conGroupOf(account);
            if(cg != null)
            {
                if(!TextUtils.isEmpty(cg.deposit_url))
                    depositUrl = AccountUrlBuilder.buildUrl(account, cg.deposit_url);
                else
                    depositUrl = null;
                if(!TextUtils.isEmpty(cg.withdrawal_url))
                    withdrawalUrl = AccountUrlBuilder.buildUrl(account, cg.withdrawal_url);
                else
                    withdrawalUrl = null;
            }
        }
        // The menu is rebuilt last so that addMenuItems sees the new URLs, login and status.
        refreshOptionsMenu();
        return true;
    } // private boolean bindCurrentAccount(final byte[] server, final long login, final int status)

    /** refresh views */
    private void refreshView()
    {
        // Reads the login and server hash from the terminal and keeps the previous values when
        // there is no terminal. It then reloads the list, toggles the caption and the no-accounts
        // panel, and binds the header.
        final TerminalNetwork network;
        network = Terminal.current();
        final View root = getView();
        if(root == null)
            return;

        if(network != null)
        {
            serverHash = network.networkServerHash();
            login = network.networkAccountLogin();

            if(accountsAdapter != null)
                accountsAdapter.reloadAccounts(serverHash, login);
        }

        final View connectTo = root.findViewById(R.id.connect_to_cation);

        // The connect caption is shown only while the adapter has at least one row.
        if(connectTo != null)
            if(accountsAdapter != null)
                connectTo.setVisibility((accountsAdapter.getCount() > 0) ? View.VISIBLE : View.GONE);

        final View mainView = root.findViewById(R.id.main_view);
        final View noAccounts = root.findViewById(R.id.no_accounts);
        // Example: login 0 and an empty adapter show only the no-accounts panel; any stored login
        // or any row shows the main view.
        if((login == 0) && (accountsAdapter.getCount() <= 0))
        {
            mainView.setVisibility(View.GONE);
            noAccounts.setVisibility(View.VISIBLE);
        }
        else
        {
            mainView.setVisibility(View.VISIBLE);
            noAccounts.setVisibility(View.GONE);
        }

        final int status;
        // Without a terminal, the header is bound as status 0, which is the disconnected case.
        if(network != null)
            status = network.networkConnectionStatus();
        else
            status = 0;
        // Both branches bind the stored serverHash and login with this status.
        if((status >= 2))
            refreshCurrentAccount(status);
        else
            bindCurrentAccount(serverHash, login, status);
    } // private void refreshView()

    @Override
    public void addMenuItems(final Menu menu, final MenuInflater inflater)
    {
        // The OTP, certificates and add-account items are always added; without a terminal, the
        // menu ends after these three.
        final MenuItem miOtp = menu.add(Menu.NONE, R.id.menu_account_otp, Menu.NONE, R.string.otp_menu_title);
        miOtp.setIcon(loadIconDrawable(R.drawable.ic_otp));
        miOtp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        final MenuItem miCertificates = menu.add(Menu.NONE, R.id.menu_account_certificates, Menu.NONE,
                R.string.certificates);
        miCertificates.setIcon(loadIconDrawable(R.drawable.ic_certificates));
        miCertificates.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        final MenuItem miRegister = menu.add(Menu.NONE, R.id.menu_account_add, Menu.NONE, R.string.add_account);
        miRegister.setIcon(loadIconDrawable(R.drawable.ic_add));
        miRegister.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        final TerminalNetwork network;
        network = Terminal.current();
        if(network == null)
        {
            return;
        }
        final int status;
        status = network.networkConnectionStatus();
        // Go online is offered only when disconnected (status 0), and is enabled only when a login
        // is stored.
        if(status == 0)
        {
            final MenuItem miReconnect = menu.add(Menu.NONE, R.id.menu_account_reconnect, Menu.NONE, R.string.go_online);
            if(miReconnect != null)
                miReconnect.setEnabled((login > 0));
        }

        // Deposit and withdrawal items need status 4, a login and a non-empty URL from
        // bindCurrentAccount.
        if((status == 4) && (login > 0))
        {
            if(!TextUtils.isEmpty(depositUrl))
            {
                final MenuItem deposit = menu.add(Menu.NONE, R.id.menu_account_deposit, Menu.NONE, R.string.account_deposit);
                if(deposit != null)
                {
                    deposit.setVisible(true);
                    deposit.setEnabled(true);
                }
            }
            if(!TextUtils.isEmpty(withdrawalUrl))
            {
                final MenuItem withdrawal = menu.add(Menu.NONE, R.id.menu_account_withdrawal, Menu.NONE,
                        R.string.account_withdrawal);
                if(withdrawal != null)
                {
                    withdrawal.setVisible(true);
                    withdrawal.setEnabled(true);
                }
            }
        }
        final MenuItem changePassword = menu.add(Menu.NONE, R.id.menu_account_change_password, Menu.NONE,
                R.string.change_password);
        // Change password needs a login and status 4; delete password below also needs the stored
        // record to report a saved password.
        changePassword.setEnabled((login > 0) && (network.networkConnectionStatus() == 4));

        final MenuItem deletePassword = menu.add(Menu.NONE, R.id.menu_account_delete_password, Menu.NONE,
                R.string.delete_password);

        final AccountRecord account;
        account = AccountsBase.getInstance().accountsGet(login, serverHash);
        deletePassword.setEnabled((account == null) || (!account.hasPassword) ? false
                                                                              : ((login > 0) && (network.networkConnectionStatus() == 4)));

        // Delete account is offered only when a login is stored.
        if(login > 0)
        {
            menu.add(Menu.NONE, R.id.menu_account_delete, Menu.NONE, R.string.delete_account_title);
        }
    } // public void addMenuItems(final Menu menu, final MenuInflater inflater)

    /** Open window with account information */
    @Override
    public void onInfoClicked(final AccountRecord account)
    {
        // The record is passed as a Parcelable under the key "account", which AccountInfoDialog
        // reads back.
        final DialogFragment df = new AccountInfoDialog();
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        df.setArguments(args);
        df.show(getFragmentManager(), ACCOUNT_INFO_TAG);
    }

    @Override
    public void onClick(final View sourceView)
    {
        // Click on the header's info view: shows the dialog for the current account, or nothing
        // when there is no stored record.
        final AccountRecord account;
        account = AccountsBase.getInstance().accountsGet(login, serverHash);
        if(account == null)
            return;

        onInfoClicked(account);
    } // public void onClick(final View sourceView)

    // Creating screen view
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle icicle)
    {
        // The adapter is created here, so it exists only while a view has been created.
        final View root = inflater.inflate(R.layout.fragment_accounts, container, false);
        accountsAdapter = new AccountsAdapter(getActivity());
        accountsAdapter.setActionListener(this);

        accountsList = (AccountsList)root.findViewById(R.id.accounts_list);
        // Inflated without a parent because it is attached as a list header rather than into the
        // layout.
        currentAccountView = inflater.inflate(R.layout.record_current_account, null, false);
        if(accountsList != null)
        {
            registerForContextMenu(accountsList);
            // The header is added before setAdapter, since older ListView versions accept headers
            // only before an adapter is set. Its data is null and it is not selectable.
            accountsList.addHeaderView(currentAccountView, null, false);
            accountsList.setAdapter(accountsAdapter);
        } // if(accountsList != null)

        return root;
    } // public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle icicle)

    /**
     * Executed when user clicks on account from list
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // With a header present, parent.getAdapter() wraps the account adapter, so position counts
        // the header row, and the header's null data yields a null account that is logged and
        // ignored.
        final AccountRecord account = (AccountRecord)parent.getAdapter().getItem(position);
        if(account == null)
        {
            Journal.add("AccountsList", "Can't obtain account info from adapter");
            return;
        }
        loginToAccount(account.login, account.serverHash);
    } // public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        final Terminal terminal = Terminal.current();
        // When the base class handles the item, this returns false without looking at it further.
        if(super.onOptionsItemSelected(menuItem))
            return false;
        switch(menuItem.getItemId())
        {
            case R.id.menu_account_certificates:
                // Tablets show certificates as a dialog fragment; other devices open a separate
                // screen.
                if(DeviceUtils.isTablet())
                    new CertificatesFragment().show(getFragmentManager(), null);
                else
                    openScreenWith(MainScreen.CERTIFICATE_LIST, null);
                break;
            case R.id.menu_account_add:
                RegistrationFragment.openFor(getMainActivity());
                break;
            case R.id.menu_account_reconnect:
                // Reconnect stores the terminal's own login and hash again through
                // networkSetAccount and stops if that fails. Connecting then runs on a new thread,
                // so networkConnect is not called on the UI thread.
                if(terminal != null)
                {
                    final long login;
                    login = terminal.networkAccountLogin();

                    final byte[] serverHash = terminal.networkServerHash();
                    if(!terminal.networkSetAccount(login, null, null, serverHash, true))
                        return false;
                    if(serverHash != null)
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Tells the terminal whether a password is saved for this account
                                // before connecting. If the first connect fails, the account is
                                // added to AccountsBase and connecting is tried once more, only
                                // when that add succeeds.
                                final AccountRecord account = AccountsBase.getInstance().accountsGet(login, serverHash);
                                terminal.accountHasPassword(account != null && account.hasPassword);
                                if(!terminal.networkConnect(login, serverHash, null, null, false, null))
                                {
                                    // connection failed: add the account record and try again
                                    if(AccountsBase.getInstance().accountsAdd(serverHash, "", login, null))
                                        terminal.networkConnect(login, serverHash, null, null, false, null);
                                } // if(!terminal.networkConnect(login, serverHash, null, null, false, null))
                            } // public void run()
                        }).start();
                    refreshOptionsMenu();
                }
                break;
            case R.id.menu_account_delete:
                if(terminal != null)
                {
                    // The dialog returns at once, so refreshView and refreshOptionsMenu run before
                    // the user answers; the Yes handler resets the fields and rebuilds the menu
                    // itself.
                    confirmDeleteAccount(login, serverHash);
                    refreshView();
                    refreshOptionsMenu();
                }
                else
                    RegistrationFragment.openFor(getMainActivity());
                break;
            case R.id.menu_account_delete_password:
                // The menu is rebuilt right away, before the confirmation is answered.
                confirmDeletePassword(login);
                refreshOptionsMenu();
                break;
            case R.id.menu_account_change_password:
                ChangePasswordFragment.show2(getMainActivity(), false);
                break;
            case R.id.menu_account_deposit:
                // Deposit and withdrawal URLs are opened only when bindCurrentAccount has built
                // them.
                if(depositUrl != null)
                    LinkHelper.openUrl(getActivity(), depositUrl);
                break;
            case R.id.menu_account_withdrawal:
                if(withdrawalUrl != null)
                    LinkHelper.openUrl(getActivity(), withdrawalUrl);
                break;
            case R.id.menu_account_otp:
                openScreenSimple(MainScreen.OTP_MAIN);
                break;
            default:
                return false;
        } // switch(menuItem.getItemId())
        return true;
    } // public boolean onOptionsItemSelected(final MenuItem menuItem)

    @Override
    public void onStart()
    {
        super.onStart();

        // Subscribing here and removing the listeners in onStop means the handlers run only
        // between start and stop. Codes 2, 5 and 1026 refresh the whole view, 1001 resets the
        // account, 1 carries the connection status and 29 network changes.
        enableDrawer();
        setTitleRes(R.string.accounts_title);
        Publisher.subscribe((short)2, tradeRefreshListener);
        Publisher.subscribe((short)5, tradeRefreshListener);
        Publisher.subscribe((short)1026, tradeRefreshListener);
        Publisher.subscribe((short)1001, accountsChangedListener);
        Publisher.subscribe((short)1, connectionChangedListener);

        Publisher.subscribe((short)29, networkStatusListener);

        setActionBarStyle(R.drawable.accounts_background, R.color.nav_bar_background);
        // Binds at once, since events that arrived while stopped were not received.
        refreshView();
    } // public void onStart()

    @Override
    public void onStop()
    {
        super.onStop();
        // Removes the same six subscriptions that onStart added, so no handler outlives the
        // started state.
        Publisher.unsubscribe((short)5, tradeRefreshListener);
        Publisher.unsubscribe((short)2, tradeRefreshListener);
        Publisher.unsubscribe((short)1026, tradeRefreshListener);
        Publisher.unsubscribe((short)1001, accountsChangedListener);
        Publisher.unsubscribe((short)1, connectionChangedListener);

        Publisher.unsubscribe((short)29, networkStatusListener);
    }

    // Created view
    @Override
    public void onViewCreated(final View view, final Bundle icicle)
    {
        // Without a terminal, neither the info click listener nor the tablet back-button hiding is
        // set up.
        final Terminal terminal = Terminal.current();
        if(terminal == null)
            return;

        final View info;
        // The info view belongs to the header row, so it is looked up in currentAccountView rather
        // than in the fragment view.
        info = currentAccountView.findViewById(R.id.info);
        if(info != null)
            info.setOnClickListener(this);

        if(DeviceUtils.isTablet())
        {
            final View back = view.findViewById(R.id.back);
            if(back != null)
                back.setVisibility(View.GONE);
        }
    } // public void onViewCreated(final View view, final Bundle icicle)

    @Override
    public void onAccountClicked(final AccountRecord account)
    {
        // Adapter callback for a row tap; it takes the same path to the login screen as
        // onItemClick.
        if(account == null)
        {
            Journal.add("Accounts", "Can't obtain account info");
            return;
        }
        loginToAccount(account.login, account.serverHash);
    } // public void onAccountClicked(final AccountRecord account)

    /**
     * Handle long click
     */
    @Override
    public void onAccountLongClicked(final AccountRecord account)
    {
        // Returns without a dialog when the fragment has no activity or resources.
        final Activity context = getActivity();
        final Resources res;
        if(context == null)
            res = null;
        else
            res = context.getResources();
        if(res == null)
            return;
        final ActionDialog dialog;
        dialog = new ActionDialog(context);
        // The order of these items must match the switch below: 0 logs in, 1 asks to delete, 2
        // shows info.
        final CharSequence[] items = {res.getString(R.string.login), res.getString(R.string.delete), res.getString(R.string.info)};

        dialog.setTitle(account.name);
        dialog.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch(which)
                {
                    case 0:
                        loginToAccount(account.login, account.serverHash);
                        break;
                    case 1:
                        confirmDeleteAccount(account.login, account.serverHash);
                        break;
                    case 2:
                        onInfoClicked(account);
                        break;
                }
            } // public void onClick(final DialogInterface dialog, final int which)
        });
        dialog.show(context);
    } // onAccountLongClicked(final AccountRecord account)

    @Override
    public String getScreenTitle()
    {
        // Fixed literal, separate from the localized title set in onStart.
        return "account_list";
    }

    /**
     * Show information for account
     */
    public static class AccountInfoDialog extends DialogFragment
    {
        /**
         * Builds the info message from the passed record. Without the "account" argument, or with
         * another Parcelable type, the dialog has only its title and the OK button.
         */
        @Override
        public Dialog onCreateDialog(final Bundle icicle)
        {
            // Show information about selected account
            final AccountRecord account;
            final Bundle args;
            final Parcelable src;

            args = getArguments();
            final AlertDialog.Builder da;
            da = new AlertDialog.Builder(getActivity());
            da.setTitle(R.string.info);

            if((args != null) && args.containsKey("account"))
            {
                src = args.getParcelable("account");
                if(src instanceof AccountRecord)
                {
                    account = (AccountRecord)src;
                    final StringBuilder sb;
                    sb = new StringBuilder();
                    final Terminal terminal;
                    terminal = Terminal.current();
                    TradeInfoRecord info;
                    // Live trade info is used only when the account is the terminal's current one.
                    // Arrays.equals compares the hash contents, since == on byte arrays compares
                    // references.
                    if((terminal == null) || (terminal.networkAccountLogin() != account.login) ||
                            !Arrays.equals(terminal.networkServerHash(), account.serverHash))
                        info = null;
                    else
                    {
                        info = new TradeInfoRecord();
                        terminal.tradeGetInfo(info);
                    }

                    // Example message: "12345678 - Name", a newline, the company, a newline, then
                    // "1:100, USD " and the balance formatted with currencyDigits. The balance is
                    // the live one when available, otherwise the stored deposit.
                    sb.append(account.login);
                    sb.append(" - ");
                    sb.append(account.name);
                    sb.append("\n");
                    sb.append(account.company);
                    sb.append("\n");
                    sb.append("1:");
                    sb.append(account.leverage);
                    sb.append(", ");
                    sb.append(account.currency);
                    sb.append(" ");
                    NumberFormatter.appendNumber(sb, (info != null) ? info.balance : account.deposit, account.currencyDigits);

                    // The hedge flag and access point are added only for the terminal's current
                    // account, as the terminal reports them only for the account it holds.
                    if((terminal != null) && (terminal.networkAccountLogin() == account.login) &&
                            Arrays.equals(terminal.networkServerHash(), account.serverHash))
                    {
                        if(terminal.tradeAllowedHedge())
                            sb.append(", Hedge");
                        final String ap;
                        ap = terminal.networkAccessPointName();
                        if(ap != null)
                        {
                            sb.append("\n");
                            sb.append(" access point: ");
                            sb.append(ap);
                        }
                    }
                    da.setMessage(sb.toString());
                } // if(src instanceof AccountRecord)
            } // if(args != null)
            // A null listener lets the OK button just close the dialog.
            da.setPositiveButton(R.string.ok, null);

            final AlertDialog dialog;
            dialog = da.create();
            return dialog;
        } // Dialog onCreateDialog(final Bundle icicle)
    } // class AccountInfoDialog

} // public AccountsFragment
