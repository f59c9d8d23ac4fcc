/*
 * Feeds an ExpandableListView with symbol folders as group rows and their symbol records as child
 * rows, both read straight from the held list of SymbolGroup objects. setData swaps in a new list
 * and stores the length of the search text. getChildView then colors that many characters of
 * either the name or the description, chosen by each record's reason and starting at its start
 * offset. setData does not notify the view, so callers follow it with notifyDataSetChanged.
 */
package net.drarefen.transaction.ui.symbols;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.SymbolGroup;
import net.drarefen.transaction.types.SymbolRecord;

public class SymbolGroupAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<SymbolGroup> groups;
    private int highlightColor;
    private int highlightLength;

    SymbolGroupAdapter(Context context) {
        super();
        this.context = context;
        this.groups = new ArrayList<SymbolGroup>();
        // Resolved once here, so every highlighted row shares one color.
        this.highlightColor = context.getResources().getColor(R.color.text_search_overlap_color);
    }

    private void highlightMatch(TextView text, String source, int start, int length) {
        final Spannable result = Spannable.Factory.getInstance().newSpannable(source);
        // The span covers [start, start + length): for example, query "usd" (length 3) with start
        // 3 on "EURUSD" colors "USD".
        result.setSpan(new ForegroundColorSpan(highlightColor), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(result);
    }

    //--- Public methods

    public SymbolGroup getGroupItem(int groupPos) {
        return groups.get(groupPos);
    }

    public void setData(List<SymbolGroup> value, String highlight) {
        // The list is held by reference, so records later added or removed through getGroupItem
        // show up after the next notify.
        groups = value;

        // A null highlight, as passed when folders are listed, gives length zero, which turns
        // highlighting off in getChildView.
        highlightLength = highlight == null ? 0 : highlight.length();
    }

    //--- Override methods

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).records.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within the group, and group ids below are group positions.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; a new record row is inflated only when convertView
        // is null.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.record_symbol, null);
        }

        final SymbolRecord record = groups.get(groupPosition).records.get(childPosition);
        final TextView recName = (TextView)convertView.findViewById(R.id.symbol_name);
        final TextView recDescr = (TextView)convertView.findViewById(R.id.symbol_description);

        // Set full text
        recName.setText(record.symbol);
        // Both texts are reset before highlighting, so a recycled row never keeps a span from its
        // previous record.
        recDescr.setText(record.description);

        // Highlight part of full text
        if (highlightLength == 0)
            return convertView;

        // Only the field that matched gets the span; any other reason leaves the row plain.
        switch (record.reason) {
            case BY_NAME:
                highlightMatch(recName, record.symbol, record.start, highlightLength);
                break;
            case BY_DESCRIPTION:
                highlightMatch(recDescr, record.description, record.start, highlightLength);
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).records.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater
                    .inflate(R.layout.record_symbol_group, null);
        }

        TextView item = (TextView) convertView.findViewById(R.id.group);
        String name = groups.get(groupPosition).path;
        item.setText(name);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
