/*
 * Provides a spinner adapter whose entries are order kinds, each a (type, volume) pair.
 * updateFromSymbol rebuilds the list from a symbol's execution mode and order-flag bits, and
 * stores the mode and instant value. updateByPrice uses those stored values to switch the first
 * entry's type between 1 and 2 as the price crosses the instant value. Both views show each
 * entry's title from TradeAction.getTitle, using a weakly held Context.
 */
package net.drarefen.transaction.ui.trade.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeAction;

import unnamed.VolumeConverter;

public class OrderTypeAdapter extends BaseAdapter
{
	/**
	 * Flag-driven entries always have type 5 and a volume from 2 to 7. The single entry chosen by
	 * execution mode uses Integer.MAX_VALUE as its volume.
	 */
	public static class OrderTypeItem
	{
		public int type;
		public int volume;
		
		private OrderTypeItem( int type, int volume)
		{
			this.type = type;
			this.volume = volume;
		}
	}
	
	/**
	 * Held weakly so the adapter does not keep the Context alive. Once it is cleared, titleOf
	 * returns null and rows get null text.
	 */
	private final WeakReference<Context> context;
	/**
	 * The capacity of 7 matches the largest possible list: one execution-mode entry plus two
	 * entries for each of the three flag bits.
	 */
	private final List<OrderTypeItem> items = new ArrayList<OrderTypeItem>(7);
	
	/**
	 * Both values are copied from the last symbol given to updateFromSymbol and are read only by
	 * updateByPrice.
	 */
	private int tradeExecMode;
	private long instantValue;
	
	public OrderTypeAdapter(Context context)
	{
		super();
		this.context = new WeakReference<Context>(context);		
	}
	
	private String titleOf(OrderTypeItem item)
	{
		Context ctx = this.context.get();
		if( ctx == null)
			return null;
		
		return TradeAction.getTitle( ctx, item.type, item.volume);		
	}
	
	/**
	 * Linear search for an exact type and volume match, returning -1 when there is none. For
	 * example, with execution mode 0 and flags 3 the list is [(1,MAX),(5,2),(5,3)], so
	 * indexOf(5,3) returns 2.
	 */
	public int indexOf(int type, int volume)
	{
		for( int i = 0; i < items.size(); ++i)
		{
			OrderTypeItem item = items.get(i);
			if( item == null)
				continue;
			
			if( ( item.type == type) && ( item.volume == volume))
				return i;			
		}
		
		return -1;
	}
	
	public void updateFromSymbol( SymbolInfo si)
	{
		// A null symbol leaves the list, the mode and the instant value unchanged, and no change
		// notification is sent.
		if( si == null)
			return;
		
		tradeExecMode = si.tradeExecMode;
		instantValue = si.instantValue;
		
		items.clear();
		
		// Bit 1 adds one entry whose type is the execution mode plus one, for modes 0 to 3. Any
		// other mode adds nothing here.
		if( ( si.tradeOrderFlags & 1) != 0)
		{
			switch( this.tradeExecMode)
			{
				case 0:
				{
					items.add( new OrderTypeItem( 1, Integer.MAX_VALUE));
				}break;
				
				case 1:
				{
					items.add( new OrderTypeItem( 2, Integer.MAX_VALUE));
				}break;
				
				case 2:
				{
					items.add( new OrderTypeItem( 3, Integer.MAX_VALUE));
				}break;
				
				case 3:
				{
					items.add( new OrderTypeItem( 4, Integer.MAX_VALUE));
				}break;
			}
		}
		
		if( ( si.tradeOrderFlags & 2) != 0)
		{
			items.add( new OrderTypeItem( 5, 2));
			items.add( new OrderTypeItem( 5, 3));
		}
		
		if( ( si.tradeOrderFlags & 4) != 0)
		{
			items.add( new OrderTypeItem( 5, 4));
			items.add( new OrderTypeItem( 5, 5));
		}
		
		// Bit 8 adds its two entries only when bit 2 is also set; on its own it adds nothing.
		if( ( si.tradeOrderFlags & 8) != 0)
		{
			if( ( si.tradeOrderFlags & 2) != 0)
			{
				items.add( new OrderTypeItem( 5, 6));
				items.add( new OrderTypeItem( 5, 7));
			}
		}
		
		notifyDataSetChanged();		
	}
	
	public boolean updateByPrice(double price)
	{
		// Returns true only when the first entry's type was actually switched, and in that case
		// notifies the view.
		long convertedPrice = VolumeConverter.toLong(price);
		if( this.tradeExecMode == 1)
		{
			// A zero instant value or an empty list turns the switching off.
			if( ( this.instantValue == 0) || ( items.size() == 0))
				return false;
			
			OrderTypeItem item0 = items.get(0);
			// Only the first entry is checked. Example: mode 1, instant value 100, first entry
			// type 2; a converted price of 150 makes it type 1, and a later price of 90 turns it
			// back to 2. A first entry of type 5 matches neither branch.
			if( ( convertedPrice > this.instantValue) && ( item0.type == 2))
			{
				item0.type = 1;
				notifyDataSetChanged();		
				return true;			 
			}
			else if( ( convertedPrice <= this.instantValue) && ( item0.type == 1))
			{
				item0.type = 2;
				notifyDataSetChanged();		
				return true;					 
			}
		}
		
		return false;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if( convertView == null)
		{
			// A recycled convertView skips inflation; only the title is rebound to the new
			// position.
			LayoutInflater inflater = (LayoutInflater) context.get().getSystemService( Context.LAYOUT_INFLATER_SERVICE);		
			convertView = inflater.inflate(R.layout.record_param_spinner_dropdown, parent, false);
		}
		
		OrderTypeItem item = (OrderTypeItem) this.getItem(position);
		String type_title = this.titleOf(item);
		
		TextView title = (TextView) convertView.findViewById(R.id.param_title);
		if( title!= null)
		{
			title.setText(type_title);
			title.setGravity(Gravity.CENTER);		
		}
		
		return convertView;		
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every id is 0, which is consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if( convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.get().getSystemService( Context.LAYOUT_INFLATER_SERVICE);		
			convertView = inflater.inflate(R.layout.record_param_spinner, parent, false);
		}
		
		OrderTypeItem item = (OrderTypeItem) this.getItem(position);
		String type_title = this.titleOf(item);
		
		TextView title = (TextView) convertView.findViewById(R.id.param_title);
		if( title!= null)
		{
			title.setText(type_title);
			title.setGravity(Gravity.CENTER);		
		}
		
		return convertView;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
}
