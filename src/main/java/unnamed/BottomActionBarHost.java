/*
 * Fixes the header id passed to MainActionBarHost as R.id.bottom_header; all title, subtitle and
 * menu handling is inherited.
 */
package unnamed;

import android.app.Fragment;

import net.drarefen.transaction.R;

/**
 * Host of a tablet's bottom-pane fragment (trade, history, journal): shows its title, subtitle and
 * menu in the pane's header bottom_header when the layout has one as a Toolbar, else in the
 * activity's toolbar.
 */
public class BottomActionBarHost extends MainActionBarHost {
    public BottomActionBarHost(Fragment fragment) {
        super(fragment, R.id.bottom_header);
    }
}
