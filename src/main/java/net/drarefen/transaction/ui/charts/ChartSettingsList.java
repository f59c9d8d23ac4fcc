/*
 * Builds the chart settings list inside a fragment's layout and handles taps on its rows. fillMenu
 * inflates a title row and ten setting rows, each tagged with its index. createSettingRow shows
 * the current value read from the Terminal for the selected history chart, and onClick uses the
 * same tag to change that value. Switch settings toggle the stored flag and refresh the checkbox
 * from it, line type and volumes open a single-choice dialog, and colour settings open
 * ChartSettingsFragment. Each change is reported through ApiService, and some are also published
 * through Publisher.
 */
package net.drarefen.transaction.ui.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.settings.ChartSettingsFragment;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

// Help class used to display the list settings chart
// ---------------------------------------------------------------------------------------------
class ChartSettingsList implements View.OnClickListener
  {
   // Private
   private LayoutInflater inflater;
   private Context context;
   /**
    * Line type index for the selected chart. It is read once in the constructor and updated when a
    * choice is made in the dialog, and it picks both the hint text and the dialog's preselected
    * item.
    */
   private int LineMode;
   /**
    * Used only by the line-type tracking call; a null name becomes an empty string.
    */
   private String chartName;

   // Constructor
   // ---------------------------------------------------------------------------------------------
   ChartSettingsList(Context context, String ChartName)
     {
      // These defaults remain when there is no terminal or context; the inflater that fillMenu and
      // the row builders use is created only after both checks pass.
      LineMode = 0;
      chartName = "";
      Terminal terminal = Terminal.current();
      if((terminal == null) || (context == null))
        {
         return;
        }
      LineMode = terminal.historyChartMode(terminal.historySelectedChart());
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.context = context;
      if(ChartName != null)
        {
         chartName = ChartName;
        }
     }

   // List filling
   // ---------------------------------------------------------------------------------------------
   void fillMenu(View fragmentView)
     {
      LinearLayout listLayout;
      View item;
      if(fragmentView == null)
        {
         return;
        }
      listLayout = (LinearLayout)fragmentView.findViewById(R.id.mail_layout);
      if(listLayout == null)
        {
         return;
        }
      // Old rows are dropped first, so calling fillMenu again rebuilds the list instead of
      // appending to it.
      listLayout.removeAllViews();
      item = createTitleRow(listLayout);
      listLayout.addView(item, 0);
      // Ten setting rows follow the title at index 0. Each row's tag is its setting index, which
      // onClick switches on: 0 line type, 1 OHLC, 2 data window, 3 volumes, 4 trade levels, 5
      // independent objects, 6 separators, 7 ask line, 8 last line, 9 colour settings.
      for(int i = 0; i < 10; i++)
        {
         item = createSettingRow(i, listLayout);
         item.setTag(i);
         listLayout.addView(item, i + 1);
        }
     }

   // Creating pieces
   // ---------------------------------------------------------------------------------------------
   private View createTitleRow(ViewGroup parent)
     {
      View view = inflater.inflate(R.layout.control_list_title, parent, false);
      TextView title = (TextView)view.findViewById(R.id.title);
      View divider = view.findViewById(R.id.divider);
      if(title == null)
        {
         return view;
        }
      title.setAllCaps(true);
      title.setText(R.string.menu_settings);

      // On phones the title and its divider are hidden, so only tablets show the settings heading.
      if(!DeviceUtils.isTablet())
        {
         title.setVisibility(View.GONE);
         if(divider != null)
           {
            divider.setVisibility(View.GONE);
           }
        }
      return view;
     }
   private View createSettingRow(int index, ViewGroup parent)
     {
      View view = inflater.inflate(R.layout.record_settings_checkbox, parent, false);
      TextView title = (TextView)view.findViewById(R.id.title);
      TextView hint = (TextView)view.findViewById(R.id.hint);
      TextView hintAlt = (TextView)view.findViewById(R.id.hint_alt);
      CheckBox check = (CheckBox)view.findViewById(R.id.check);
      Resources source;
      Terminal terminal = Terminal.current();
      // If a child view or the terminal is missing, the row is returned unfilled and without a
      // click listener, so tapping it does nothing.
      if((title == null) || (hint == null) || (hintAlt == null) || (check == null) || (terminal == null))
        {
         return view;
        }
      // Every row starts with the main hint shown and the alternate hint gone; only row 5 uses the
      // alternate hint.
      hint.setVisibility(View.VISIBLE);
      hintAlt.setVisibility(View.GONE);
      source = view.getResources();
      view.setOnClickListener(this);
      switch(index)
        {
         case 1:
            {
             title.setText(R.string.chart_show_ohlc);
             hint.setText(R.string.chart_ohlc_summary);
             check.setChecked(terminal.historyChartOHLC(terminal.historySelectedChart()));
             check.setVisibility(View.VISIBLE);
             break;
            }
         case 0:
            {
             title.setText(R.string.chart_line_type);
             try
               {
                String[] items = source.getStringArray(R.array.chart_line_types);
                // The hint names the current line type from the array. An out-of-range mode leaves
                // the hint text as inflated, and a missing array hides the hint.
                if((LineMode >= 0) && (LineMode < items.length))
                  {
                   hint.setText(items[LineMode]);
                  }
               }
             catch(Resources.NotFoundException Exc)
               {
                hint.setVisibility(View.GONE);
               }
             check.setVisibility(View.GONE);
             break;
            }
         case 2:
            {
             title.setText(R.string.chart_show_datawindow);
             hint.setText(R.string.chart_show_datawindow_summary);
             check.setChecked(terminal.historyChartDataWindow(terminal.historySelectedChart()));
             check.setVisibility(View.VISIBLE);
             break;
            }
         case 4:
            {
             title.setText(R.string.chart_trade_levels);
             hint.setText(R.string.chart_trade_levels_summary);
             check.setChecked(terminal.historyChartTrade(terminal.historySelectedChart()));
             check.setVisibility(View.VISIBLE);
             break;
            }
         case 7:
            {
             title.setText(R.string.ask_line);
             hint.setText(R.string.show_ask_line);
             check.setChecked(terminal.historyChartAskLine(terminal.historySelectedChart()));
             check.setVisibility(View.VISIBLE);
             break;
            }
         case 8:
            {
             title.setText(R.string.last_line);
             hint.setText(R.string.show_last_line);
             check.setChecked(terminal.historyChartLastLine(terminal.historySelectedChart()));
             check.setVisibility(View.VISIBLE);
             break;
            }
         case 3:
            {
             title.setText(R.string.chart_show_volumes);
             int Volume = terminal.historyChartVolumes(terminal.historySelectedChart());
             try
               {
                String[] items = source.getStringArray(R.array.chart_volumes);
                // Same lookup as the line type, using the stored volumes value as the index into
                // the volumes array.
                if((Volume >= 0) && (Volume < items.length))
                  {
                   hint.setText(items[Volume]);
                  }
               }
             catch(Resources.NotFoundException Exc)
               {
                hint.setVisibility(View.GONE);
               }
             check.setVisibility(View.GONE);
             break;
            }
         case 5:
            {
             title.setText(R.string.objects_independent_charts);
             hint.setText(R.string.objects_independent_charts_detail_on);
             hintAlt.setText(R.string.objects_independent_charts_detail_off);
             // The checkbox is the inverse of the stored shared flag, so checked means independent
             // objects and shows the "on" hint. INVISIBLE rather than GONE keeps the hidden hint's
             // space in the layout.
             boolean selected = !terminal.historyChartObjShared(terminal.historySelectedChart());
             hint.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
             hintAlt.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
             check.setChecked(selected);
             check.setVisibility(View.VISIBLE);
             break;
            }
         case 6:
            {
             title.setText(R.string.chart_separators);
             hint.setText(R.string.chart_separators_summary);
             check.setChecked(terminal.historyChartSeparator(terminal.historySelectedChart()));
             check.setVisibility(View.VISIBLE);
             break;
            }
         case 9:
            {
             title.setText(R.string.chart_color_settings);
             hint.setText(R.string.chart_color_settings_summary);
             check.setVisibility(View.GONE);
             break;
            }
        }
      return view;
     }

   // Handler click on a menu item
   // ---------------------------------------------------------------------------------------------
   @Override
   public void onClick(View view)
     {
      if(view == null)
        {
         return;
        }
      // The context is cast to Activity because the dialogs and the colour settings fragment need
      // one.
      Activity activity = (Activity)context;
      TextView hint = (TextView)view.findViewById(R.id.hint);
      TextView hintAlt = (TextView)view.findViewById(R.id.hint_alt);
      CheckBox check = (CheckBox)view.findViewById(R.id.check);
      final Terminal terminal = Terminal.current();
      final Resources source;
      if((hint == null) || (hintAlt == null) || (check == null) || (terminal == null) || (activity == null))
        {
         return;
        }
      source = view.getResources();
      // The tag set in fillMenu selects the setting; a row without a tag never gets this listener.
      switch((Integer)view.getTag())
        {
         case 1:
            {
             // Switch settings follow one pattern: read, negate, store, report through ApiService,
             // then set the checkbox from the value read back, so it shows what the terminal kept.
             // OHLC, data window and trade levels also publish 1003; ask line, last line,
             // separators and objects do not.
             boolean checked = !terminal.historyChartOHLC(terminal.historySelectedChart());
             terminal.historyChartOHLC(terminal.historySelectedChart(), checked);
             ApiService.trackBooleanSetting("chart_ohlc", checked);
             Publisher.publish(1003);
             check.setChecked(terminal.historyChartOHLC(terminal.historySelectedChart()));
             break;
            }
         case 0:
            {
             AlertDialog.Builder builder = new AlertDialog.Builder(activity);
             // The dialog opens on the current LineMode. Picking an item closes it, stores and
             // reports the choice with the chart name, publishes 1003 and rewrites the hint;
             // Cancel only closes it.
             builder.setTitle(R.string.chart_line_type).setSingleChoiceItems(R.array.chart_line_types, LineMode, new DialogInterface.OnClickListener()
               {
                @Override
                public void onClick(DialogInterface dialog, int which)
                  {
                   dialog.dismiss();
                   LineMode = which;
                   terminal.historyChartMode(terminal.historySelectedChart(), which);
                   ApiService.trackChartLineType(chartName, which);
                   Publisher.publish(1003);
                   try
                     {
                      String[] items = source.getStringArray(R.array.chart_line_types);
                      if((LineMode >= 0) && (LineMode < items.length))
                        {
                         hint.setText(items[LineMode]);
                        }
                     }
                   catch(Resources.NotFoundException Exc)
                     {
                      hint.setVisibility(View.GONE);
                     }
                  }
               });
             builder.setNegativeButton(R.string.cancel, null);
             builder.create().show();
             break;
            }
         case 2:
            {
             boolean checked = !terminal.historyChartDataWindow(terminal.historySelectedChart());
             terminal.historyChartDataWindow(terminal.historySelectedChart(), checked);
             ApiService.trackBooleanSetting("chart_data_window", checked);
             Publisher.publish(1003);
             check.setChecked(terminal.historyChartDataWindow(terminal.historySelectedChart()));
             break;
            }
         case 4:
            {
             boolean checked = !terminal.historyChartTrade(terminal.historySelectedChart());
             terminal.historyChartTrade(terminal.historySelectedChart(), checked);
             ApiService.trackBooleanSetting("chart_trade_levels", checked);
             Publisher.publish(1003);
             check.setChecked(terminal.historyChartTrade(terminal.historySelectedChart()));
             break;
            }
         case 7:
            {
             boolean checked = !terminal.historyChartAskLine(terminal.historySelectedChart());
             terminal.historyChartAskLine(terminal.historySelectedChart(), checked);
             ApiService.trackBooleanSetting("chart_ask_line", checked);
             check.setChecked(terminal.historyChartAskLine(terminal.historySelectedChart()));
             break;
            }
         case 8:
            {
             boolean checked = !terminal.historyChartLastLine(terminal.historySelectedChart());
             terminal.historyChartLastLine(terminal.historySelectedChart(), checked);
             ApiService.trackBooleanSetting("chart_last_line", checked);
             check.setChecked(terminal.historyChartLastLine(terminal.historySelectedChart()));
             break;
            }
         case 3:
            {
             AlertDialog.Builder builder = new AlertDialog.Builder(activity);
             // Same flow as the line type, except that the preselected value comes from the
             // terminal and the hint is rebuilt from the value read back after storing.
             builder.setTitle(R.string.chart_show_volumes).setSingleChoiceItems(R.array.chart_volumes, terminal.historyChartVolumes(terminal.historySelectedChart()), new DialogInterface.OnClickListener()
               {
                @Override
                public void onClick(DialogInterface dialog, int which)
                  {
                   dialog.dismiss();
                   terminal.historyChartVolumes(terminal.historySelectedChart(), which);
                   ApiService.trackChartVolumes(which);
                   Publisher.publish(1003);
                   int Volume = terminal.historyChartVolumes(terminal.historySelectedChart());
                   try
                     {
                      String[] items = source.getStringArray(R.array.chart_volumes);
                      if((Volume >= 0) && (Volume < items.length))
                        {
                         hint.setText(items[Volume]);
                        }
                     }
                   catch(Resources.NotFoundException Exc)
                     {
                      hint.setVisibility(View.GONE);
                     }
                  }
               });
             builder.setNegativeButton(R.string.cancel, null);
             builder.create().show();
             break;
            }
         case 5:
            {
             // Toggles the shared flag and reads it back. If objects were shared, the flag becomes
             // false, checked becomes true, and the "on" hint shows while the alternate hint is
             // hidden.
             boolean checked = !terminal.historyChartObjShared(terminal.historySelectedChart());
             terminal.historyChartObjShared(terminal.historySelectedChart(), checked);
             ApiService.trackBooleanSetting("chart_shared_objects", checked);
             checked = !terminal.historyChartObjShared(terminal.historySelectedChart());
             hint.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
             hintAlt.setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
             check.setChecked(checked);
             break;
            }
         case 6:
            {
             boolean checked = !terminal.historyChartSeparator(terminal.historySelectedChart());
             terminal.historyChartSeparator(terminal.historySelectedChart(), checked);
             ApiService.trackBooleanSetting("chart_separator", checked);
             check.setChecked(terminal.historyChartSeparator(terminal.historySelectedChart()));
             break;
            }
         case 9:
            {
             // Tablets show the colour settings as a dialog fragment, phones open it inside
             // MainActivity, and any other activity does nothing.
             if(DeviceUtils.isTablet())
               {
                ChartSettingsFragment Dlg = new ChartSettingsFragment();
                Dlg.show(activity.getFragmentManager(), null);
               }
             else
               {
                if(activity instanceof MainActivity)
                  {
                   ((MainActivity)activity).showFragment(new ChartSettingsFragment(), null);
                  }
               }
             break;
            }
        }
     }
  }
