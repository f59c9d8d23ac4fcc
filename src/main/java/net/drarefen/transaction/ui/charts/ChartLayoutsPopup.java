/*
 * Shows a popup list for managing the charts of a ChartsMdiGroup. Row 0 is a header, row 1 adds a
 * chart window, the next rows hold one row per chart, and the last rows switch the group's layout
 * mode. Chart rows carry checkboxes: marking one goes through toggleItem, which keeps checkedCount
 * and the remove button in step, and the remove button removes the marked charts and closes the
 * popup. Dragging chart rows through OrderEditList calls the adapter's onMove to reorder the rows
 * and onShift to move the chart within the group. The adapter and the handlers share the chart
 * count captured at construction and the item list, so the row positions they compute must agree.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.drarefen.common.ui.RoundedBackground;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.ui.widgets.OrderEditList;

import unnamed.DeviceUtils;

// Popup for formatting of the chart layout
// ---------------------------------------------------------------------------------------------
class ChartLayoutsPopup extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener
  {
   /**
    * Chart group whose children are the ChartView rows; it stays null when the constructor returns
    * early, and the popup then has no content view.
    */
   private ChartsMdiGroup mdiGroup;
   private boolean allowNewWindow;
   /**
    * Number of charts when the popup was built; the adapter's rows and drag clamping use it, while
    * the removal checks read the group's live child count.
    */
   private int chartCount;
   /**
    * How many chart rows are marked for removal; toggleItem keeps it in step with the items'
    * checked flags.
    */
   private int checkedCount;
   private Context context;
   private LayoutsAdapter adapter;
   private View removeButton;
   private View removeText;

   // Constructor
   // ------------------------------------------------------------------------------------------
   ChartLayoutsPopup(Context context, ChartsMdiGroup mdiGroup, boolean allowNewWindow)
     {
      super(context);
      // Fields are reset before the null check, so after an early return the popup holds no group,
      // no buttons and no content.
      this.mdiGroup = null;
      this.allowNewWindow = false;
      this.chartCount = 0;
      this.checkedCount = 0;
      this.removeButton = null;
      this.removeText = null;
      if((mdiGroup == null) || (context == null))
        {
         return;
        }

      this.context = context;
      this.mdiGroup = mdiGroup;
      // chartCount and mdiGroup must be set before the adapter is created below, because its
      // constructor reads both to build one row per chart.
      this.chartCount = mdiGroup.getChildCount();
      this.allowNewWindow = allowNewWindow;

      View view = View.inflate(context, R.layout.popup_chart_layouts, null);
      adapter = new LayoutsAdapter();
      removeText = view.findViewById(R.id.text_remove);
      removeButton = view.findViewById(R.id.button_remove);
      if(removeButton != null)
        {
         removeButton.setVisibility(View.VISIBLE);
         removeButton.setOnClickListener(this);
        }
      // Nothing is marked yet, so removal starts disabled with its label dimmed.
      setRemoveEnabled(false);

      OrderEditList list = (OrderEditList)view.findViewById(R.id.layouts);
      if(list != null)
        {
         list.setDragMarkId(R.id.drag_icon);
         list.setAdapter(adapter);
         list.setOnItemClickListener(this);
        }
      setContentView(view);
      setTouchable(true);
      setFocusable(true);
      setOutsideTouchable(true);
      setAnimationStyle(R.style.Animations_PopDownMenu_Right);
      setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
      // Raw pixel width used only when no resources are available.
      setWidth(300);

      Resources Res = context.getResources();
      if(Res != null)
        {
         setBackgroundDrawable(new RoundedBackground(Res, 0, DeviceUtils.dpToPx(4.0f), DeviceUtils.dpToPx(10.0f), DeviceUtils.dpToPx(10.0f)));
         // Width becomes 300 dp rounded to whole pixels; for example, density 2.0 gives 300 * 2.0
         // + 0.5 = 600.5, which truncates to 600 px.
         setWidth((int)(300.0f * Res.getDisplayMetrics().density + 0.5f));
        }
     }

   // Set remove button state
   // ------------------------------------------------------------------------------------------
   private void setRemoveEnabled(boolean enable)
     {
      if(removeButton == null)
        {
         return;
        }
      // The text label is a separate view, so it is dimmed to half opacity along with the disabled
      // button and restored when the button is enabled.
      if(enable)
        {
         removeButton.setEnabled(true);
         if(removeText != null)
           {
            removeText.setAlpha(1.0f);
           }
        }
      else
        {
         removeButton.setEnabled(false);
         if(removeText != null)
           {
            removeText.setAlpha(0.5f);
           }
        }
     }

   // Toggle delete item state
   // ------------------------------------------------------------------------------------------
   private void toggleItem(int position)
     {
      // Only rows 2 to childCount + 1 hold charts; taps that reach here for the header, new-window
      // or layout rows are ignored.
      if(!isChartPosition(position))
        {
         return;
        }
      LayoutsAdapter.LayoutItem item = (LayoutsAdapter.LayoutItem)adapter.getItem(position);
      if(item == null)
        {
         return;
        }
      item.checked = !item.checked;
      if(item.checked)
        {
         checkedCount++;
        }
      else
        {
         checkedCount--;
        }

      // Removal is allowed only when it leaves at least one chart. With 3 charts, marking 1 or 2
      // enables it, and marking all 3 disables it again; a group with a single chart never enables
      // it.
      boolean removeEnabled = true;
      if((mdiGroup.getChildCount() <= 1) || (checkedCount <= 0) || (mdiGroup.getChildCount() == checkedCount))
        {
         removeEnabled = false;
        }
      setRemoveEnabled(removeEnabled);
     }

   // Determine if the screen is in landscape mode
   // ------------------------------------------------------------------------------------------
   private boolean isLandscape()
     {
      try
        {
         // Falls back to portrait (false) when there is no context, or when reading the
         // configuration throws IllegalStateException, which is logged.
         if((context != null) && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
           {
            return true;
           }
        }
      catch(IllegalStateException Exc)
        {
         Journal.add("Charts", "get screen orientation failed [" + Exc.getMessage() + ']');
        }
      return false;
     }

   // Determine in terms of position object a chart item
   // ------------------------------------------------------------------------------------------
   private boolean isChartPosition(int position)
     {
      // Maps list rows to charts. Row 0 is the header and row 1 the new-window action, so with 3
      // charts, rows 2, 3 and 4 are charts (4 - 1 = 3 <= 3) and row 5 is the first layout row.
      return ((position > 1) && (position - 1 <= mdiGroup.getChildCount()));
     }

   // Handler pressing the remove button
   // ------------------------------------------------------------------------------------------
   @Override
   public void onClick(View view)
     {
      if(view.getId() == R.id.button_remove)
        {
         LayoutsAdapter.LayoutItem item;
         ChartView child;

         // Chart ids are gathered first and removed afterwards, so child index i and its row i + 2
         // stay matched for the whole loop while the group still has all its children.
         List<Integer> charts = new ArrayList<>();
         for(int i = 0; i < mdiGroup.getChildCount(); i++)
           {
            int position = i + 2;
            if(!isChartPosition(position))
              {
               continue;
              }
            item = (LayoutsAdapter.LayoutItem)adapter.getItem(position);
            child = (ChartView)mdiGroup.getChildAt(i);
            if((item != null) && item.checked && (child != null))
              {
               charts.add(child.getChartId());
              }
           }

         // If every chart is marked, nothing is removed, so the group keeps at least one chart;
         // the popup closes either way.
         if(charts.size() != mdiGroup.getChildCount())
           {
            for(Integer chartId: charts)
              {
               mdiGroup.removeChart(chartId);
              }
           }
         dismiss();
        }
     }

   // Selecting an item list
   // ------------------------------------------------------------------------------------------
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
     {
      // Row 0 is the header and does nothing when tapped.
      if((mdiGroup == null) || (position == 0))
        {
         return;
        }
      if(position == 1)
        {
         // Add a new window
         if(allowNewWindow)
           {
            // When new windows are not allowed, the row only closes the popup.
            mdiGroup.addChart();
           }
         dismiss();
         return;
        }
      if(isChartPosition(position))
        {
         // Flipping the row's checkbox fires the change listener set in getView, which calls
         // toggleItem, so marking follows one path whether the box or the row is tapped.
         CheckBox check = (CheckBox)view.findViewById(R.id.delete_checkbox);
         if(check != null)
           {
            check.setChecked(!check.isChecked());
           }
         return;
        }
      // Offset past the chart rows: 0 is the horizontal row, 1 the vertical row and 2 the table
      // row, in the order the adapter builds them.
      switch(position - (mdiGroup.getChildCount() + 2))
        {
         case 0:
         case 1:
            {
             // The mode for the first two rows flips with orientation and again on tablets. On a
             // phone in portrait, the horizontal row gives false ^ true ^ false = true and mode 0;
             // in landscape, the same row gives true ^ true ^ false = false and mode 1.
             boolean leftOrTop = (isLandscape() ^ (position - (mdiGroup.getChildCount() + 2) == 0) ^ DeviceUtils.isTablet());
             if(leftOrTop)
               {
                mdiGroup.setChartLayoutMode(0);
               }
             else
               {
                mdiGroup.setChartLayoutMode(1);
               }
             dismiss();
             break;
            }
         case 2:
            {
             mdiGroup.setChartLayoutMode(2);
             dismiss();
             break;
            }
        }
     }

   // Layouts List Adapter
   // ------------------------------------------------------------------------------------------
   private class LayoutsAdapter extends BaseAdapter implements OrderEditList.DragListener
     {
      // List status of elements
      private class LayoutItem
        {
         /**
          * Set only for chart rows, from the chart's title; action and layout rows leave it null
          * and show titleRes instead.
          */
         private String title;
         private final int iconRes;
         private final int titleRes;
         /**
          * Removal mark for chart rows; toggleItem flips it and getView shows it in the row
          * checkbox.
          */
         private boolean checked = false;

         private LayoutItem(int iconRes, int titleRes)
           {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
           }

         private LayoutItem(String title, int iconRes, int titleRes)
           {
            this.title = title;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
          }
        }

      // Private
      private final List<LayoutItem> items = new ArrayList<>();

      private LayoutsAdapter()
        {
         // Rows are built as header, new window, one row per non-null chart, and then the three
         // layout rows taken by subList(2, 5); isChartPosition, onItemClick and onClick all rely
         // on this order.
         LayoutItem[] defaultItems =
           {
            new LayoutItem(0, R.string.tab_charts),
            new LayoutItem(R.drawable.ic_add, R.string.chart_new_window),
            new LayoutItem(R.drawable.ic_layout_horizontal, R.string.chart_layout_horizontal),
            new LayoutItem(R.drawable.ic_layout_vertical, R.string.chart_layout_vertical),
            new LayoutItem(R.drawable.ic_layout_table, R.string.chart_layout_table)
           };
         items.add(defaultItems[0]);
         items.add(defaultItems[1]);
         { for(int i = 0; i < chartCount; i++) {
           ChartView chart = (ChartView)mdiGroup.getChildAt(i);
           if(chart != null)
             {
              items.add(new LayoutItem(chart.getTitle(), 0, 0));
             }
          }}
         { items.addAll(Arrays.asList(defaultItems).subList(2, 5)); }
        }

      // Styling the label list
      // ---------------------------------------------------------------------------------------
      private View styleTitle(TextView view)
        {
         // The header text is fixed to the charts tab title, whatever the item holds.
         view.setText(R.string.tab_charts);
         view.setTypeface(view.getTypeface(), Typeface.BOLD);
         view.setGravity(Gravity.CENTER_VERTICAL);
         view.setTextSize(17.0f);
         return view;
        }

      // Handler moving chart
      // ---------------------------------------------------------------------------------------
      @Override
      public void onShift(int from, int to)
        {
         // from arrives as a list row and becomes a chart index; to is treated as a shift added to
         // it, and the result is clamped to 0 .. chartCount - 1. With 3 charts, row 3 is index 1,
         // a shift of +5 gives 6, which is clamped to 2, so moveChart(1, 2) runs; a shift of -4
         // gives -3, which is clamped to 0.
         from -= 2;
         to += from;
         if(to < 1)
           {
            to = 0;
           }
         else
           {
            if(to >= chartCount)
              {
               to = chartCount - 1;
              }
           }
         if(from != to)
           {
            mdiGroup.moveChart(from, to);
           }
         notifyDataSetChanged();
        }

      // Handler moving list item
      // ---------------------------------------------------------------------------------------
      @Override
      public void onMove(int from, int to)
        {
         // Only chart rows can be reordered; the header, new-window and layout rows stay in place.
         // A drag past the chart rows stops at the nearest one, as onShift clamps the chart index,
         // so the rows keep the charts' order.
         from = Math.max(2, Math.min(from, chartCount + 1));
         to = Math.max(2, Math.min(to, chartCount + 1));
         if(from != to)
           {
            LayoutItem item = (LayoutItem)getItem(from);
            if(item != null)
              {
               // Removing first shifts the later rows down, so inserting at to leaves the item
               // exactly at row to. With rows 2..4 holding A, B, C, a move from 2 to 4 gives B, C,
               // A.
               items.remove(from);
               items.add(to, item);
              }
            notifyDataSetChanged();
           }
        }

      @Override
      public long getItemId(int position)
        {
         // Every row reports id 0.
         return 0;
        }

      @Override
      public int getCount()
        {
         // The row count depends on the chart count taken at construction. With 0 or 1 chart, only
         // the header, new-window and chart rows show (2 or 3 rows). With exactly 2 charts, 6 rows
         // show, ending with the horizontal and vertical rows, so the table row is left out. With
         // more than 2 charts, every item shows.
         if(chartCount < 2)
           {
            return chartCount + 2;
           }
         else
            if(chartCount > 2)
            {
             return items.size();
            }
         return chartCount + 4;
        }

      @Override
      public Object getItem(int position)
        {
         // Positions beyond getCount, such as the table row when there are two charts, are
         // rejected with IllegalArgumentException, as is any call made without a context.
         if((position < 0) || (position >= this.getCount()) || (context == null))
           {
            throw new IllegalArgumentException();
           }
         return items.get(position);
        }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
        {
         LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // A new row is inflated on every call and convertView is not used, so visibility, enabled
         // state and checkbox listeners from another row never carry over.
         View view = inflater.inflate(R.layout.record_chart_layout, parent, false);
         LayoutItem item;
         TextView title;
         if(view == null)
           {
            return null;
           }
         item = (LayoutItem)getItem(position);
         if(item == null)
           {
            return null;
           }
         title = (TextView)view.findViewById(R.id.title);
         ImageButton icon = (ImageButton)view.findViewById(R.id.icon);
         CheckBox check = (CheckBox)view.findViewById(R.id.delete_checkbox);
         View dragMark = view.findViewById(R.id.drag_icon);
         if(title == null)
           {
            return view;
           }
         // Header row: a bold title only, not clickable, with every icon, the drag mark and the
         // checkbox hidden.
         if(position == 0)
           {
            styleTitle(title);
            view.setClickable(false);
            View left = view.findViewById(R.id.left_icon);
            if(left != null)
              {
               left.setVisibility(View.GONE);
              }
            if(icon != null)
              {
               icon.setVisibility(View.GONE);
              }
            if(dragMark != null)
              {
               dragMark.setVisibility(View.GONE);
              }
            if(check != null)
              {
               check.setVisibility(View.GONE);
              }
           }
         else
            if(ChartLayoutsPopup.this.isChartPosition(position))
            {
             title.setText(item.title);
             if(icon != null)
               {
                icon.setVisibility(View.GONE);
               }
             if(check != null)
               {
                // The state is set before the listener, so drawing a marked row does not toggle
                // it back. The listener captures this row's position, so a toggle maps back to the
                // same item.
                check.setChecked(item.checked);
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                  {
                   @Override
                   public void onCheckedChanged(final CompoundButton view, boolean checked)
                     {
                      ChartLayoutsPopup.this.toggleItem(position);
                     }
                  });
               }
            }
         else
           {
            // Layout and new-window rows: a zero resource id leaves the title or icon as inflated.
            if(item.titleRes > 0)
              {
               title.setText(item.titleRes);
              }
            if(icon != null)
              {
               if(item.iconRes > 0)
                 {
                  icon.setImageResource(item.iconRes);
                 }
              }
            if(dragMark != null)
              {
               dragMark.setVisibility(View.GONE);
              }
            if(check != null)
              {
               check.setVisibility(View.GONE);
              }
            if(icon != null)
              {
               icon.setVisibility(View.VISIBLE);
              }
           }
         Resources Res = context.getResources();
         if(Res != null)
           {
            // Without permission to add windows, the new-window row is greyed and disabled. All
            // other rows get the default text colour and are enabled, and any row with a drag mark
            // gets the mark tinted.
            if(!allowNewWindow && (position == 1))
              {
               title.setTextColor(Res.getColor(R.color.gray_text));
               view.setEnabled(false);
               if(icon != null)
                 {
                  icon.setEnabled(false);
                 }
              }
            else
              {
               title.setTextColor(Res.getColor(R.color.text_color_default));
               if(dragMark != null)
                 {
                  IconTinter tinter = new IconTinter(context);
                  dragMark.setBackground(tinter.tintDrawable(R.drawable.ic_drag_layouts, R.color.gray_5));
                 }
               view.setEnabled(true);
               if(icon != null)
                 {
                  icon.setEnabled(true);
                 }
              }
           }
         if(icon != null)
           {
            // The icon takes the title's colour state, so a greyed title also greys its icon.
            icon.setImageTintList(title.getTextColors());
           }
         return view;
        }
     }
  }
