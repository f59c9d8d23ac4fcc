/*
 * Abstract base for activities that keep one tracked popup window in a single field, which each
 * show and anchor method replaces after dismissing the previous popup. showMenuPopup reuses an
 * ActionDialog that is already showing, showPopupWindow places a dialog at the bottom of the decor
 * view, and anchorPopupWithOffset drops a popup just below an anchor view. Passing nulls to
 * anchorPopup only closes the current popup. The lifecycle hooks close the popup when the activity
 * stops or the orientation changes, refresh application resources on creation and on configuration
 * change, and log and publish permission results.
 */
package net.drarefen.common.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.App;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.common.ActionDialog;
import net.drarefen.ui.Publisher;

public abstract class BaseActivity extends Activity {
	/**
	 * Landscape until onCreate reads the real orientation; onConfigurationChanged compares against
	 * it to detect a rotation.
	 */
	private int lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
	/**
	 * The popup this activity currently owns, or null when none is tracked.
	 */
	private PopupWindow popupWindow = null;

	/**
	 * Dismisses and forgets the tracked popup; with nothing tracked it only clears the field.
	 */
	public void dismissPopup() {
		if (popupWindow != null)
			popupWindow.dismiss();
		popupWindow = null;
	}

	public boolean showMenuPopup(Menu menu, ActionDialog.Callback listener) {
		// reuse the shown dialog if possible, dismiss any other popup
		ActionDialog instance;
		// An ActionDialog already on screen is reused so its content is replaced in place instead
		// of stacking a second dialog. A showing popup of any other type is dismissed first. A
		// tracked popup that is not showing is simply replaced.
		if ((popupWindow != null) && popupWindow.isShowing()) {
			if (popupWindow instanceof ActionDialog) {
				instance = (ActionDialog) popupWindow;
			} else {
				dismissPopup();
				instance = null;
			}
		} else {
			instance = null;
		}
		if (instance == null) {
			instance = new ActionDialog(this);
		}

		// attach it to the menu and the listener and show it
		instance.setMenu(menu);
		instance.setCallback(listener);
		instance.attachTo(this);

		// Tracked so the next popup call, a rotation or onStop can dismiss it; the result is true
		// in every case.
		popupWindow = instance;
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		// refresh the application and chat resources for the new configuration
		App.applyResources(getResources());
		ChatManager.getDefault().setupChat2(getResources());

		super.onConfigurationChanged(newConfiguration);

		// Only a real change of orientation closes the popup, because its anchored position was
		// computed for the old layout. Other configuration changes leave it open.
		if ((newConfiguration != null) && (newConfiguration.orientation != lastOrientation))
			anchorPopup(null, null);
		if (newConfiguration != null) {
			lastOrientation = newConfiguration.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.applyResources(getResources());
		Resources resources = getResources();
		Configuration config = resources == null ? null : resources.getConfiguration();
		if (config != null) {
			lastOrientation = config.orientation;
		}

		// From Lollipop on, the window draws the system bar backgrounds itself, with an opaque
		// status bar instead of a translucent one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// check grantResults and notify interested parties with the outcome
		for (int index = 0; (index < permissions.length) && (index < grantResults.length); ++index) {
			Journal.add("System", "permission \"" + permissions[index] + "\" " +
					((grantResults[index] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
			Publisher.publish(1025, grantResults[index], requestCode, permissions[index]);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		anchorPopup(null, null); //take out all popup stuff with the activity!
	}

	public boolean showPopupWindow(ActionDialog window) {
		// A different popup is dismissed before the new one is tracked; passing the tracked one
		// again just shows it again.
		if ((popupWindow != window) && (popupWindow != null))
			dismissPopup();
		popupWindow = window;
		View v = getWindow().getDecorView();
		// Without a decor view the dialog is tracked but not shown. Show failures are logged
		// rather than thrown, and the method returns true either way.
		if (v != null) try {
			popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		} catch (RuntimeException e) {
			Journal.add("Android", "unable to show window[%1$s]", e.getMessage());
		}
		return true;
	}

	public void anchorPopup(PopupWindow popup, View onView) {
		anchorPopupWithOffset(popup, onView, 0, 0);
	}

	/**
	 * Always dismisses the current popup first and tracks the new one, even when it is not shown.
	 * The offset is added to the anchor's on-screen top-left, converted to coordinates relative to
	 * the root view, then shifted so the popup hangs from the anchor's bottom edge rather than the
	 * root's.
	 */
	public void anchorPopupWithOffset(PopupWindow window, View anchorView, int tlX, int tlY) {
		dismissPopup();
		popupWindow = window;
		if (anchorView == null)
			return;

		View rootView = anchorView.getRootView();
		if (rootView == null)
			rootView = anchorView;

		Rect anchorViewOnScreen = new Rect();
		anchorView.getGlobalVisibleRect(anchorViewOnScreen);
		anchorViewOnScreen.left += tlX;
		anchorViewOnScreen.top += tlY;
		Rect rootViewOnScreen = new Rect();
		rootView.getGlobalVisibleRect(rootViewOnScreen);

		tlX = (anchorViewOnScreen.left - rootViewOnScreen.left);
		tlY = (anchorViewOnScreen.top - rootViewOnScreen.top);

		// Example: anchor top 300 and height 50, root top 0 and height 1000, zero offsets. tlY is
		// 300, minus 1000 gives -700, plus 50 gives -650, so a drop-down below the root's bottom
		// at 1000 lands at 350, right under the anchor.
		tlY -= rootView.getHeight();
		//add the height of the anchorView:
		tlY += anchorView.getHeight();

		try {
			if (window != null)
				window.showAsDropDown(rootView, tlX, tlY);
		} catch (RuntimeException e) {
			Journal.add("Android", "unable to show window[%1$s]", e.getMessage());
		}
	}

	public abstract Toolbar getToolbar();

	public abstract View getContentView();

	public abstract boolean handleTransaction(MainScreen main, Bundle transactionInfo);
}
