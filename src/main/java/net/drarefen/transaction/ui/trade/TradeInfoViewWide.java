/*
 * Fills a wide info view with labelled money figures from a TradeInfoRecord. Both setters first
 * clear the items, then stop if there is no context, resources or record, leaving the view empty.
 * Otherwise they add label and value rows formatted with the record's digits and invalidate the
 * view. setAssets adds only assets and liabilities, each when non-zero. setInfo always adds
 * balance and equity, and adds the remaining figures only when they are non-zero.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.TradeInfoRecord;
import net.drarefen.transaction.ui.trade.widgets.InfoViewWide;

public class TradeInfoViewWide extends InfoViewWide {

    public TradeInfoViewWide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TradeInfoViewWide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAssets(TradeInfoRecord info)
    {
        // Items are cleared before the checks, so a null record empties the list. The early return
        // skips invalidate on that path.
        super.clearItems();
        Context context=getContext();
        if(context == null)
            return;
        Resources res=context.getResources();
        if(res == null || info == null)
            return;

        // Zero values are left out. For example, a record with assets set and liabilities 0 shows
        // a single row.
        if(info.assets != 0)
            addItem(res.getString(R.string.assets_prop), NumberFormatter.formatPrice(info.assets, info.digits, 0));
        if(info.liabilities != 0)
            addItem(res.getString(R.string.liabilities), NumberFormatter.formatPrice(info.liabilities, info.digits, 0));
        invalidate();
    }

    public void setInfo(TradeInfoRecord info)
    {
        super.clearItems();
        Context context=getContext();
        if(context == null)
            return;
        Resources res=context.getResources();
        if(res == null || info == null)
            return;

        // When an account is current, the balance text gets a space and that account's currency
        // appended; otherwise the bare number is shown.
        AccountRecord account = AccountsBase.getInstance().accountCurrent();
        if(account != null)
            addItem(res.getString(R.string.balance)
                    , NumberFormatter.formatPrice(info.balance, info.digits, 0)+" "+account.currency);
        else
            addItem(res.getString(R.string.balance)
                , NumberFormatter.formatPrice(info.balance, info.digits, 0));

        // Equity is added unconditionally, so it appears even when it is zero, unlike the rows
        // below.
        addItem(res.getString(R.string.equity)
         , NumberFormatter.formatPrice(info.equity, info.digits, 0));

        if(info.blocked != 0)
            addItem(res.getString(R.string.blocked)
             , NumberFormatter.formatPrice(info.blocked, info.digits, 0));

        if(info.commission != 0)
            addItem(res.getString(R.string.commission)
             , NumberFormatter.formatPrice(info.commission, info.digits, 0));

        if(info.margin != 0)
            addItem(res.getString(R.string.margin)
             , NumberFormatter.formatPrice(info.margin, info.digits, 0));

        if(info.marginFree != 0)
            addItem(res.getString(R.string.margin_free_wide)
             , NumberFormatter.formatPrice(info.marginFree, info.digits, 0));

        // Margin level uses the same digits as the money amounts and gets a "%" suffix.
        if(info.marginLevel != 0)
            addItem(res.getString(R.string.margin_level_wide)
             , NumberFormatter.formatPrice(info.marginLevel, info.digits, 0)+"%");

        if(info.marginInitial != 0)
            addItem(res.getString(R.string.margin_initial)
             , NumberFormatter.formatPrice(info.marginInitial, info.digits, 0));

        if(info.marginMaintenance != 0)
            addItem(res.getString(R.string.margin_maintenance)
             , NumberFormatter.formatPrice(info.marginMaintenance, info.digits, 0));

        if(info.collateral != 0)
            addItem(res.getString(R.string.collateral_prop)
             , NumberFormatter.formatPrice(info.collateral, info.digits, 0));

        // A single redraw after all rows are added, rather than one per row.
        invalidate();
    }
}
