/*
 * Minimal activity that only shows the base class's old-client warning once creation is done. It
 * ignores launch parameters and supplies no toolbar or content view, returning null for both.
 */
package net.drarefen.transaction.ui;

import android.os.Bundle;
import android.view.View;

import net.drarefen.common.ui.Toolbar;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

public class OldClientActivity extends MetaTraderBaseActivity {
    @Override
    protected void applyLaunchParams(Terminal.LaunchParams launchParams) {}

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showOldClientWarning();
    }
}
