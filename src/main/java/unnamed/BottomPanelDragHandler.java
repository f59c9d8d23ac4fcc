/*
 * Lets the user resize a bottom panel inside a root view by dragging a handle, or toggle it by
 * tapping between full height and a remembered height. The panel's uncovered share and its
 * expanded flag are persisted in Settings. A touch down pins the chart fragment's view to its
 * measured height, and each move resizes the panel. The touch up returns the chart to
 * MATCH_PARENT, saves the height, and then either passes a short tap on to onClick or refreshes
 * the toggle icon. The ratio field keeps the uncovered share captured on expand, so that a later
 * collapse can return to it.
 */
package unnamed;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Calendar;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.ui.Publisher;

public class BottomPanelDragHandler implements View.OnTouchListener, View.OnClickListener {
    /**
     * Space kept free for the handle: 48 multiplied by DeviceUtils.getDensity(), computed once
     * when the class loads. Every height calculation subtracts it from the root height.
     */
    private static final int handleHeightPx = (int) (DeviceUtils.getDensity() * 48);
    private boolean expanded = false;
    private final View root, panel;
    private float dragStartY;
    private long lastTapTime;
    /**
     * Fraction of the available height that the panel leaves uncovered; restoreState clamps it to
     * 0..1.
     */
    private double ratio;


    public BottomPanelDragHandler(View root) {
        this.root = root;
        panel = root.findViewById(R.id.wide_top);
    }

