/*
 * Shows the details of one trading symbol as rows in a table. onStart reads "symbol_id" from the
 * arguments and, after a short delay, calls loadSymbolInfo. That starts a SymbolInfoLoader task,
 * which shows the progress view, fetches the SymbolInfo from Terminal.current() off the UI thread,
 * and passes it to showSymbolInfo. showSymbolInfo sets the titles, stores the symbol's page URI,
 * and redraws the menu so addMenuItems can offer a link to that page. It then fills the table
 * through RowBuilder, which relies on addInfoLine and addSectionTitle, and appends the sessions
 * and spreads sections last.
 */
package net.drarefen.transaction.ui.symbols;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSpreads;
import net.drarefen.transaction.terminal.TerminalSymbols;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.IndustryNames;
import net.drarefen.transaction.types.SectorNames;
import net.drarefen.transaction.types.SpreadsInfo;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.ui.common.BaseFragment;

@SuppressLint("ParcelCreator")
public class SymbolInfoFragment extends BaseFragment {

    /**
     * Holds the symbol's web page, parsed from info.page in showSymbolInfo. It stays null until
     * data arrives; addMenuItems shows the link only when it is set and not empty, and
     * onOptionsItemSelected opens it.
     */
    private Uri pageUri;

    public SymbolInfoFragment() {
        super(2);
    }

    /**
     * Inflates one title/value row and appends it to the table. If any argument is null, no row is
     * added. An empty value still adds the row, but its value view is hidden.
     */
    private void addInfoLine(ViewGroup table, LayoutInflater inflater, String title, CharSequence info) {
        if (null == table || null == inflater || null == title || null == info) {
            return;
        }
        View row = inflater.inflate(R.layout.record_symbol_info_line, table, false);
        TextView tw = row.findViewById(R.id.title);
        if (null != tw) {
            tw.setText(title);
        }
        tw = row.findViewById(R.id.value);
        if (null != tw) {
            if (TextUtils.isEmpty(info)) {
                tw.setVisibility(View.GONE);
            } else {
                tw.setVisibility(View.VISIBLE);
                try {
                    // Capitalises only the first character, so "floating" becomes "Floating" and
                    // "x" becomes "X", because substring(1) of a one-character string is "". If
                    // this throws, the unchanged text is shown instead.
                    tw.setText(info.toString().substring(0, 1).toUpperCase() + info.toString().substring(1));
                } catch (NullPointerException | StringIndexOutOfBoundsException e) {
                    tw.setText(info);
                }
            }
        }
        table.addView(row);
    }

    /**
     * Day arrays are indexed from Sunday: entry 0 is labelled Sunday and entry 6 Saturday. Each
     * session array can therefore hold at most seven entries, the size of dayTitles.
     */
    private void addSessions(ViewGroup table, LayoutInflater inflater, SymbolInfo info) {

        final int[] dayTitles = {
                R.string.sunday,
                R.string.monday,
                R.string.tuesday,
                R.string.wednesday,
                R.string.thursday,
                R.string.friday,
                R.string.saturday
        };

        Activity activity = getActivity();
        if (null == activity || null == info || null == inflater || null == table) {
            return;
        }
        if (null != info.quotesSessions) {
            addSectionTitle(table, inflater, activity.getString(R.string.quotes_sessions));
            for (int i = 0; i < info.quotesSessions.length; ++i) {
                addInfoLine(table, inflater, activity.getString(dayTitles[i]), info.quotesSessions[i]);
            }
        }
        // Trade sessions are left out for collateral symbols, matching the collateral branch of
        // showSymbolInfo, which also omits trading details.
        if (null != info.tradeSessions && !info.isCollateral()) {
            addSectionTitle(table, inflater, activity.getString(R.string.trades_sessions));
            for (int i = 0; i < info.tradeSessions.length; ++i) {
                addInfoLine(table, inflater, activity.getString(dayTitles[i]), info.tradeSessions[i]);
            }
        }
    }

