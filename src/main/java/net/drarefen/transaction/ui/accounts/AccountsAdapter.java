/*
 * Adapter for the saved-accounts list. reloadAccounts pulls records from AccountsBase, orders them
 * by last access (most recent first) and leaves out the one account given by login and server
 * hash. A parallel servers vector is filled lazily in getView from ServersBase. Each row stores
 * its position in view tags, and the click handlers read that tag back to find the record and
 * forward it to a weakly held listener. Accounts never accessed (lastAccess 0) show no balance, no
 * info button and no type mark.
 */
package net.drarefen.transaction.ui.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Vector;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Checks;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ServerRecord;

public class AccountsAdapter extends BaseAdapter
  implements View.OnClickListener, View.OnLongClickListener {

  /**
   * Card clicks, card long clicks and info-button clicks each reach their own method.
   */
  public static interface AccountActionListener {
    void onAccountClicked(AccountRecord record);
    void onAccountLongClicked(AccountRecord record);
    void onInfoClicked(AccountRecord record);
  }

  /**
   * Held weakly so the adapter does not keep the listener alive; once it is collected, clicks are
   * silently dropped.
   */
  private WeakReference<AccountActionListener> listener;
  private Vector<AccountRecord> accounts;
  /**
   * Index-aligned with accounts; a null entry means that row's server has not been looked up yet.
   */
  private Vector<ServerRecord>  servers;
  private final Context context;

  /**
   * Descending by lastAccess: with right 200 and left 100 the result is 100, positive, so left
   * sorts after right.
   */
  private static final Comparator<AccountRecord> byLastAccess = new Comparator<AccountRecord>() {
    @Override
    public int compare(AccountRecord left, AccountRecord right) {
      return (int)(right.lastAccess - left.lastAccess);
    }
  };

  public AccountsAdapter(Context context) {
    this.context = context;
    this.accounts = new Vector<AccountRecord>();
    this.servers  = new Vector<ServerRecord>();
  }

  /**
   * An account is excluded only when both login and serverHash match: login 5 on the same hash is
   * skipped, login 5 on another hash is kept. If accountsGet returns false the list stays empty.
   */
  public void reloadAccounts(byte[] serverHash, long login) {
    Checks.verify();

    List<AccountRecord> fromBase = new ArrayList<AccountRecord>();

    accounts.clear();
    servers.clear();

    if (AccountsBase.getInstance().accountsGet(fromBase)) {
      if (!fromBase.isEmpty())
        Collections.sort(fromBase, byLastAccess);

      for (AccountRecord rec : fromBase) {
        if (rec != null && (rec.login != login ||
            !Arrays.equals(rec.serverHash, serverHash))) {
          accounts.add(rec);
          // The null placeholder keeps servers the same length as accounts for the lazy lookup in
          // getView.
          servers.add(null);
        }
      }
    }

    // Notifies after the rebuild so an attached list redraws, including when it became empty.
    super.notifyDataSetChanged();
  }

  public void setActionListener(AccountActionListener listener) {
    this.listener = new WeakReference<AccountActionListener>(listener);
  }

  @Override
  public int getCount() {
    return accounts.size();
  }

  @Override
  public Object getItem(int i) {
    return accounts.get(i);
  }

  @Override
  public long getItemId(int i) {
    // The position doubles as the id, so ids are not stable across reloads.
    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    LayoutInflater lInflater = (LayoutInflater)context
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = convertView;

    // Inflates only when there is no recycled view to reuse.
    if (view == null)
      view = lInflater.inflate(R.layout.record_account, parent, false);

    AccountRecord record = accounts.get(position);

    TextView title = (TextView) view.findViewById(R.id.account_title);
    TextView name  = (TextView) view.findViewById(R.id.account_name);
    TextView value = (TextView) view.findViewById(R.id.account_balance);
    TextView currency = (TextView) view.findViewById(R.id.account_currency);

    // A layout missing any of the four text views is returned as is, without binding.
    if (title == null || name == null || value == null || currency == null) {
      return view;
    }

    title.setText(record.login + " " + new String(Character.toChars(8212))
      + " " + record.server);
    name.setText(record.name);

    // A positive lastAccess marks a used account: the deposit is formatted to currencyDigits, and
    // the currency goes through last_balance, falling back to the bare currency if formatting
    // fails.
    if (record.lastAccess > 0) {
      value.setText(NumberFormatter.formatPrice(
        record.deposit, record.currencyDigits));

      try {
        String text = context.getResources().getString(
          R.string.last_balance, record.currency);
        currency.setText(text);
      } catch (IllegalFormatException | NullPointerException ex) {
        currency.setText(record.currency);
      }
    } else {
      value.setText("");
      currency.setText(record.currency);
    }

    ImageView icon = (ImageView)view.findViewById(R.id.icon);

    // Looks up the server the first time a row is shown and caches it, so later redraws of that
    // row skip ServersBase.get.
    if (servers.get(position) == null) {
      ServerRecord server = ServersBase.get(record.serverHash);
      servers.set(position, server);
    }
    ApiService.loadServerIcon(icon, servers.get(position), true);

    View infoButton = view.findViewById(R.id.info);

    if (infoButton != null) {
      // INVISIBLE keeps the button's space in the row; only visible buttons get the position tag
      // and click listener.
      if (record.lastAccess == 0) {
        infoButton.setVisibility(View.INVISIBLE);
      } else {
        infoButton.setTag(position);
        infoButton.setOnClickListener(this);
        infoButton.setVisibility(View.VISIBLE);
      }
    }

    View card = view.findViewById(R.id.card);

    if (card != null) {
      // The card carries the position tag for both click and long click.
      card.setTag(position);
      card.setOnClickListener(this);
      card.setOnLongClickListener(this);
    }

    ImageView imageView = (ImageView)view.findViewById(R.id.account_mark);
    // The first flag that is true wins, in the order investor, demo, preliminary, contest, with
    // real as the fallback.
    if (imageView != null) {
      if (record.investor)        // investor
        imageView.setImageResource(R.drawable.ic_account_investor);
      else if (record.demo)       // demo
        imageView.setImageResource(R.drawable.ic_account_demo);
      else if (record.preliminary)  // preliminary
        imageView.setImageResource(R.drawable.ic_account_preliminary);
      else if (record.contest)      // contest
        imageView.setImageResource(R.drawable.ic_account_contest);
      else                          // real
        imageView.setImageResource(R.drawable.ic_account_real);
        // Not part of the else branch, so it runs for every mark type and hides the mark whenever
        // lastAccess is not positive.
        imageView.setVisibility((record.lastAccess > 0)?
          View.VISIBLE : View.GONE);
    }

    return view;
  }

  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    // The tag is the row position set in getView; the range check skips tags that no longer fit
    // after a reload shrank the list.
    Integer index = (Integer)v.getTag();

    if (index == null || index < 0 || index >= accounts.size()) {
      return;
    }

    AccountRecord record = accounts.get(index);
    if (record == null)
      return;

    AccountActionListener listener = (this.listener == null) ? null :
      this.listener.get();
    if (listener == null)
      return;

    // The info button goes to onInfoClicked; any other tagged view, in practice the card, goes to
    // onAccountClicked.
    if (v.getId() != R.id.info)
      listener.onAccountClicked(record);
    else
      listener.onInfoClicked(record);
  }

  @Override
  public boolean onLongClick(View v) {
    if (v == null)
      return false;

    // Returns true, consuming the long click, only when the listener received it.
    Integer index = (Integer)v.getTag();

    if (index == null)
      return false;

    AccountRecord record = accounts.get(index.intValue());
    if (record == null)
      return false;

    AccountActionListener listener = (this.listener == null) ? null :
      this.listener.get();
    if (listener == null)
      return false;
    listener.onAccountLongClicked(record);
    return true;
  }
}
