package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import net.drarefen.common.ui.Toolbar;
import net.drarefen.transaction.R;

/**
 * Host of a tablet's right-pane fragment (chart, mail, news and chat screens): shows its title,
 * subtitle and menu in the pane's header right_header when the layout has one as a Toolbar, else
 * in the activity's toolbar.
 */
public class RightActionBarHost extends MainActionBarHost {
    public RightActionBarHost(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected Toolbar getToolbar() {
        Activity activity = fragment.getActivity();
        View header = activity == null ? null : activity.findViewById(R.id.right_header);
        return header instanceof Toolbar ? (Toolbar) header : super.getToolbar();
    }
}
