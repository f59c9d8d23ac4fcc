/*
 * Provides a spinner adapter over the tradable symbols of the currently selected terminal. reload
 * clears the list, refills it through Terminal.current(), and notifies the view. The closed
 * spinner shows each symbol's name in the record_text layout, and the dropdown uses the platform's
 * simple dropdown item. Each row's id is the symbol's own id.
 */
package net.drarefen.transaction.ui.trade.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.tools.Checks;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.types.SymbolInfo;

public class SymbolAdapter extends BaseAdapter
{
	private final List<SymbolInfo> symbols = new ArrayList<SymbolInfo>();
	/**
	 * The inflater is fetched once in the constructor and held weakly, so both view methods depend
	 * on it still being alive.
	 */
	private final WeakReference<LayoutInflater> inflater;
	
	public SymbolAdapter( Context context)
	{
		super();
		
		inflater = new WeakReference<LayoutInflater>(
				(LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE));

	}
	
	public void reload()
	{
		// The list is cleared before refilling, so when no terminal is selected the adapter ends
		// up empty instead of keeping stale symbols.
		Checks.verify();
		
		symbols.clear();
		TerminalSelected terminal = Terminal.current();
		if( terminal != null)
			terminal.selectedGetTradable(symbols);
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return symbols.size();
	}	

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if( convertView == null)
		{
			convertView = this.inflater.get().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		
		SymbolInfo si = (SymbolInfo) this.getItem(position);
		
		TextView title = (TextView) convertView.findViewById( android.R.id.text1);
		
		if( title!= null)
		{
			title.setText(si.symbol);		
		}
		
		return convertView;
	}
	
	

	@Override
	public Object getItem(int position)
	{
		return symbols.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Ids come from SymbolInfo.id, not from the row position.
		SymbolInfo si = (SymbolInfo) this.getItem(position);
		return si.id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if( convertView == null)
		{
			convertView = inflater.get().inflate(R.layout.record_text, parent, false);
		}
		
		SymbolInfo si = (SymbolInfo) this.getItem(position);
		
		TextView title = (TextView) convertView.findViewById( R.id.content);
		
		if( title!= null)
		{
			title.setText(si.symbol);			
		}
		
		return convertView;
	}	
}