    /**
     * Asks the platform to fill a list with the spreads that include this symbol. Each spread adds
     * three rows: the legs of side A, the legs of side B, and its margin. When the lookup fails or
     * the list is empty, nothing is added, not even the section title.
     */
    private void addSpreads(ViewGroup table, LayoutInflater inflater, SymbolInfo info) {
        TerminalSpreads platform = Terminal.current();
        if (null == platform) {
            return;
        }
        Activity activity = getActivity();
        if (null == activity || null == info || null == inflater || null == table) {
            return;
        }
        List<SpreadsInfo> spreads = new ArrayList<>();
        if (platform.spreadsFind(info.id, spreads)) {
            if (spreads.size() > 0) {
                addSectionTitle(table, inflater, activity.getString(R.string.spreads));
            }
            for (SpreadsInfo spread : spreads) {
                if (null == spread) {
                    continue;
                }
                String margin;
                // Margin types 0, 2 and 3 show the spread's own margin text, and type 1 shows the
                // "maximal" label. Any other type gives an empty string, so addInfoLine adds a
                // margin row with its value hidden.
                switch (spread.margin_type) {
                    case 0:
                        margin = spread.margin;
                        break;
                    case 1:
                        margin = activity.getString(R.string.spreads_maximal);
                        break;
                    case 2:
                    case 3:
                        margin = spread.margin;
                        break;
                    default:
                        margin = "";
                        break;
                }

                addInfoLine(table, inflater, activity.getString(R.string.spreads_side_a), spread.legs_a);
                addInfoLine(table, inflater, activity.getString(R.string.spreads_side_b), spread.legs_b);
                addInfoLine(table, inflater, activity.getString(R.string.margin), margin);
            }
        }
    }

