/*
 * Shows the current trade account's summary figures in a header built from a layout resource.
 * updateInfo fetches the figures from Terminal.current() into one reused record. Only when that
 * fetch succeeds does it write each figure into its text view, showing a row when the value is set
 * and hiding it otherwise. Balance, equity and free margin are written whenever their views exist,
 * and the other rows depend on their values. When the record reports a margin call, the titles and
 * values of the margin figures are drawn in a red color.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.TradeInfoRecord;

/**
 * Keeps no state besides the record; callers decide when to refresh by calling updateInfo, whose
 * result tells whether any view was touched.
 */
public class TradeInfoHeaderView extends FrameLayout {
    //--- trade info structure
    private final TradeInfoRecord info = new TradeInfoRecord();


    public TradeInfoHeaderView(final Context context) {
        super(context);
        inflateLayout();
    }


    /**
     * Inflating with this view as the root attaches the layout's children here, which is what lets
     * updateInfo find its rows and text views with findViewById; an id missing from the layout
     * yields null and that part is skipped.
     */
    private void inflateLayout() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_trade_info_header, this);
    }


    /**
     * Returns false with no view changed when there is no current trade or the info request fails;
     * otherwise it refreshes every row it finds and returns true.
     */
    public boolean updateInfo() {
        final TerminalTrade trade = Terminal.current();
        if (null == trade || !trade.tradeGetInfo(info)) {
            return false;
        }
        // Each optional row follows the same pattern: show the row and write the value formatted
        // with the record's digits when the value is nonzero, else hide it with GONE so it takes
        // no space in the layout.
        View view = this.findViewById(R.id.blocked_row);
        if (null != view) {
            // The comparison with 0.0 is exact, so any nonzero value, however small, shows the
            // row.
            if (0.0 != info.blocked) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                TextView textView = (TextView) this.findViewById(R.id.blocked);
                if (textView != null) {
                    textView.setText(NumberFormatter.formatPrice(info.blocked, info.digits, 0));
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }
        view = this.findViewById(R.id.commission_row);
        if (null != view) {
            if (0.0 != info.commission) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                TextView textView = (TextView) this.findViewById(R.id.commission);
                if (textView != null) {
                    textView.setText(NumberFormatter.formatPrice(info.commission, info.digits, 0));
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }
        // Balance has no row to hide; it is written whenever its view exists, even when it is
        // zero.
        TextView textView = (TextView) this.findViewById(R.id.balance);
        if (textView != null) {
            textView.setText(NumberFormatter.formatPrice(info.balance, info.digits, 0));
        }
        view = this.findViewById(R.id.credit_row);
        if (null != view) {
            if (0.0 != info.credit) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                textView = (TextView) this.findViewById(R.id.credit);
                if (textView != null) {
                    textView.setText(NumberFormatter.formatPrice(info.credit, info.digits, 0));
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        textView = (TextView) this.findViewById(R.id.equity);
        if (textView != null) {
            textView.setText(NumberFormatter.formatPrice(info.equity, info.digits, 0));
        }
        TextView titleView;
        // One margin-call flag drives the colors of the margin level, margin, free, initial and
        // maintenance rows together, so they always turn red or normal as a group.
        final boolean red = info.hasMarginCall;
        // Colors are resolved once per call; titles and values have different normal colors, while
        // both share the same red.
        final int headerColor = getResources().getColor(R.color.trade_header_title);
        final int headerTextColor = getResources().getColor(R.color.trade_header_value);
        final int headerRedColor = getResources().getColor(R.color.trade_header_red);
        final View marginLevelView = this.findViewById(R.id.margin_level_row);
        if (null != marginLevelView) {
            if (0.0 != info.marginLevel) {
                if (marginLevelView.getVisibility() != View.VISIBLE) {
                    marginLevelView.setVisibility(View.VISIBLE);
                }
                titleView = (TextView) this.findViewById(R.id.margin_level_title);
                textView = (TextView) this.findViewById(R.id.margin_level);
                // Color and text are applied only when both the title and the value views exist,
                // so a layout missing either one leaves the row visible but unchanged.
                if (null != titleView && null != textView) {
                    titleView.setTextColor(red ? headerRedColor : headerColor);
                    textView.setTextColor(red ? headerRedColor : headerTextColor);
                    // Margin level is formatted with a fixed 2 in place of info.digits, unlike the
                    // other figures here.
                    textView.setText(NumberFormatter.formatPrice(info.marginLevel, 2, 0));
                }
            } else {
                if (marginLevelView.getVisibility() == View.VISIBLE) {
                    marginLevelView.setVisibility(View.GONE);
                }
            }
        }

        view = this.findViewById(R.id.margin_row);
        if (null != view) {
            if (0.0 != info.margin) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                titleView = (TextView) this.findViewById(R.id.margin_title);
                textView = (TextView) this.findViewById(R.id.margin);
                if (null != titleView && null != textView) {
                    titleView.setTextColor(red ? headerRedColor : headerColor);
                    textView.setTextColor(red ? headerRedColor : headerTextColor);
                    textView.setText(NumberFormatter.formatPrice(info.margin, info.digits, 0));
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }
        // Free margin has no row toggle; it is always written and colored, even at zero or below.
        titleView = (TextView) this.findViewById(R.id.margin_free_title);
        textView = (TextView) this.findViewById(R.id.margin_free);
        if (null != titleView && null != textView) {
            titleView.setTextColor(red ? headerRedColor : headerColor);
            textView.setTextColor(red ? headerRedColor : headerTextColor);
            textView.setText(NumberFormatter.formatPrice(info.marginFree, info.digits, 0));
        }

        view = this.findViewById(R.id.margin_initial_row);
        if (null != view) {
            // Initial and maintenance margin use a strictly positive test rather than a nonzero
            // one, so a negative value hides the row.
            if (0.0 < info.marginInitial) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                titleView = (TextView) this.findViewById(R.id.margin_initial_title);
                textView = (TextView) this.findViewById(R.id.margin_initial);
                if (null != titleView && null != textView) {
                    titleView.setTextColor(red ? headerRedColor : headerColor);
                    textView.setTextColor(red ? headerRedColor : headerTextColor);
                    textView.setText(NumberFormatter.formatPrice(info.marginInitial, info.digits, 0));
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        view = this.findViewById(R.id.margin_main_row);
        if (null != view) {
            if (0.0 < info.marginMaintenance) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                titleView = (TextView) this.findViewById(R.id.margin_main_title);
                textView = (TextView) this.findViewById(R.id.margin_main);
                if (null != titleView && null != textView) {
                    titleView.setTextColor(red ? headerRedColor : headerColor);
                    textView.setTextColor(red ? headerRedColor : headerTextColor);
                    textView.setText(NumberFormatter.formatPrice(info.marginMaintenance, info.digits, 0));
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        // Assets, liabilities and collateral rows never take the margin-call color and are shown
        // only for nonzero values.
        view = this.findViewById(R.id.assets_row);
        if (null != view) {
            if (0.0 != info.assets) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                textView = (TextView) this.findViewById(R.id.assets);
                if (textView != null) {
                    textView.setText(NumberFormatter.formatPrice(info.assets, info.digits, 0));
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        final View liabilitiesView = this.findViewById(R.id.liabilities_row);
        if (null != liabilitiesView) {
            if (0.0 != info.liabilities) {
                if (liabilitiesView.getVisibility() != View.VISIBLE) {
                    liabilitiesView.setVisibility(View.VISIBLE);
                }
                textView = (TextView) this.findViewById(R.id.liabilities);
                if (textView != null) {
                    textView.setText(NumberFormatter.formatPrice(info.liabilities, info.digits, 0));
                }
            } else {
                if (liabilitiesView.getVisibility() == View.VISIBLE) {
                    liabilitiesView.setVisibility(View.GONE);
                }
            }
        }


        final View collateralView = this.findViewById(R.id.collateral_row);
        if (null != collateralView) {
            if (0.0 != info.collateral) {
                if (collateralView.getVisibility() != View.VISIBLE) {
                    collateralView.setVisibility(View.VISIBLE);
                }
                textView = (TextView) this.findViewById(R.id.collateral);
                if (textView != null) {
                    textView.setText(NumberFormatter.formatPrice(info.collateral, info.digits, 0));
                }
            } else {
                if (collateralView.getVisibility() == View.VISIBLE) {
                    collateralView.setVisibility(View.GONE);
                }
            }
        }
        // Reached only after a successful fetch, whether or not any row was found in the layout.
        return true;
    }
}
