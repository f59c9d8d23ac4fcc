/*
 * Wraps a ChartSurface inflated from a layout and overlays it with an info line, a loading
 * indicator and a button that switches off the cross cursor. The surface reports state codes
 * through onChartState, which refreshes the info line, hides it, or shows loading text. The info
 * line combines the symbol description, the chart period and an optional market-closed note, all
 * read from Terminal.current() by the surface's chart id. The cross button shows only when
 * crossing is allowed and the view is fullscreen or on a tablet.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.util.Strings;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.types.ChartColorInfo;
import net.drarefen.transaction.types.SymbolInfo;

import unnamed.DeviceUtils;

public class ChartView extends FrameLayout implements ChartSurface.StateListener, View.OnClickListener {
   private View crossButton = null;
   private boolean crossAllowed = false;
   private boolean fullscreen = false;
   private String title;
   private final ChartSurface surface;

   public ChartView(Context context) {
      this(context, (AttributeSet)null);
   }

   public ChartView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * The layout is inflated into this view itself, so its children are found by id here. The state
    * listener is attached before the first info refresh, so later surface states update the
    * overlay.
    */
   public ChartView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      inflate(context, R.layout.control_chart_window, this);
      this.surface = (ChartSurface)this.findViewById(R.id.chart_surface);
      if (this.surface != null) {
         this.surface.setStateListener(this);
      }

      this.crossButton = this.findViewById(R.id.chart_button_cross_off);
      this.crossButton.setOnClickListener(this);
      this.updateChartInfo();
   }

   /**
    * Does nothing without a button or a terminal. The right margin is the chart's right border
    * plus 4dp, and the top margin is 4dp plus 2px. For example, density 2 and border 40 give
    * offset 8, a top margin of 10 and a right margin of 48.
    */
   private void layoutCrossButton() {
      TerminalHistory history = Terminal.current();
      if (this.crossButton != null) {
         if (history != null) {
            int borderRight = history.historyChartBorderRight(getChartId());
            float offset = this.crossButton.getContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.crossButton.getLayoutParams();
            offset *= 4.0F;
            params.setMargins(0, (int)offset + 2, (int)((float)borderRight + offset), 0);
            this.crossButton.setLayoutParams(params);
            byte visibility;
            // The values 0 and 8 are the numeric values of View.VISIBLE and View.GONE.
            if (this.crossAllowed && (this.fullscreen || DeviceUtils.isTablet())) {
               visibility = 0;
            } else {
               visibility = 8;
            }

            this.crossButton.setVisibility(visibility);
         }
      }
   }

   /**
    * Visibility is changed only when it differs from the wanted state. The text is reset on every
    * show, and textId is ignored when hiding.
    */
   private void setLoadingVisible(boolean visible, int textId) {
      View progress = this.findViewById(R.id.loading_progress);
      TextView text = (TextView)this.findViewById(R.id.loading_text);
      if (progress != null && text != null) {
         if (!visible) {
            if (progress.getVisibility() != View.GONE) {
               progress.setVisibility(View.GONE);
            }

            if (text.getVisibility() != View.GONE) {
               text.setVisibility(View.GONE);
            }
         } else {
            if (!progress.isShown()) {
               progress.setVisibility(View.VISIBLE);
            }

            if (!text.isShown()) {
               text.setVisibility(View.VISIBLE);
            }

            text.setText(textId);
         }
      }

   }

   /**
    * Skipped in the layout editor, without a terminal, and without the info view or surface. An
    * empty or whitespace symbol hides the line. Otherwise the text is the description, or the
    * symbol when the description is blank, then ", " and the period, then a market-closed line
    * when the market is not open. The text is kept as title for getTitle.
    */
   private void updateChartInfo() {
      Terminal terminal = Terminal.current();
      TextView infoView = (TextView)this.findViewById(R.id.chart_info);
      if (!this.isInEditMode() && terminal != null && infoView != null) {
         ChartSurface chartSurface = this.surface;
         if (chartSurface != null) {
            int chartId = chartSurface.getChartId();
            String symbol = terminal.historyChartSymbol(chartId);
            if (Strings.isEmptyOrWhitespace(symbol)) {
               infoView.setVisibility(View.GONE);
               return;
            }

            infoView.setVisibility(View.VISIBLE);
            boolean marketClosed = !terminal.selectedIsMarketOpen(symbol);
            SymbolInfo info = terminal.symbolsInfo(symbol);
            String name = info != null && !Strings.isEmptyOrWhitespace(info.description) ? info.description : symbol;
            StringBuilder builder = new StringBuilder(name);
            builder.append(", ");
            NumberFormatter.appendPeriod(builder, terminal.historyChartPeriod(chartId));
            if (marketClosed) {
               builder.append("\n");
               builder.append(this.getContext().getString(R.string.request_market_close));
            }

            ChartColorInfo colors = terminal.historyChartGetCurrentColors(chartId);
            if (colors != null) {
               infoView.setTextColor(colors.foreground);
            }

            this.title = builder.toString();
            infoView.setText(this.title);
         }
      }
   }

   // passing true hides the info line, false shows it
   private void setInfoVisible(boolean hide) {
      View infoView = this.findViewById(R.id.chart_info);
      if (infoView != null) {
         if (hide) {
            if (infoView.isShown()) {
               infoView.setVisibility(View.GONE);
            }
         } else if (!infoView.isShown()) {
            infoView.setVisibility(View.VISIBLE);
         }
      }

   }

   @Override
   public void onChartState(int state) {
      // State 0 refreshes the info text and state 1 hides it. State 2 hides loading and shows the
      // info line, while states 3 and 4 show loading with their message and keep the info line
      // visible. Other values are ignored.
      switch(state) {
      case 0:
         this.updateChartInfo();
         break;
      case 1:
         this.setInfoVisible(true);
         break;
      case 2:
         this.setLoadingVisible(false, 0);
         this.setInfoVisible(false);
         break;
      case 3:
         this.setLoadingVisible(true, R.string.chart_loading_data);
         this.setInfoVisible(false);
         break;
      case 4:
         this.setLoadingVisible(true, R.string.chart_process_data);
         this.setInfoVisible(false);
      }

   }

   /**
    * The info text depends on the chart id, so it is rebuilt after every change.
    */
   public void setChartId(int chartId) {
      if (this.surface != null) {
         this.surface.setChartId(chartId);
      }

      this.updateChartInfo();
   }

   public void setCrossAllowed(boolean allowed) {
      this.crossAllowed = allowed;
      this.layoutCrossButton();
   }

   public void setFullscreenMode(boolean fullscreen) {
      this.fullscreen = fullscreen;
      this.layoutCrossButton();
   }

   /**
    * Returns -1 when the layout had no surface.
    */
   public int getChartId() {
      int chartId;
      if (this.surface != null) {
         chartId = this.surface.getChartId();
      } else {
         chartId = -1;
      }

      return chartId;
   }

   public String getTitle() {
      return this.title;
   }

   @Override
   public void onClick(View view) {
      TerminalHistory history = Terminal.current();
      if (history != null && this.surface != null && view.getId() == R.id.chart_button_cross_off) {
         history.historyChartCursorMode(this.surface.getChartId(), 0);
         view.setVisibility(View.GONE);
      }

   }

   @Override
   protected void onWindowVisibilityChanged(int visibility) {
      // A visibility of 0 is View.VISIBLE; the info text is rebuilt each time the window becomes
      // visible.
      if (visibility == 0) {
         this.updateChartInfo();
      }

   }

   public void setToolbarListener(ChartSurface.ToolbarListener toolbarListener) {
      if (this.surface != null) {
         this.surface.setToolbarListener(toolbarListener);
      }

   }
}