    /**
     * Fixes the chart view's height at its current measured value while the panel is dragged,
     * creating layout params when the view has none; expandChart later sets it back to
     * MATCH_PARENT.
     */
    private void resizeChart() {
        ChartsFragment chartsFragment = (ChartsFragment) MainScreen.CHART.getFragment(false);
        if (chartsFragment != null && chartsFragment.isAdded()) {
            chartsFragment.onContentReady();
            View chartContent = chartsFragment.getView();
            if (chartContent == null) return;
            ViewGroup.LayoutParams chartParams = chartContent.getLayoutParams();
            if (chartParams == null) {
                chartParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        chartContent.getMeasuredHeight());
            } else {
                chartParams.height = chartContent.getMeasuredHeight();
            }
            chartContent.setLayoutParams(chartParams);
        }
    }

    private void updateToggleIcon() {
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        ImageView toggle = (ImageView) root.findViewById(R.id.bottom_hide_icon);
        // The panel counts as expanded once it covers all the height above the handle. The icon
        // switches back down only when the state actually changes from expanded.
        if (root.getMeasuredHeight() - handleHeightPx <= lp.height) {
            expanded = true;
            toggle.setImageResource(R.drawable.ic_dir_up);
        } else if (expanded) {
            expanded = false;
            toggle.setImageResource(R.drawable.ic_dir_down);
        }
        Settings.setBoolean("Ui.BottomPanelParrotExpand", expanded);
    }

    /**
     * Stores the uncovered percentage, clamped to 0..100. With a 1048 px root and a 48 px handle
     * the space is 1000, so a 670 px panel saves 100 - 67 = 33.
     */
    private void saveHeightSetting() {
        Settings.putInt("Ui.BottomPanelParrotHeight", Math.max(0, Math.min((int)
                (100. - panel.getLayoutParams().height * 100. /
                        (root.getMeasuredHeight() - handleHeightPx)), 100)));
    }

    public void restoreState() {
        // The stored value is the uncovered percent, so the default 33 gives the panel 0.67 of the
        // root height less the handle.
        double share = 1. - Settings.getInt("Ui.BottomPanelParrotHeight", 33) / 100.;
        // The current field value is the fallback when no expanded flag was saved.
        expanded = Settings.getBoolean("Ui.BottomPanelParrotExpand", expanded);

        // Settings are read first, but nothing is laid out unless both views exist.
        if (root == null || panel == null) return;
        int rh = root.getMeasuredHeight() - handleHeightPx;
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        lp.height = (int) (rh * share);

        float max = root.getMeasuredHeight() - handleHeightPx;
        // ratio is the uncovered share of the restored height. It is kept for the next collapse
        // even when the panel is then forced to full height.
        ratio = 1. - lp.height / (double) (root.getMeasuredHeight() - handleHeightPx);

        if (expanded) {
            lp.height = (int) max;
        } else {
            lp.height = (int)
                    Math.min(Math.max(lp.height, 0), max);
        }
        ratio = (double) Math.min(Math.max(ratio, 0.), 1.);

        panel.setLayoutParams(lp);
        updateToggleIcon();
    }

    /**
     * Returns the chart view to MATCH_PARENT height and publishes 1003 through Publisher. Nothing
     * happens when the chart fragment is absent or not added.
     */
    public void expandChart() {
        ChartsFragment chartsFragment = (ChartsFragment) MainScreen.CHART.getFragment(false);
        if (chartsFragment != null && chartsFragment.isAdded()) {
            chartsFragment.onContentLoaded();
            View chartContent = chartsFragment.getView();
            ViewGroup.LayoutParams chartParams = chartContent.getLayoutParams();
            if (chartParams == null) {
                chartParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                chartParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            chartContent.setLayoutParams(chartParams);
            Publisher.publish(1003);
        }
    }

    @Override
    public void onClick(View view) {
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        // when collapsing, restore the height from the saved coefficient (ratio);
        // when expanding, save the current ratio first
        if (expanded) {
            lp.height = (int) (
                    (1. - ratio) * (root.getMeasuredHeight() - handleHeightPx));
        } else {
            // Example: with 1000 px available and a 600 px panel, ratio becomes 0.4, so a later
            // collapse sets the height back to 0.6 * 1000 = 600.
            ratio = 1. - panel.getMeasuredHeight() /
                    (double) (root.getMeasuredHeight() - handleHeightPx);
            lp.height = root.getMeasuredHeight() - handleHeightPx;
        }
        panel.setLayoutParams(lp);
        ImageView toggle = (ImageView) root.findViewById(R.id.bottom_hide_icon);
        expanded = !expanded;
        toggle.setImageResource(expanded ? R.drawable.ic_dir_up : R.drawable.ic_dir_down);
        // Only a collapse saves the height percentage; an expand leaves the stored value as it
        // was.
        if (!expanded) {
            saveHeightSetting();
        }
        // save the expanded state
        Settings.setBoolean("Ui.BottomPanelParrotExpand", expanded);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false, leaving the event unhandled, when the event or either view is missing,
        // and for any action other than down, up and move.
        if (motionEvent == null || root == null || panel == null) return false;
        switch (motionEvent.getActionMasked()) {
            // when a press on toggle button registered
            case MotionEvent.ACTION_DOWN:
                if (view != null && view.isClickable())
                    view.setBackgroundResource(R.color.drawer_background_other);
                resizeChart();
                lastTapTime = Calendar.getInstance().getTimeInMillis();

                ViewGroup.LayoutParams lp = panel.getLayoutParams();
                // Stores the finger position minus the current height, so a move sets the height
                // to rawY - dragStartY. At height 600 and rawY 900 this gives 300, and a move to
                // rawY 950 then gives a height of 650.
                dragStartY = motionEvent.getRawY() - lp.height;
                return true;
            case MotionEvent.ACTION_UP:
                // View.setBackground exists only from API 16; older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    if (view != null && view.isClickable())
                        view.setBackground(null);
                } else {
                    if (view != null && view.isClickable())
                        view.setBackgroundDrawable(null);
                }

                expandChart();
                saveHeightSetting();
                // A release within 200 ms of the down, measured by wall-clock time, on a clickable
                // view counts as a tap and runs onClick. The height has already been saved above
                // from the position at release.
                if (Calendar.getInstance().getTimeInMillis() - lastTapTime <= 200
                        && view != null && view.isClickable()) {
                    view.performClick();
                } else {
                    updateToggleIcon();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                ViewGroup.LayoutParams lpParams = panel.getLayoutParams();
                if (lpParams == null) return true;
                float dY = (float) (motionEvent.getRawY() - dragStartY);
                float max = root.getMeasuredHeight() - handleHeightPx;
                // The height is clamped between 0 and the space above the handle.
                lpParams.height = (int) Math.min(Math.max(dY, 0), max);
                panel.setLayoutParams(lpParams);
                return true;
            default:
                return false;
        }
    }
}
