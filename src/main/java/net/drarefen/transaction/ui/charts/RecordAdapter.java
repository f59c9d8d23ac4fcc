/*
 * Lists the symbols of the current Terminal's selected records, both as list rows and as dropdown
 * rows. The list starts empty and is refilled only by reload, which must be called before any data
 * shows and again after the selection changes. Rows read from that snapshot. setHeaderStyle
 * affects only how getView styles rows; dropdown rows keep the platform's one-line layout.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.types.SelectedRecord;

/**
 * Adapter to manage a list of SelectedRecords
 */
public class RecordAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * Owned by this adapter, and every position indexes into it until the next reload.
     */
    private List<SelectedRecord> records = new ArrayList<>();
    private boolean headerStyle = false;

    public RecordAdapter(Context ctx)
    {
        this.context = ctx;
    }

    public void setHeaderStyle(boolean headerStyle) {
        this.headerStyle = headerStyle;
    }

    public void reload()
    {
        TerminalSelected selected = Terminal.current();

        // Cleared first, so with no current terminal the list ends up empty rather than keeping
        // the previous selection.
        records.clear();
        if (selected != null)
        {
            // The cleared list is handed over for selectedGet to fill in place.
            selected.selectedGet(records);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Dropdown rows use the platform one-line layout and ignore headerStyle.
            convertView = li.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        if (tv != null) {
            tv.setText(records.get(position).symbol);
        }

        return convertView;
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions give null, which getItemId turns into -1.
        if (0 > i || i >= records.size()) { return null; }
        return records.get(i);
    }

    //
    // Gets the id of the record at the given position, or -1 if there is none
    //
    @Override
    public long getItemId(int position) {
        SelectedRecord record = (SelectedRecord)getItem(position);
        if (record == null) { return -1; }
        return record.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null)
        {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The record_text layout must contain a TextView with id content, or the row shows no
            // symbol.
            v = li.inflate(R.layout.record_text, parent, false);
        }

        SelectedRecord record = (SelectedRecord)getItem(position);

        TextView tv = (TextView) v.findViewById(R.id.content);
        if (tv != null)
        {
            tv.setText(record.symbol);

            // The flag is read on each bind, so a change only shows on rows bound afterwards.
            // Header rows get 16 sp centred text in the list header colour.
            if (headerStyle) {
                tv.setTextSize(16);
                tv.setTypeface(FontLoader.getTypeface(3, context));
                tv.setTextColor(context.getResources().getColor(R.color.list_header_text));
                tv.setGravity(Gravity.CENTER);
            }
        }

        return v;
    }
}
