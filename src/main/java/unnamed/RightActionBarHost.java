/*
 * Adds only the constructor, passing R.id.right_header as the header id.
 */
package unnamed;

import android.app.Fragment;

import net.drarefen.transaction.R;

/**
 * Host of a tablet's right-pane fragment (chart, mail, news and chat screens): shows its title,
 * subtitle and menu in the pane's header right_header when the layout has one as a Toolbar, else
 * in the activity's toolbar.
 */
public class RightActionBarHost extends MainActionBarHost {
    public RightActionBarHost(Fragment fragment) {
        super(fragment, R.id.right_header);
    }
}
