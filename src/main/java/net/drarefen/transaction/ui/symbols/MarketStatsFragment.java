/*
 * Shows a table of market statistics for one selected symbol and keeps it current while the
 * fragment is started. onStart looks up the record named by the "symbol" argument, subscribes to
 * publisher topic 19 and starts a timer that ticks every 50 ms. Any message sets needsUpdate, and
 * the next tick calls fillStats, which clears the flag only when it succeeds. fillStats loads a
 * SymbolStats snapshot into the shared stats field and writes rows in a fixed order through
 * addLine, which reuses inflated row views by position. Rows whose value is zero are hidden.
 */
package net.drarefen.transaction.ui.symbols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.SymbolStats;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.MathUtils;

public class
MarketStatsFragment extends BaseFragment implements MessageHandler {
    /**
     * Tinted in onViewCreated and null until then; updateDirection picks one of the three for each
     * row.
     */
    private Drawable growthIcon;
    private Drawable fallingIcon;
    private Drawable unchangedIcon;
    /**
     * Created by startRefresh and cancelled and cleared in onStop, so at most one timer keeps
     * ticking.
     */
    private CountDownTimer refreshTimer;

    /**
     * Resolved in onStart. fillStats returns early while it is null, which matters because
     * setPriceLine reads its digits.
     */
    private SelectedRecord selectedRecord = null;
    /**
     * Uri.EMPTY when the terminal has no SymbolInfo for the record; addMenuItems adds the page
     * item only for a non-empty value.
     */
    private Uri pageUri = null;
    /**
     * One instance is reused: terminal.symbolsStats fills it in place on each pass, and
     * updateDirection reads its directionUp and directionDown masks.
     */
    private final SymbolStats stats = new SymbolStats();

    /**
     * Starts true so the first tick tries a fill. It is set to the negation of fillStats's result,
     * so a failed pass is retried on the next tick.
     */
    private boolean needsUpdate = true;

    private ViewGroup linesContainer = null;

    /**
     * Caches the views of one inflated row so a refresh does not have to search the layout again.
     */
    private static class
    LineHolder {
        View root = null;
        TextView title = null;
        TextView value = null;
        ImageView direction = null;
    }

    /**
     * Index of the next row to write during a fillStats pass. It is zero between passes, and
     * checkNotNested relies on that.
     */
    private int lineCount = 0;
    /**
     * Rows inflated so far, reused from the top on every pass. onViewCreated clears the list
     * together with the container's views.
     */
    private ArrayList<LineHolder> lines = new ArrayList<>();

    public
    MarketStatsFragment() {
        super(2);
    }

    /**
     * Создаем, на сколько потребуется, дополнительных
     * строк-таблиц для вывода значений.
     */
    private void
    ensureLines(int number) {
        // Inflates only the rows that are missing. It stops without adding rows when the activity,
        // the view or the container is absent.
        while (lines.size() < number) {
            View rootView = getView();
            Activity activity = getActivity();
            if (activity == null || rootView == null || linesContainer == null) break;

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View newLine = inflater.inflate(R.layout.record_marketstat_line, linesContainer, false);

            LineHolder holder = new LineHolder();
            holder.root = newLine;
            holder.title = newLine.findViewById(R.id.title);
            holder.value = newLine.findViewById(R.id.value);
            holder.direction = newLine.findViewById(R.id.direction);
            linesContainer.addView(newLine, new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            lines.add(holder);
            // A new row stays hidden until addLine decides from its value whether to show it.
            holder.root.setVisibility(View.GONE);
        }
    }

    private void
    checkNotNested() {
        // A nonzero index means an earlier pass has not reached endTable, so rows from two passes
        // would interleave.
        if (lineCount != 0) throw new AssertionError("recursive beginTable call detected");
    }

    private void
    endTable() {
        // Resetting the index lets the next pass overwrite the same row views from the top in the
        // same order.
        lineCount = 0;
    }

    private void
    setCountLine(long count, long direction, int title) {
        // A zero count passes null, which hides the row but still uses up its index, so later rows
        // keep their positions.
        if (count == 0) addLine(null, direction, title);
        else addLine(String.valueOf(count), direction, title);
    }

    private void
    setDecimalLine(double value, long direction, int title, int digits) {
        // The zero test uses the value rounded with the same digits that the formatter receives.
        if (MathUtils.round(value, digits) == 0) addLine(null, direction, title);
        else addLine(NumberFormatter.formatDecimal(value, digits), direction, title);
    }

    private void
    setAmountLine(double value, long direction, int title, int digits) {
        if (MathUtils.round(value, digits) == 0) addLine(null, direction, title);
        else addLine(NumberFormatter.formatValue(value, digits), direction, title);
    }

    private void
    setPriceLine(double value, long direction, int title) {
        // Prices use the record's own digits. fillStats has already checked that selectedRecord is
        // non-null.
        setRatioLine(value, direction, title, selectedRecord.digits);
    }

    private void
    setRatioLine(double value, long direction, int title, int digits) {
        if (MathUtils.round(value, digits) == 0.0) addLine(null, direction, title);
        else addLine(NumberFormatter.formatPrice(value, digits, 0), direction, title);
    }

    private void
    addLine(String value, long direction, int title) {
        // Grows the list first so that lines.get(lineCount) has a row to return.
        ensureLines(lineCount + 1);

        LineHolder holder = lines.get(lineCount);

        TextView valueView = holder.value;
        // A null value leaves the previous text in place; the row is hidden below instead.
        if (valueView != null && value != null) {
            valueView.setText(value);
        }

        final TextView titleView = holder.title;
        if (titleView != null) titleView.setText(title);

        View root = holder.root;
        if (root != null) {
            // TextUtils.isEmpty treats both null and "" as empty, so either hides the row.
            root.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        }

        updateDirection(holder, direction);
        // Advances only after the row is filled, so the next call writes the row below.
        ++lineCount;
    }

    private void
    setVolumeLine(long volume, long direction, int title) {
        if (volume == 0) addLine(null, direction, title);
        else {
            StringBuilder sb = new StringBuilder();
            NumberFormatter.appendVolume(sb, volume, true);
            addLine(sb.toString(), direction, title);
        }
    }

    private void
    startRefresh() {
        // Cancels any earlier timer so that two timers never poll at once.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        // With a Long.MAX_VALUE duration the timer practically never finishes, and onFinish
        // restarts it anyway. Callbacks run on the looper of the thread that created the timer,
        // here the main thread from onStart, so they may touch views.
        refreshTimer = new CountDownTimer(Long.MAX_VALUE, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (needsUpdate) {
                    needsUpdate = !fillStats();
                }
            }

            @Override
            public void onFinish() {
                startRefresh();
            }
        }.start();
        // Fills immediately instead of waiting 50 ms for the first tick.
        needsUpdate = !fillStats();
    }

    private void
    updateDirection(LineHolder holder, long direction) {
        if (holder.direction != null) {
            // Each row passes its own bit. The up mask is checked first, so a bit present in both
            // masks shows the growth icon. For example, bidLast uses bit 1 and shows growth when
            // directionUp contains 1. A direction of 0 always gets the unchanged icon.
            if ((direction & stats.directionUp) != 0) {
                holder.direction.setImageDrawable(growthIcon);
                holder.direction.setVisibility(View.VISIBLE);
            } else if ((direction & stats.directionDown) != 0) {
                holder.direction.setImageDrawable(fallingIcon);
                holder.direction.setVisibility(View.VISIBLE);
            } else holder.direction.setImageDrawable(unchangedIcon);
        }
    }

    private boolean
    fillStats() {
        final View rootView = getView();

        Terminal terminal = Terminal.current();
        // Returning false keeps needsUpdate true, so the next tick retries.
        if (terminal == null || selectedRecord == null || rootView == null) return false;

        // When the terminal has no statistics yet, the progress view stays visible and nothing is
        // written.
        if (!terminal.symbolsStats(selectedRecord.symbol, stats)) return false;

        final View progressView = rootView.findViewById(R.id.progress);
        // The progress view is hidden once the first snapshot has arrived.
        if (progressView != null) progressView.setVisibility(View.GONE);

        checkNotNested();

        if (!stats.isForex()) {
            setPriceLine(stats.tickSize, 0, R.string.tick_size);
            setDecimalLine(stats.tickValue, 0, R.string.tick_value, 8);
        }
        setPriceLine(stats.faceValue, 0, R.string.face_value);
        setPriceLine(stats.accruedInterest, 0, R.string.accrued_interest);
        // For trade calc mode 34 the same two margin fields are labelled as initial margin for buy
        // and for sell.
        if (stats.tradeCalcMode != 34) {
            setDecimalLine(stats.marginInitial, 0, R.string.margin_initial, 8);
            setDecimalLine(stats.marginMaintenance, 0, R.string.margin_maintenance, 8);
        } else {
            setDecimalLine(stats.marginInitial, 0, R.string.margin_initial_buy, 8);
            setDecimalLine(stats.marginMaintenance, 0, R.string.margin_initial_sell, 8);
        }

        setPriceLine(stats.priceMin, 0, R.string.price_limit_min);
        setPriceLine(stats.priceMax, 0, R.string.price_limit_max);
        setPriceLine(stats.priceSettle, 0, R.string.price_settle);
        // Rows use distinct power-of-two bits. The Greek rows use bits 34 to 40 (17179869184 is
        // 2^34), which need long literals.
        setPriceLine(stats.bidLast, 1, R.string.price_bid);
        setPriceLine(stats.bidHigh, 2, R.string.price_bid_high);
        setPriceLine(stats.bidLow, 4, R.string.price_bid_low);
        setPriceLine(stats.askLast, 8, R.string.price_ask);
        setPriceLine(stats.askHigh, 16, R.string.price_ask_high);
        setPriceLine(stats.askLow, 32, R.string.price_ask_low);
        setPriceLine(stats.lastLast, 64, R.string.price_last);
        setPriceLine(stats.lastHigh, 128, R.string.price_last_high);
        setPriceLine(stats.lastLow, 256, R.string.price_last_low);
        if (selectedRecord.bookDepth > 0) {
            double priceChangePercents = stats.priceChange;
            // Locale.ENGLISH keeps a dot as the decimal separator: 1.234 becomes "1.23%", and 0.0
            // becomes null, which hides the row.
            final String priceChange = priceChangePercents == 0.0? null :
                    String.format(Locale.ENGLISH, "%.2f%%", priceChangePercents);
            addLine(priceChange, 0x800000L, R.string.price_change);
            setVolumeLine(stats.volume, 512, R.string.stat_volume);
            setVolumeLine(stats.volumeHigh, 1024, R.string.stat_volume_high);
            setVolumeLine(stats.volumeLow, 2048, R.string.stat_volume_low);
        }
        setCountLine(stats.deals, 65536L, R.string.deals);
        setVolumeLine(stats.dealsVolume, 131072L, R.string.deals_volume);
        setAmountLine(stats.turnOver, 262144L, R.string.turnover, 0);
        setCountLine(stats.interest, 524288L, R.string.interest);
        setCountLine(stats.buyOrders, 16384L, R.string.buy_orders);
        setVolumeLine(stats.buyVolume, 4096L, R.string.buy_volume);
        setCountLine(stats.sellOrders, 32768L, R.string.sell_orders);
        setVolumeLine(stats.sellVolume, 8192L, R.string.sell_volume);
        setPriceLine(stats.priceOpen, 1048576L, R.string.price_open);
        setPriceLine(stats.priceClose, 2097152L, R.string.price_close);
        setPriceLine(stats.priceAverage, 4194304L, R.string.price_average);
        setRatioLine(stats.priceVolatility, 16777216L, R.string.price_volatility, 3);
        setPriceLine(stats.priceTheo, 33554432L, R.string.price_theoretical);

        setRatioLine(stats.priceGreeksDelta, 17179869184L, R.string.price_delta, 5);
        setRatioLine(stats.priceGreeksTheta, 34359738368L, R.string.price_theta, 5);
        setRatioLine(stats.priceGreeksGamma, 68719476736L, R.string.price_gamma, 5);
        setRatioLine(stats.priceGreeksVega, 137438953472L, R.string.price_vega, 5);
        setRatioLine(stats.priceGreeksRho, 274877906944L, R.string.price_rho, 5);
        setRatioLine(stats.priceGreeksOmega, 549755813888L, R.string.price_omega, 5);
        setRatioLine(stats.priceSensitivity, 1099511627776L, R.string.price_sensitivity, 5);

        // Closes the table so the next pass starts again at row zero.
        endTable();
        return true;
    }

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_symbol_info, parent, false);
    }

    @Override
    public void
    addMenuItems(Menu menu, MenuInflater inflater) {
        // pageUri is also null before onStart runs; onStart calls refreshOptionsMenu once pageUri
        // is set.
        if (pageUri != null && !Uri.EMPTY.equals(pageUri)) {
            MenuItem menuItem = menu.add(0, R.id.menu_symbol_page, 1, R.string.symbol_more_info);
            menuItem.setIcon(loadIconDrawable(R.drawable.ic_symbol_fullinfo));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_symbol_page) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(pageUri);
            try {
                // startActivity throws a RuntimeException such as ActivityNotFoundException when
                // no app can open the URI. The exception is caught and the item still counts as
                // handled.
                startActivity(intent);
            } catch (RuntimeException e) {
            }
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public String
    getScreenTitle() {
        return "symbol_statistics";
    }

    @Override
    public void
    onStart() {
        super.onStart();

        disableDrawer();

        Terminal terminal = Terminal.current();
        Bundle args = getArguments();
        String symbol = (args == null)? null: args.getString("symbol");
        // The record is null when the terminal, the arguments or the symbol is missing, or when
        // the terminal does not know the symbol.
        selectedRecord = terminal == null || symbol == null?
                null: terminal.selectedGet(symbol);

        if (selectedRecord == null) {
            // Leaves before subscribing or starting the timer; onStop copes because it checks
            // refreshTimer for null.
            handleBack();
            return;
        }

        SymbolInfo symbolsInfo = terminal.symbolsInfo(selectedRecord.id);
        pageUri = symbolsInfo == null? Uri.EMPTY: Uri.parse(symbolsInfo.page);

        setTitle(selectedRecord.symbol);
        Publisher.subscribe((short) 19, this);

        fillStats();
        startRefresh();

        // Rebuilds the menu so addMenuItems sees the pageUri that has just been set.
        refreshOptionsMenu();
    }

    @Override
    public void
    onStop() {
        super.onStop();
        // Unsubscribing and cancelling here stops fills after onStop. Setting the timer to null
        // means the next onStart creates a fresh one.
        Publisher.unsubscribe((short) 19, this);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void
    onViewCreated(View view, Bundle savedInstanceState) {
        // The holders of an earlier view point at views that are no longer shown, so they are
        // dropped and rows are inflated again into the new container.
        lines.clear();
        linesContainer = view.findViewById(R.id.info);

        if (linesContainer != null) linesContainer.removeAllViews();

        IconTinter tinter = new IconTinter(view.getContext());
        growthIcon = tinter.tintDrawable(R.drawable.ic_growth, R.color.value_growth);
        fallingIcon = tinter.tintDrawable(R.drawable.ic_falling, R.color.value_falling);
        unchangedIcon = tinter.tintDrawable(R.drawable.ic_unchanged, R.color.gray_5);
    }

    @Override
    public void
    onMessage(int message, int data, Object payload) {
        // The message contents are ignored. Marking the table dirty means a burst of messages
        // within one 50 ms tick causes a single fill.
        needsUpdate = true;
    }
}
