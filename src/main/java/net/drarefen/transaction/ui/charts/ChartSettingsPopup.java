package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import net.drarefen.common.ui.RoundedBackground;
import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

import unnamed.DeviceUtils;

/**
 *  Popup window holding the chart settings menu
 */
public class ChartSettingsPopup extends PopupWindow {
    /**
     * Popup with the chart settings menu. The width is set in raw pixels first and scaled to
     * density only if resources are available.
     */
    private Context context;
    private int yOffset = 0;

    public ChartSettingsPopup(Context context) {
        super(context);
        this.context = context;

        int WIDTH = 400;
        int HEIGHT = WindowManager.LayoutParams.WRAP_CONTENT;

        View view = View.inflate(context, R.layout.popup_chart_settings, null);

        ChartSettingsList item = new ChartSettingsList(context, "");
        item.fillMenu(view);

        setContentView(view);

        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.Animations_PopDownMenu_Center);

        setHeight(HEIGHT);
        setWidth(WIDTH);

        Resources res = context.getResources();
        // Without resources the popup keeps the unscaled 400 px width and gets no background.
        if (res == null) {
            return;
        }

        int backColor = res.getColor(R.color.background_dialog);
        setBackgroundDrawable(new RoundedBackground(res, backColor, DeviceUtils.dpToPx(4), DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(10)));

        float scale = res.getDisplayMetrics().density;
        // Adding 0.5f before the cast rounds to the nearest pixel instead of truncating.
        setWidth((int)(WIDTH*scale + 0.5f));
    }

    /**
     * Use the MetaTrader activity class to show this popup anchored
     * to the given view.
     */
    public void showAtAnchor(View anchor, int x, int y)
    {
        if (anchor == null) {
            return;
        }

        // The popup only appears through the activity; any other context shows nothing, but the
        // keyboard is still hidden.
        if (context instanceof MetaTraderBaseActivity)
        {
            MetaTraderBaseActivity act = (MetaTraderBaseActivity) context;
            // The activity adds the anchor's height, so the popup's top lands at y on the anchor.
            act.anchorPopupWithOffset(this, anchor, x, y - anchor.getHeight());
        }

        InputMethodManager imm = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(anchor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Show the popup at the given vertical offset relative to the given anchor.
     *
     * @param anchor the anchor view to use.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (anchor == null) {
            return;
        }

        yOffset = yoff;

        // move the popup up when the anchor is shorter than the content
        View contentView = getContentView();
        if (contentView != null)
        {
            // Measuring without limits gives the content's natural height.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int measuredHeight = contentView.getMeasuredHeight();
            if (anchor.getHeight() < measuredHeight) {
                // This overwrites the stored offset for this call. An anchor 300 px
                // tall gives -250.
                yOffset = -anchor.getHeight() + 50;
            }
        }

        // The popup is placed relative to the anchor, using the given or adjusted offset.
        super.showAsDropDown(anchor, xoff, yOffset);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(anchor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
