/*
 * Supplies a list of fixed chart period codes, one row per code, showing each code as text from
 * NumberFormatter.appendPeriod, centred at 18 sp in the list-header colour; each code also serves
 * as its item value and id.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.common.ui.RobotoTextView;
import net.drarefen.tools.Journal;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;

// Adapter of chart periods
// ------------------------------------------------------------------------------------------------
public class PeriodAdapter extends BaseAdapter
  {
   private final Context context;
   /**
    * Period codes in display order; getItem and getItemId return the code at a position.
    */
   public static final int[] periods = {1, 5, 15, 30, 16385, 16388, 16408, 32769, 49153};

   // Constructor
   // ---------------------------------------------------------------------------------------------
   public PeriodAdapter(Context ctx)
     {
      context = ctx;
     }

   // Access to data
   // ---------------------------------------------------------------------------------------------
   public static int[] getPeriods()
     {
      // Returns a copy, so callers that change it do not alter the codes the adapter shows.
      return periods.clone();
     }
   @Override
   public int getCount()
     {
      return periods.length;
     }
   @Override
   public Object getItem(int position)
     {
      return periods[position];
     }
   @Override
   public long getItemId(int position)
     {
      // The id is the period code itself, so a selection's id identifies the period directly.
      return periods[position];
     }
   @Override
   public View getView(int position, View view, ViewGroup parent)
     {
      // Reuses the recycled row when one is given and inflates record_text only otherwise.
      if(view == null)
        {
         LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         view = inflater.inflate(R.layout.record_text, parent, false);
        }
      StringBuilder builder = new StringBuilder();
      try
        {
         // An out-of-range position is logged and the row is returned without new text.
         NumberFormatter.appendPeriod(builder, periods[position]);
        }
      catch(ArrayIndexOutOfBoundsException Exc)
        {
         Journal.add("Charts", "set period filed[" + position + ']');
         return view;
        }
      RobotoTextView Content = (RobotoTextView)view.findViewById(R.id.content);
      if(Content == null)
        {
         return view;
        }
      Content.setText(builder.toString());
      Content.setTextSize(18.0f);
      Content.setTypeface(FontLoader.getTypeface(3, context));
      Content.setTextColor(context.getResources().getColor(R.color.list_header_text));
      Content.setGravity(Gravity.CENTER);
      return view;
     }
  }