    /**
     * Section titles are upper-cased and added with full-width layout params, so a header spans
     * the whole table row.
     */
    private void addSectionTitle(ViewGroup table, LayoutInflater inflater, String title) {
        if (null == table || null == inflater || null == title) {
            return;
        }
        View row = inflater.inflate(R.layout.record_symbol_info_title, table, false);
        TextView tw = row.findViewById(R.id.title);
        if (null != tw) {
            tw.setText(title.toUpperCase());
        }
        table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns early if the view has gone or no info arrived. If the activity is missing, the
     * title, subtitle and pageUri are still set, but no rows are built.
     */
    private void showSymbolInfo(SymbolInfo info) {
        View view = getView();
        if (null == view) {
            return;
        }
        if (null == info) {
            return;
        }
        setTitle(info.symbol);
        setSubtitle(info.description);
        pageUri = Uri.parse(info.page);
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        // redraw menu to add symbol's info page
        refreshOptionsMenu();

        View progress = view.findViewById(R.id.progress);
        if (null != progress) {
            progress.setVisibility(View.GONE);
        }
        ViewGroup table = view.findViewById(R.id.info);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creating the builder clears the table, so each load replaces the earlier rows instead of
        // appending to them.
        RowBuilder lines = new RowBuilder(activity, table, inflater, this);

        lines.addTitle(R.string.info);
        lines.addLineIfNotEmpty(R.string.isin, info.isin);
        lines.addLineIfNotEmpty(R.string.category, info.category);
        lines.addLineIfNotEmpty(R.string.exchange, info.exchange);
        lines.addLineIfNotEmpty(R.string.sector, SectorNames.sectorName(info.sector));
        lines.addLineIfNotEmpty(R.string.industry, IndustryNames.industryName(info.industry));
        lines.addLineIfNotEmpty(R.string.country, LocaleUtils.countryName(info.country));
        lines.addLine(R.string.digits, String.valueOf(info.digits));
        lines.addLine(R.string.contract_size, NumberFormatter.format(info.tradeContractSize, 8, true));
        if (!info.isCollateral()) {
            int spread = info.tradeSpread;
            // A positive spread is shown as a number, for example 15 gives "15". Zero or a
            // negative value shows the "floating" label.
            String spreadString = spread > 0 ? String.valueOf(spread) : activity.getString(R.string.floating);
            lines.addLine(R.string.spread, spreadString);
            lines.addLine(R.string.stops_levels, String.valueOf(info.tradeStopsLevel));
            lines.addLine(R.string.currency_margin, info.currencyMargin);
        }
        lines.addLine(R.string.currency_profit, info.currencyProfit);
        // getCalcMode returns a string resource id. addStringResource skips the row when that id
        // is 0, and the option rows below work the same way.
        lines.addStringResource(R.string.calc_mode, info.getCalcMode());
        if (info.isFuture() || info.isOption()) {
            lines.addLineIfNotEmpty(R.string.basis, info.basis);
        }
        if (info.isOption()) {
            lines.addStringResource(R.string.option_type, info.getOptionType());
            lines.addStringResource(R.string.option_mode, info.getOptionMode());
            lines.addLine(R.string.strike_price, NumberFormatter.formatValue(info.tradePriceStrike, info.digits));
        }
        // Collateral symbols show only the liquidity rate and trade mode here. None of the margin,
        // volume, swap or rate rows below appear for them.
        if (info.isCollateral()) {
            lines.addLine(R.string.rate_liquidity, String.valueOf(info.marginLiquidity));
            lines.addLine(R.string.trade, activity.getString(info.getTradeMode()));
        } else {
            if (!info.isForex()) {
                // tick size
                lines.addLine(R.string.tick_size, NumberFormatter.formatPrice(info.tradeTickSize, info.digits));
                // tick value
                lines.addLine(R.string.tick_value, NumberFormatter.formatValue(info.tradeTickValue, 8));
            }
            // calculation mode 34 shows initial margin per side
            if (34 == info.tradeCalcMode) {
                // Zero or negative margins are left out. In this mode the maintenance value is
                // shown under the sell label.
                if (info.marginInitial > 0)
                    lines.addLine(R.string.margin_initial_buy, NumberFormatter.formatValue(info.marginInitial, 8));
                if (info.marginMaintenance > 0)
                    lines.addLine(R.string.margin_initial_sell, NumberFormatter.formatValue(info.marginMaintenance, 8));
            } else {
                if (info.marginInitial > 0)
                    lines.addLine(R.string.margin_initial, NumberFormatter.formatValue(info.marginInitial, 8));
                if (info.marginMaintenance > 0)
                    lines.addLine(R.string.margin_maintenance, NumberFormatter.formatValue(info.marginMaintenance, 8));
            }
            // hedged margin
            TerminalTrade platform = Terminal.current();
            // Hedged margin is shown only when the platform allows hedging. Bit value 4 in
            // marginFlags takes priority and shows the large-leg text: flags 5 gives 5 & 4 = 4, so
            // the text is shown even if marginHedged is positive.
            if (null != platform && platform.tradeAllowedHedge()) {
                if (0 != (info.marginFlags & 4)) {
                    String str = activity.getString(R.string.margin_hedged_large_leg);
                    lines.addLine(R.string.margin_hedged, str);
                } else if (info.marginHedged > 0)
                    lines.addLine(R.string.margin_hedged, NumberFormatter.formatValue(info.marginHedged, 8));
            }
            lines.addLine(R.string.trade, activity.getString(info.getTradeMode()));
            // Execution, order and volume rows appear only when tradeMode is positive. The volume
            // limit row also needs a positive limit.
            if (info.tradeMode > 0) {
                lines.addLine(R.string.execution, info.getExecution(activity));
                lines.addLine(R.string.gtc_mode, info.getGTCMode(activity));
                lines.addLine(R.string.fill_policy, info.getFillMode(activity));
                lines.addLine(R.string.expiration_prop, info.getExpiration(activity));
                lines.addLine(R.string.order_prop, info.getOrders(activity));
                lines.addLine(R.string.volume_min, NumberFormatter.formatVolume(info.volumeMin, false));
                lines.addLine(R.string.volume_max, NumberFormatter.formatVolume(info.volumeMax, false));
                lines.addLine(R.string.volume_step, NumberFormatter.formatVolume(info.volumeStep, false));
                if (info.volumeLimit > 0) {
                    lines.addLine(R.string.volume_limit, NumberFormatter.formatVolume(info.volumeLimit, false));
                }
            }
            // Swap rows appear only for a positive swap mode. Long and short swaps are formatted
            // with six decimal places.
            if (info.swapMode > 0) {
                lines.addLine(R.string.swapmode, info.getSwapMode(activity));
                lines.addLine(R.string.swap_long, NumberFormatter.formatDecimal(info.swapLong, 6, 0));
                lines.addLine(R.string.swap_short, NumberFormatter.formatDecimal(info.swapShort, 6, 0));

                final int[] weekDays = {
                        R.string.sunday,
                        R.string.monday,
                        R.string.tuesday,
                        R.string.wednesday,
                        R.string.thursday,
                        R.string.friday,
                        R.string.saturday,
                        R.string.disabled
                };

                // weekDays maps 0 to 6 to Sunday through Saturday and 7 to "disabled"; for
                // example, 3 shows Wednesday. Values outside 0 to 7 add no row.
                if (info.swapRollover3Days >= 0 && info.swapRollover3Days < weekDays.length)
                {
                    lines.addLine(R.string.swap_3_day, activity.getString(weekDays[info.swapRollover3Days]));
                }
            }
            // Start and expiration times are shown only when positive, so a zero time adds no row.
            if (info.timeStart > 0) {
                lines.addLine(R.string.time_start, NumberFormatter.formatDateTime(info.timeStart));
            }
            if (info.timeExpiration > 0) {
                lines.addLine(R.string.time_expiration, NumberFormatter.formatDateTime(info.timeExpiration));
            }
            if (info.tradeFaceValue > 0) {
                // Face value and accrued interest are formatted with the base currency's digits,
                // not the symbol's price digits.
                String face = NumberFormatter.formatPrice(info.tradeFaceValue, info.currencyBaseDigits);
                lines.addLine(R.string.face_value, face);
            }
            if (info.tradeAccruedInterest > 0) {
                String icc = NumberFormatter.formatPrice(info.tradeAccruedInterest, info.currencyBaseDigits);
                lines.addLine(R.string.accrued_interest, icc);
            }
            // Builds eight rows, each "initial/maintenance" for the same index, 0 for market buy
            // through 7 for sell stop limit. If either array is shorter, the exception stops at
            // the first missing index. Rows already added stay, and the rest are skipped.
            lines.addTitle(R.string.margin_rates);
            try {
                lines.addLine(R.string.rates_market_buy, info.marginRatesInitial[0] +
                        "/" + info.marginRatesMaintenance[0]);
                lines.addLine(R.string.rates_market_sell, info.marginRatesInitial[1] +
                        "/" + info.marginRatesMaintenance[1]);
                lines.addLine(R.string.rates_buy_limit, info.marginRatesInitial[2] +
                        "/" + info.marginRatesMaintenance[2]);
                lines.addLine(R.string.rates_sell_limit, info.marginRatesInitial[3] +
                        "/" + info.marginRatesMaintenance[3]);
                lines.addLine(R.string.rates_buy_stop, info.marginRatesInitial[4] +
                        "/" + info.marginRatesMaintenance[4]);
                lines.addLine(R.string.rates_sell_stop, info.marginRatesInitial[5] +
                        "/" + info.marginRatesMaintenance[5]);
                lines.addLine(R.string.rates_buy_stop_limit, info.marginRatesInitial[6] +
                        "/" + info.marginRatesMaintenance[6]);
                lines.addLine(R.string.rates_sell_stop_limit, info.marginRatesInitial[7] +
                        "/" + info.marginRatesMaintenance[7]);
            } catch (IndexOutOfBoundsException exception) {
                // do nothing
            }
        }
        // Sessions and spreads are appended for every symbol, collateral included, after all other
        // rows.
        addSessions(table, inflater, info);
        addSpreads(table, inflater, info);
    }

    /**
     * Makes the progress view visible again; showSymbolInfo hides it once rows are built.
     */
    private void showProgress() {
        View view = getView();
        if (null == view) {
            return;
        }
        View progress = view.findViewById(R.id.progress);
        if (null != progress) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call starts a new loader task. A detached fragment does not load, because it has no
     * view to fill.
     */
    public void loadSymbolInfo(long id) {
        if (isDetached()) {
            return;
        }
        SymbolInfoLoader loader = new SymbolInfoLoader();
        loader.execute(id);
    }

    /**
     * Adds the "more info" action only when showSymbolInfo has stored a non-empty page URI. It is
     * shown in the action bar at all times.
     */
    @Override
    public void addMenuItems(Menu root, MenuInflater inflater) {
        if (null == pageUri || Uri.EMPTY.equals(pageUri)) {
            return;
        }
        MenuItem item = root.add(0, R.id.menu_symbol_page, 1, R.string.symbol_more_info);
        item.setIcon(loadIconDrawable(R.drawable.ic_symbol_fullinfo));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_symbol_info, container, false);
    }

    /**
     * Opens the symbol page with an ACTION_VIEW intent. If no app can handle it, the runtime
     * exception is swallowed and the item still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_symbol_page) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(pageUri);
            try {
                startActivity(intent);
            } catch (RuntimeException ex) {
                // do nothing
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getScreenTitle() {
        return "symbol_info";
    }

    /**
     * Runs on every start, so the info is reloaded each time the fragment becomes visible again. A
     * missing argument bundle or a missing id (-1) leaves the screen through handleBack.
     */
    @Override
    public void onStart() {
        super.onStart();

        disableDrawer();

        Bundle args = getArguments();
        if (null != args) {
            final long id = args.getLong("symbol_id", -1);
            if (-1 != id) {
                // The load is posted 300 ms later on the handler of the thread running onStart.
                // Window token errors raised during the load are ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadSymbolInfo(id);
                        } catch (WindowManager.BadTokenException ex) {
                            // do nothing
                        }
                    }
                }, 300);
            } else {
                handleBack();
            }
        } else {
            handleBack();
        }
    }

    // the fragment can be detached before the task completes, so its
    // activity is checked before the result is shown
    private class SymbolInfoLoader extends AsyncTask<Long, Void, SymbolInfo> {

        /**
         * Runs on the UI thread before the background fetch, so the progress view appears while
         * the symbol is loading.
         */
        @Override
        protected void onPreExecute() {
            try {
                showProgress();
            } catch (WindowManager.BadTokenException ex) {
                // do nothing
            }
        }

        /**
         * Returns null when no platform is available or when anything other than exactly one id is
         * passed. onPostExecute ignores a null result.
         */
        @Override
        protected SymbolInfo doInBackground(Long... params) {
            TerminalSymbols platform = Terminal.current();
            if (null == platform) {
                return null;
            }
            if (null == params || params.length != 1) {
                return null;
            }
            return platform.symbolsInfo(params[0]);
        }

        /**
         * Nothing is shown if the activity is finishing, besides the detach and null checks.
         */
        @Override
        protected void onPostExecute(SymbolInfo info) {
            Activity activity = getActivity();
            if (null == activity || activity.isFinishing() || null == info) {
                return;
            }
            try {
                showSymbolInfo(info);
            } catch (WindowManager.BadTokenException ex) {
                // do nothing
            }
        }
    }

    /**
     * Wraps the table, inflater and context so each call needs only string resource ids. Each
     * method resolves the title text and delegates to the fragment's row helpers. The container
     * must not be null, because the constructor clears it at once.
     */
    private static class RowBuilder {
        private Context context;
        private ViewGroup container;
        private LayoutInflater inflater;
        private SymbolInfoFragment fragment;

        RowBuilder(Context context, ViewGroup container, LayoutInflater inflater, SymbolInfoFragment fragment) {
            this.context = context;
            this.container = container;
            this.inflater = inflater;
            this.fragment = fragment;
            container.removeAllViews();
        }

        /**
         * A value of 0 means no string resource, and no row is added.
         */
        void addStringResource(int title, int value) {
            if (0 == value) {
                return;
            }
            String info = context.getString(value);
            addLine(title, info);
        }

        /**
         * Always adds a row. An empty info string gives a row with a hidden value, while null info
         * makes addInfoLine add nothing.
         */
        void addLine(int title, String info) {
            String tstr = context.getString(title);
            fragment.addInfoLine(container, inflater, tstr, info);
        }

        /**
         * Skips both null and empty values, so optional fields such as ISIN add no row at all.
         */
        void addLineIfNotEmpty(int title, String info) {
            if (!TextUtils.isEmpty(info)) {
                String tstr = context.getString(title);
                fragment.addInfoLine(container, inflater, tstr, info);
            }
        }

        /**
         * Adds an upper-cased section header, for example the margin rates heading.
         */
        void addTitle(int title) {
            String tstr = context.getString(title);
            fragment.addSectionTitle(container, inflater, tstr);
        }
    }
}
