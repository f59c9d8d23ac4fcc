/*
 * Shows the chart settings popup as a fragment. The view is inflated from a layout, a
 * ChartSettingsList is created once the view exists, its menu is filled into that view on each
 * resume, and disableDrawer is called on start.
 */
package net.drarefen.transaction.ui.charts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.drarefen.transaction.R;
import net.drarefen.transaction.ui.common.BaseFragment;

public class SelectedChartSettingsFragment extends BaseFragment {

    public SelectedChartSettingsFragment() {
        super(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_chart_settings, container, false);
    }

    private ChartSettingsList settingsPanel;

    @Override
    public String getScreenTitle() {
        return "chart_settings";
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleRes(R.string.menu_settings);
        // settingsPanel is set in onViewCreated, which runs before onResume, so the menu is
        // refilled into the current view each time the fragment resumes.
        settingsPanel.fillMenu(getView());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        settingsPanel = new ChartSettingsList(getActivity(), getScreenTitle());
    }

    @Override
    public void onStart() {
        super.onStart();
        disableDrawer();
    }
}
