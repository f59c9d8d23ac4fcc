/*
 * Backs a picker of five fixed history periods, drawing each row with its icon, its label, a check
 * mark on the selected row and a date-range line. The selection starts from the stored
 * "History.Period" setting and is then replaced in the constructor by the current terminal trade's
 * period; for the custom period (code 4) the trade's explicit bounds are copied in as well. Ranges
 * for codes 0–3 are computed each time a row is bound: the end is the end of today in UTC, and the
 * start is midnight of that day moved back 0, 7, 30 or 90 days.
 */
package net.drarefen.transaction.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;

/**
 * Список вариантов периода истории
 */
public class PeriodAdapter extends BaseAdapter {

    private static class PeriodItem {
        public final int iconRes;
        public final int labelRes;

        public PeriodItem(int iconRes, int labelRes) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }

    /**
     * Array order defines the period codes: toPeriodCode maps indices 0–3 to the same code and
     * anything else to 4, so the last entry is the custom range whose bounds come from
     * setPeriodRange.
     */
    private final static PeriodItem[] periods = new PeriodItem[] {
                new PeriodItem(R.drawable.ic_period_day, R.string.today),
                new PeriodItem(R.drawable.ic_period_week, R.string.last_week),
                new PeriodItem(R.drawable.ic_period_month, R.string.last_month),
                new PeriodItem(R.drawable.ic_period_three_months, R.string.last_3_months),
                new PeriodItem(R.drawable.ic_period_custom, R.string.custom_period)
        };

    private final WeakReference<Context> contextRef;

    /**
     * Default 0 when nothing is stored; the constructor overrides it whenever a terminal trade
     * exists.
     */
    private int selectedPeriod = Settings.getInt("History.Period", 0);

    /**
     * Custom range bounds in milliseconds; both left at zero makes getView hide the description of
     * the custom row.
     */
    private long periodStart = 0, periodEnd = 0;


    public PeriodAdapter(Context context) {
        contextRef = new WeakReference<Context>(context);

        TerminalTrade trade = Terminal.current();
        if(trade == null)
            return;

        final int period = trade.tradeHistoryPeriod();
        setSelectedPeriod(period);
        // Only the custom period needs stored bounds; the fixed periods are recomputed from the
        // clock in getView.
        if(period == 4) {
            setPeriodRange(trade.tradeHistoryPeriodStart(), trade.tradeHistoryPeriodEnd());
        }
    }


    // Конец текущего дня (в миллисекундах, UTC)
    public static long endOfToday() {
        Calendar now = Calendar.getInstance();
        // Switching the zone keeps the current instant but makes the hour fields below refer to
        // the UTC day, so the result is 23:59:59.000 UTC of today's UTC date.
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTimeInMillis();
    }


    /**
     * Truncates periodEndMillis to UTC midnight of the same day, then steps back by whole days;
     * codes 0, 4 and any other value fall through and return that midnight. Example: code 1 with
     * an end of 23:59:59 on day D gives 00:00 on D-7, a span of eight calendar days.
     */
    public static long periodStartMillis(int periodCode, long periodEndMillis) {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        now.setTimeInMillis(periodEndMillis);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        switch (periodCode) {
            case 1:
                now.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 2:
                now.add(Calendar.DAY_OF_MONTH, -30);
                break;
            case 3:
                now.add(Calendar.DAY_OF_MONTH, -90);
                break;
        }

        return now.getTimeInMillis();
    }


    public int getSelectedIcon() {
        // getItem throws IllegalArgumentException instead of returning null when the context is
        // gone or the index is out of range.
        final PeriodItem period = (PeriodItem)getItem(selectedPeriod);
        return period != null ? period.iconRes : R.drawable.ic_period_day;
    }

    public long getPeriodStart() {
        return periodStart;
    }

    public long getPeriodEnd() {
        return periodEnd;
    }


    /**
     * Sets only the bounds and leaves the selection unchanged, so callers pick code 4 separately
     * through setSelectedPeriod.
     */
    void setPeriodRange(long start, long end) {
        periodStart = start;
        periodEnd = end;
    }


    /**
     * Values outside 0..4 are ignored. The custom choice is selected but not persisted, so later
     * adapters restore the last fixed period unless the trade itself reports the custom one.
     */
    public void setSelectedPeriod(int period) {
        if(period >= 0 && period < periods.length) {
            selectedPeriod = period;
            if(period != 4)
                Settings.putInt("History.Period", period);
        }
    }


    /*** Реализация BaseAdapter ***/

    @Override
    public int getCount() {
        return periods.length;
    }


    @Override
    public Object getItem(int idx) {
        final Context context = contextRef.get();
        if(idx < 0 || idx >= periods.length || context == null) {
            throw new IllegalArgumentException();
        }

        return periods[idx];
    }


    @Override
    public long getItemId(int idx) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int idx, View view, ViewGroup parent) {
        if(view == null) {
            final LayoutInflater inflater = (LayoutInflater)contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_period, parent, false);
        }

        if(view == null)
            return null;

        final PeriodItem period = (PeriodItem)getItem(idx);
        if(period == null)
            return null;

        TextView name = (TextView)view.findViewById(R.id.period_name);
        if(name != null)  name.setText(period.labelRes);

        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        if(icon != null) icon.setImageResource(period.iconRes);

        ImageView check = (ImageView)view.findViewById(R.id.check);
        // INVISIBLE rather than GONE keeps the check mark's space, so labels stay aligned across
        // rows.
        if(idx == selectedPeriod) check.setVisibility(View.VISIBLE);
        else check.setVisibility(View.INVISIBLE);

        TextView description = (TextView)view.findViewById(R.id.period_description);
        if(description != null) {
            final int periodCode = toPeriodCode(idx);
            long start, end;
            if(periodCode == 4) {
                start = periodStart;
                end = periodEnd;
            }
            else {
                end = endOfToday();
                start = periodStartMillis(periodCode, end);
            }

            // Today's start and end fall on the same date, so only the end is shown; a custom
            // range with no bounds is hidden; every other row shows "start - end".
            if(idx == 0) {
                description.setText(NumberFormatter.formatDate(end));
                description.setVisibility(View.VISIBLE);
            }
            else if(start == 0 && end == 0) {
                description.setVisibility(View.GONE);
            }
            else {
                description.setText(NumberFormatter.formatDate(start) + " - " + NumberFormatter.formatDate(end));
            }
        }

        return view;
    }


    /**
     * Identity for 0–3; every other index, including negatives, becomes the custom code 4.
     */
    public static int toPeriodCode(int idx) {
        switch(idx) {
            case 0:  return 0;
            case 1:  return 1;
            case 2:  return 2;
            case 3:  return 3;
        }

        return 4;
    }
}
