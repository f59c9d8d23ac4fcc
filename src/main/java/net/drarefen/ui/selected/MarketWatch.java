/*
 * Shows the selected instruments as a list over a tinted icon, and the icon is visible only when
 * the list is empty. An inner adapter copies the records from the current Terminal each time
 * notifyDataSetChanged runs. It builds compact SelectedView or extended SelectedExtView rows
 * depending on viewMode. While the view is attached, three Publisher handlers drive updates: one
 * reloads all records, one re-reads a single record and redraws only its visible row, and one
 * recolors the profit corner of every visible row. Subscriptions are made in onAttachedToWindow
 * and removed in onDetachedFromWindow, so no events reach the view while it is detached.
 */
package net.drarefen.ui.selected;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.tools.Checks;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.ui.MQListView;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class MarketWatch extends FrameLayout {

    /**
     * Created at field initialization, so it exists before setupUi hands it to the list.
     */
    private SelectedAdapter adapter = new SelectedAdapter();
    private ListView listView = null;
    private ImageView emptyImage = null;

    public MarketWatch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUi(context);
    }

    private void setupUi(Context context) {
        this.listView = new MQListView(context);
        this.listView.setAdapter(this.adapter);

        this.emptyImage = new ImageView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.emptyImage.setLayoutParams(params);
        // At density 2 this is 256 px on each side, which shrinks the icon toward the center of
        // the frame.
        int padding = (int) DeviceUtils.dpToPx(128);
        this.emptyImage.setPadding(padding, padding, padding, padding);

        // The icon is added only when the drawable loads; the list is added after it in every
        // case, so the list is drawn above the icon.
        Drawable del = context.getDrawable(R.drawable.ic_quotes);
        if (del != null) {
            int color = ContextCompat.getColor(context, R.color.background_icon);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // mutate gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            del.mutate();
            del.setColorFilter(colorFilter);
            this.emptyImage.setImageDrawable(del);
            addView(this.emptyImage);
        }

        this.emptyImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(this.listView);
    }

    public SelectedRecord getRecordAt(int position) {
        int size = this.adapter.records.size();
        // Empty lists and out-of-range positions yield null instead of throwing.
        if (size == 0 || position < 0 || position >= size) {
            return null;
        }
        return this.adapter.records.get(position);
    }

    public ListView getList() {
        return this.listView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Codes 9, 19 and 29 route to the reload, quote and profit handlers. Reloading after
        // subscribing picks up changes made while the view was detached.
        Publisher.subscribe((short) 9, dataListener);
        Publisher.subscribe((short) 19, quoteListener);
        Publisher.subscribe((short) 29, profitListener);

        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Publisher.unsubscribe((short) 29, profitListener);
        Publisher.unsubscribe((short) 19, quoteListener);
        Publisher.unsubscribe((short) 9, dataListener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.listView.setOnItemLongClickListener(listener);
    }

    public void setViewMode(int viewMode) {
        // The same mode needs no rebuild. A changed mode reloads the records and rebuilds the
        // rows, and the two view types keep a recycled row of the old kind from being reused.
        if (this.adapter.viewMode == viewMode) {
            return;
        }

        this.adapter.viewMode = viewMode;
        this.adapter.notifyDataSetChanged();
    }

    public MarketWatch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUi(context);
    }

    private class SelectedAdapter extends BaseAdapter {

        /**
         * 0 selects compact SelectedView rows; any other value selects SelectedExtView rows.
         */
        private int viewMode;
        private final List<SelectedRecord> records;

        SelectedAdapter() {
            this.records = new ArrayList<>();
            this.viewMode = Settings.getViewMode();
        }

        /**
         * Linear scan that skips null entries; -1 means the id is not in the list.
         */
        private int indexOfId(long id) {
            SelectedRecord record;

            for(int i = 0; i < this.records.size(); i++) {
                record = this.records.get(i);
                if(record != null && record.id == id) {
                    return i;
                }
            }
            return -1;
        }

        public SelectedRecord getItem(int position) {
            if (position < 0 || position >= this.records.size()) {
                return null;
            }

            return this.records.get(position);
        }

        public int getCount() {
            return this.records.size();
        }

        public long getItemId(int position) {
            // Out-of-range positions report id 0.
            if (position < 0 || position >= this.records.size()) {
                return 0;
            }

            return this.records.get(position).id;
        }

        @Override
        public int getViewTypeCount() {
            // Two types match the two row classes, so recycling never hands a compact row to the
            // extended mode or the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (this.viewMode == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are built here; a recycled convertView already has the right class
            // because getItemViewType keeps the two kinds apart.
            if (convertView == null) {
                if (this.viewMode == 0) {
                    convertView = new SelectedView(MarketWatch.this.getContext());
                } else {
                    convertView = new SelectedExtView(MarketWatch.this.getContext());
                }
            }

            // setTag also recolors the profit corner through BaseSelectedView.setTag; invalidate
            // redraws the prices even when that color did not change.
            convertView.setTag(getItem(position));

            convertView.invalidate();

            return convertView;
        }

        /**
         * Called by quoteListener, which passes the event value as the instrument id.
         */
        public void onQuoteUpdate(long instrumentId) {
            TerminalSelected terminal = Terminal.current();
            Checks.verify();
            if (terminal == null) {
                return;
            }

            SelectedRecord record;
            int index = indexOfId(instrumentId);
            if (index >= 0) {
                record = this.records.get(index);
            } else {
                record = null;
            }

            if (record == null) {
                return;
            }

            // The terminal is given the record, and a false result skips the redraw.
            if (!terminal.selectedUpdate(record)) {
                return;
            }

            int count = MarketWatch.this.listView.getChildCount();
            if (count == 0) {
                return;
            }

            // Converts the adapter index to a child index: if the first visible row is adapter
            // position 5, adapter index 7 becomes child 2. Indexes past the last child return
            // early. Rows above the first visible one give a negative index, for which getChildAt
            // returns null, so nothing is invalidated.
            int first = MarketWatch.this.listView.getPositionForView(MarketWatch.this.listView.getChildAt(0));
            index -= first;
            if (index >= count) {
                return;
            }

            View view = MarketWatch.this.listView.getChildAt(index);
            if (view != null) {
                view.invalidate();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            TerminalSelected terminal = Terminal.current();
            Checks.verify();
            // Records are replaced as a whole from the terminal; with no terminal the list becomes
            // empty and the icon shows.
            this.records.clear();
            if (terminal != null) {
                terminal.selectedGet(this.records);
            }

            MarketWatch.this.emptyImage.setVisibility(this.records.size() > 0 ? View.GONE : View.VISIBLE);
            super.notifyDataSetChanged();
        }

    }

    private final MessageHandler quoteListener = new MessageHandler() {
        @Override
        public void onMessage(int event, int code, Object data) {
            if (MarketWatch.this.adapter != null) {
                MarketWatch.this.adapter.onQuoteUpdate(event);
            }
        }
    };

    private final MessageHandler profitListener = new MessageHandler() {
        @Override
        public void onMessage(int event, int code, Object data) {
            int count = MarketWatch.this.listView.getChildCount();
            BaseSelectedView child;
            for (int i = 0; i < count; i++) {
                // Every list child is cast to BaseSelectedView, as the adapter builds only
                // SelectedView and SelectedExtView rows.
                child = (BaseSelectedView) MarketWatch.this.listView.getChildAt(i);
                child.refreshColor();
            }
        }
    };

    private final MessageHandler dataListener = new MessageHandler() {
        @Override
        public void onMessage(int event, int code, Object data) {
            MarketWatch.this.adapter.notifyDataSetChanged();
        }
    };

}
