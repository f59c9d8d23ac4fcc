/*
 * Builds the navigation list from a fixed MenuItem2 list and renders it with two view types: a
 * header row bound to Terminal.current() at each getView, and activated text rows for the rest.
 * The activity calls setSelectedSection or setSelectedIndex as screens change and setAccountMode
 * as the connection changes. Only setAccountMode redraws by itself, so the caller must refresh the
 * list after changing the selection.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;

/**
 * The drawer (phones) or left menu (tablets): row 0 is the account header (login and connection
 * status; a tap opens the accounts list through the callback), then the app's sections. Tablets
 * list only the sections of the main pane and leave settings and about to the menu footer.
 */
public class DrawerAdapter extends BaseAdapter {
    /**
     * Pairs a screen with the string resource shown for it; its position in items is its list
     * position.
     */
    public static class MenuItem2 {
        public final MainScreen section;
        public final int titleId;

        MenuItem2(MainScreen section, int titleId) {
            this.section = section;
            this.titleId = titleId;
        }
    }

    private final Activity activity;
    private final MenuCallback callback;
    private final List<MenuItem2> items = new ArrayList<>();
    /**
     * Highlighted list position; -1 highlights nothing.
     */
    private int selected = -1;
    /**
     * Last value given to setAccountMode; the header tells only 0 and 4 apart, and every other
     * value reads as connecting.
     */
    private int accountMode = 0;

    public DrawerAdapter(Activity activity, MenuCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // The accounts entry must stay first, because getView and getItemViewType treat position 0
        // as the header whatever item sits there.
        items.add(new MenuItem2(MainScreen.ACCOUNTS_LIST, R.string.accounts_title));
        addSection(MainScreen.QUOTES, R.string.tab_quotes);
        addSection(MainScreen.CHART, R.string.tab_charts);
        addSection(MainScreen.TRADE, R.string.tab_trade);
        addSection(MainScreen.HISTORY, R.string.tab_history);
        addSection(MainScreen.NEWS_LIST, R.string.menu_news);
        addSection(MainScreen.MAIL_LIST, R.string.menu_mail);
        addSection(MainScreen.PUSH_CATEGORY, R.string.menu_notifications);
        addSection(MainScreen.CHAT_DIALOGS, R.string.category_chat);
        addSection(MainScreen.JOURNAL, R.string.menu_journal);
        // isTablet is read only here, so a later change of the tablet setting takes effect only in
        // a new adapter.
        if (!DeviceUtils.isTablet()) {
            addSection(MainScreen.SETTINGS, R.string.menu_settings);
            addSection(MainScreen.ABOUT, R.string.menu_about);
        }
        // These three entries skip addSection's container check and are listed on every device.
        items.add(new MenuItem2(MainScreen.TRADAYS_APP, R.string.menu_tradays));
        items.add(new MenuItem2(MainScreen.TRADERS_COMMUNITY, R.string.menu_traders_community));
        items.add(new MenuItem2(MainScreen.TRADING_APPS, R.string.menu_trading_apps));
    }

    /** Sections shown in another pane on tablets are left out of the menu. */
    private void addSection(MainScreen section, int titleId) {
        // Sections whose containerId differs from R.id.content are skipped, so indexOfSection
        // gives -1 for them.
        if (section.containerId == R.id.content)
            items.add(new MenuItem2(section, titleId));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep a recycled header view from being handed to a text row, and the
        // other way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position == 0)
            return getHeaderView(view, parent);
        if (view == null)
            view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(items.get(position).titleId);
        // Text rows are recycled, so the activated state is set on every call, not only at
        // inflation.
        view.setActivated(position == selected);
        return view;
    }

    /** The account header: login (or the accounts title) over the connection status. */
    private View getHeaderView(View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
            // The listener is attached only at inflation; a recycled header view keeps it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.openAccounts();
                }
            });
        }
        Terminal terminal = Terminal.current();
        // A login of 0, or no current terminal, makes the header show the accounts title instead
        // of a number.
        long login = terminal == null ? 0 : terminal.networkAccountLogin();
        String status;
        // Example: mode 4 with a terminal shows its server name; mode 4 without a terminal, or
        // modes 1 to 3, show connecting; mode 0 shows disconnected.
        if (accountMode == 4 && terminal != null)
            status = terminal.networkServerName();
        else
            status = activity.getString(accountMode == 0 ? R.string.disconnected : R.string.connecting);
        ((TextView) view.findViewById(android.R.id.text1)).setText(login != 0 ? String.valueOf(login)
                : activity.getString(R.string.accounts_title));
        ((TextView) view.findViewById(android.R.id.text2)).setText(status);
        view.setActivated(selected == 0);
        return view;
    }

    public void clearSelection() {
        selected = -1;
    }

    public void setSelectedIndex(int index) {
        selected = index;
    }

    public MainScreen getSelectedSection() {
        // Out-of-range selections, -1 included, give null; position 0 gives ACCOUNTS_LIST.
        return selected >= 0 && selected < items.size() ? items.get(selected).section : null;
    }

    public int indexOfSection(MainScreen section) {
        for (int index = 0; index < items.size(); ++index) {
            if (items.get(index).section == section)
                return index;
        }
        return -1;
    }

    public void setSelectedSection(MainScreen section) {
        // A section missing from the list clears the highlight, since indexOfSection returns -1
        // for it.
        selected = section == null ? -1 : indexOfSection(section);
    }

    /** Sets the connection status (0 disconnected, 1-3 connecting, 4 connected) shown in the header. */
    public void setAccountMode(int status) {
        accountMode = status;
        notifyDataSetChanged();
    }
}
