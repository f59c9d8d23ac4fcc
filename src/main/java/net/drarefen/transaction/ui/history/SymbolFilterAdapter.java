/*
 * Lists the symbol choices for the history filter identified by filterId: row 0 means all symbols
 * and is represented by an empty string, and row n shows the terminal's filter symbol at n-1. The
 * row count is cached at construction and refreshed only by the two notify overrides, so callers
 * must notify after the terminal's symbol list changes. selectItem records a symbol, and
 * getDisplayedSymbol returns it or the localized all-symbols text.
 */
package net.drarefen.transaction.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;

/**
 * Список символов для фильтра на вкладке История
 */
public class SymbolFilterAdapter extends BaseAdapter {

    private final WeakReference<Context> contextRef;

    /**
     * Empty means no symbol filter.
     */
    private String selectedSymbol = "";

    private int itemCount = 0;

    private final int filterId;


    public SymbolFilterAdapter(Context context, int filterId) {
        contextRef = new WeakReference<Context>(context);
        this.filterId = filterId;
        // The extra row is the leading all-symbols entry; with no terminal the count is 1.
        itemCount = countSymbols() + 1;

        final TerminalTrade terminal = Terminal.current();
        if(terminal != null)
            terminal.tradeHistoryFilter(this.filterId);
    }


    private int countSymbols() {
        final TerminalTrade terminal = Terminal.current();
        if(terminal != null) {
            return terminal.tradeHistoryFilterSymbolCount(filterId);
        }

        return 0;
    }


    private String symbolAt(int idx) {
        final TerminalTrade terminal = Terminal.current();
        if(terminal != null) {
            return terminal.tradeHistoryFilterSymbolAt(filterId, idx);
        }

        return null;
    }


    public String getDisplayedSymbol() {
        // Null is treated like empty; if the context is gone, the raw value is returned as it is.
        if(selectedSymbol == null || selectedSymbol.isEmpty()) {
            final Context context = contextRef.get();
            if(context != null) {
                return context.getString(R.string.all_symbols);
            }
        }

        return selectedSymbol;
    }


    public void selectItem(int idx) {
        // Indices at or beyond the cached count are ignored. symbolAt returns null without a
        // terminal, and getDisplayedSymbol treats that like no filter.
        if(idx == 0) {
            selectedSymbol = "";
        }
        else if(idx < getCount()) {
            selectedSymbol = symbolAt(idx - 1);
        }
    }


    /*** Реализация BaseAdapter ***/

    @Override
    public int getCount() {
        return itemCount;
    }


    @Override
    public Object getItem(int idx) {
        final Terminal term = Terminal.current();
        final Context context = contextRef.get();
        if(term == null || context == null)
            return null;

        // Matches the empty selectedSymbol used for all symbols, so items compare directly with
        // the selection.
        if(idx == 0) {
            return "";
        }

        return symbolAt(idx - 1);
    }


    @Override
    public long getItemId(int idx) {
        return 0;
    }

    @Override
    public View getView(int idx, View view, ViewGroup parent) {
        final Terminal terminal = Terminal.current();
        final Context context = contextRef.get();

        if(view == null) {
            TextView text = new TextView(context);
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_text, parent, false);
        }

        TextView text = (TextView)view.findViewById(R.id.content);
        if(text != null) {
            if(idx == 0) {
                text.setText(R.string.all_symbols);
            }
            else {
                text.setText(symbolAt(idx - 1));
            }
        }

        return view;
    }


    @Override
    public void notifyDataSetChanged() {
        // Recounting before the superclass call lets observers see the new count when they query
        // getCount.
        itemCount = countSymbols() + 1;
        super.notifyDataSetChanged();
    }


    @Override
    public void notifyDataSetInvalidated() {
        itemCount = countSymbols() + 1;
        super.notifyDataSetInvalidated();
    }
}
