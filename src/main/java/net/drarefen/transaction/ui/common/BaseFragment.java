/*
 * Base screen for the app's fragments: it pushes titles and subtitles to an optional action bar
 * host, applies a requested screen orientation in onStart, and routes navigation, drawer and
 * action bar requests to the hosting MainActivity whenever there is one. Most helpers resolve the
 * activity through getMainActivity and fall back to false or no-op when it is absent. Context
 * menus pass through a wrapper so that a BaseActivity can show them as a popup, with choices
 * routed back to onContextItemSelected. Icon helpers share one lazily created IconTinter.
 */
package net.drarefen.transaction.ui.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import net.drarefen.common.ui.ActionBarHost;
import net.drarefen.common.ui.BaseActivity;
import net.drarefen.tools.Journal;
import net.drarefen.tools.PermissionHelper;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;

import unnamed.DeviceUtils;

/**
 * Base class for the application's fragments.
 */
public abstract class BaseFragment extends Fragment implements Parcelable
{
    /**
     * Receives title, subtitle and menu inflation; while it is null, setTitle and setSubtitle only
     * cache the text in the fields below.
     */
    private ActionBarHost host;
    /**
     * Defaults that setActionBarStyle replaces and resetActionBarStyle restores; exposed through
     * getActionBarBackground and getNavBarColor.
     */
    private int actionBarBackground = R.drawable.actionbar_background;
    private int navBarColor = R.color.nav_bar_background;
    private String title;
    private String subtitle;
    /**
     * Installed on views by registerForContextMenu so menu creation goes through buildContextMenu
     * rather than straight to the fragment.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener()
    {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
        {
            buildContextMenu(contextMenu, view, contextMenuInfo);
        }
    };
    /**
     * Hands items picked in the activity's popup back to onContextItemSelected, so subclasses
     * handle popup and system menu choices the same way.
     */
    private ContextMenuPopup.MenuItemListener menuItemListener = new ContextMenuPopup.MenuItemListener()
    {
        @Override
        public boolean onItemSelected(MenuItem item)
        {
            return onContextItemSelected(item);
        }
    };
    /**
     * Applied to the activity in onStart on non-tablet devices; fixed at construction.
     */
    private final int requestedOrientation;
    /**
     * Created on first use by any of the three load helpers, bound to the activity current at that
     * moment, and reused afterwards.
     */
    private IconTinter drawableLoader = null;
    /**
     * When true and a subtitle is present, the title is pushed with gravity 13 instead of 17.
     */
    private final boolean compactTitle;

    /**
     * Fragment shown in portrait orientation.
     */
    public BaseFragment()
    {
        compactTitle = false;
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Fragment which requests the given screen orientation.
     */
    public BaseFragment(final int orientation)
    {
        requestedOrientation = orientation;
        compactTitle = false;
    }

    /**
     * Fragment which requests the given screen orientation and can modify
     * title position.
     */
    public BaseFragment(final int orientation, final boolean shrinkTitle)
    {
        requestedOrientation = orientation;
        compactTitle = shrinkTitle;
    }

    /**
     * Returns early when either the menu or its info is null, so subclasses never see a context
     * menu without position info.
     */
    private void buildContextMenu(final ContextMenu contextMenu,
                                  final View view,
                                  final ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        if (contextMenu == null || contextMenuInfo == null) {
            return;
        }
        Activity activity = getActivity();
        ContextMenuWrapper menuWrapper = new ContextMenuWrapper(activity, contextMenu);
        // The subclass fills the wrapper, not the raw menu, so the same items can be shown as a
        // popup.
        BaseFragment.this.onCreateContextMenu(menuWrapper, view, contextMenuInfo);
        if (!(activity instanceof BaseActivity))
        {
            return;
        }
        BaseActivity baseActivity = (BaseActivity) activity;
        if (!menuWrapper.hasVisibleItems())
        {
            return;
        }
        // Clearing the system menu only after the popup was shown keeps exactly one menu on
        // screen; if the popup is refused, the filled system menu stays.
        if (baseActivity.showMenuPopup(menuWrapper, menuItemListener))
        {
            contextMenu.clear();
        }
    }

    /**
     * Does nothing when the fragment is not hosted by a MainActivity.
     */
    private void registerWithActivity()
    {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }
        activity.showFragment(this);
    }

    protected void hideActionBar()
    {
        MainActivity activity = getMainActivity();
        // A null activity or toolbar surfaces as a NullPointerException, which is caught and
        // logged to Journal instead of crashing.
        try {
            activity.getToolbar().hide();
        } catch (NullPointerException e) {
            Journal.add("GUI", "hide action bar failed [" + e.getMessage() + "]");
        }
    }

    protected void showActionBar()
    {
        MainActivity activity = getMainActivity();
        try {
            activity.getToolbar().show();
        } catch (NullPointerException e) {
            Journal.add("GUI","show action bar failed [" + e.getMessage() + "]");
        }
    }

    protected Drawable loadDrawable(int res)
    {
        // Lazy creation is repeated in each load helper, so whichever one runs first builds the
        // shared tinter.
        if (drawableLoader == null) {
            drawableLoader = new IconTinter(getMainActivity());
        }
        return drawableLoader.tintActionIcon(res);
    }

    public abstract String getScreenTitle();

    public int getActionBarBackground()
    {
        return actionBarBackground;
    }

    protected MainActivity getMainActivity()
    {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            return (MainActivity)activity;
        }
        return null;
    }

    protected Drawable loadTintedDrawable(int res, int resColor)
    {
        if (drawableLoader == null) {
            drawableLoader = new IconTinter(getMainActivity());
        }
        return drawableLoader.tintDrawable(res, resColor);
    }

    public int getNavBarColor()
    {
        return navBarColor;
    }

    protected String getSubtitle()
    {
        return subtitle;
    }

    protected Drawable loadIconDrawable(int res)
    {
        if (drawableLoader == null) {
            drawableLoader = new IconTinter(getMainActivity());
        }
        return drawableLoader.tintToolbarIcon(res);
    }

    /**
     * Runs onCreateOptionsMenu against a throwaway PopupMenu menu so addMenuItems and the host
     * inflation run again; the result reports only that an activity exists, even when the fragment
     * is not added.
     */
    protected boolean refreshOptionsMenu()
    {
        Activity activity = getActivity();
        if ((activity != null) && isAdded()) {
            final PopupMenu popup = new PopupMenu(activity, null);
            onCreateOptionsMenu(popup.getMenu(), activity.getMenuInflater());
        }
        return (activity != null);
    }

    public void showTitle(String url)
    {
        showTitleWithFlag(url, false);
    }

    /**
     * Forwards the URL and the immediate flag to the activity's openUrlWithUtm; nothing happens
     * without a MainActivity.
     */
    public void showTitleWithFlag(String url, boolean immediate)
    {
        final MetaTraderBaseActivity activity = getMainActivity();
        if (activity == null) return;

        activity.openUrlWithUtm(url, immediate);
    }

    public boolean hasCustomBack()
    {
        return false;
    }

    /**
     * Lets the activity consume the press, then always returns false.
     */
    protected boolean handleBack()
    {
        MainActivity activity = getMainActivity();
        if (activity != null)
        {
            activity.consumeBackPress(this);
        }
        return false;
    }

    public boolean openScreen(MainScreen screen, Bundle args)
    {
        final MetaTraderBaseActivity activity = getMainActivity();
        return (activity != null && activity.openFragment(screen, args));
    }

    protected boolean showMessage(String msg, int duration)
    {
        return PermissionHelper.checkPermission(getActivity(), msg, duration);
    }

    protected boolean startFragment(Fragment fragment, Bundle args)
    {
        final MetaTraderBaseActivity activity = getMainActivity();
        return (activity != null && activity.showFragment(fragment, args));
    }

    protected boolean runAction(MainScreen screen)
    {
        final MetaTraderBaseActivity activity = getMainActivity();
        return (activity != null && activity.switchFragment(screen));
    }

    protected boolean openScreenSimple(MainScreen screen)
    {
        return openScreenWith(screen, null);
    }

    protected boolean openScreenWith(MainScreen screen, Bundle args)
    {
        final MetaTraderBaseActivity activity = getMainActivity();
        return (activity != null && activity.handleTransaction(screen, args));
    }

    public final void setActionBarHost(ActionBarHost host)
    {
        this.host = host;
    }

    protected final void resetActionBarStyle()
    {
        setActionBarStyle(R.drawable.actionbar_background, R.color.nav_bar_background);
    }

    @Override
    public void registerForContextMenu(View buttonView)
    {
        // Replaces the framework registration with contextMenuListener, so creation is always
        // routed through buildContextMenu.
        buttonView.setOnCreateContextMenuListener(contextMenuListener);
    }

    protected final void setActionBarStyle(int background, int navBarColor)
    {
        // Stored before re-registering so the activity's showFragment(this) call finds the new
        // values.
        this.actionBarBackground = background;
        this.navBarColor = navBarColor;
        registerWithActivity();
    }

    protected final void setSubtitle(String subtitle)
    {
        if (this.host != null) {
            // Gravity depends only on compactTitle here, unlike setTitle, which also checks
            // whether the subtitle is empty.
            final int gravity = (this.compactTitle) ? 17 : 13;
            this.host.setSubtitle(subtitle, gravity);
        }
        // Assigned before the title is re-pushed, because setTitle reads this field to choose the
        // gravity.
        this.subtitle = subtitle;
        // Re-pushing a cached non-empty title lets its gravity follow the new subtitle; for
        // example, with compactTitle set, a non-empty subtitle moves the title from 17 to 13.
        if (this.title != null && !this.title.isEmpty()) {
            setTitle(this.title);
        }
    }

    protected void setTitleRes(int res)
    {
        setTitle(getString(res));
    }

    protected final void setTitle(String title)
    {
        if (this.host != null)
        {
            // Gravity 17 unless the title is compact and a subtitle exists, in which case it is
            // 13.
            if (!this.compactTitle || TextUtils.isEmpty(subtitle))
            {
                this.host.setTitle(title, 17);
            }
            else
            {
                this.host.setTitle(title, 13);
            }
        }
        this.title = title;
    }

    protected void disableDrawer()
    {
        final MainActivity activity = getMainActivity();
        if (activity == null)
        {
            return;
        }
        activity.disableDrawer();
    }

    protected void enableDrawer()
    {
        MainActivity activity = getMainActivity();
        if (activity != null) { activity.enableDrawer(); }
    }

    protected void unlockDrawerHideBottomBar() {
        final MainActivity activity = getMainActivity();
        if (activity != null) { activity.unlockDrawerHideBottomBar(); }
    }

    protected boolean showRoot()
    {
        final MainActivity activity = getMainActivity();
        return (activity != null && activity.showRoot());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the fragment takes part in options menu creation from the
        // start.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items left over from an earlier pass so addMenuItems does not add them twice.
        menu.clear();
        addMenuItems(menu, inflater);
        if (host != null)
        {
            host.inflateMenu(menu, inflater);
        }
        menu.clear();
    }

    public void onShowing() { }

    public void onHiding() { }

    /**
     * Add menu items to appbar menu.
     */
    public void addMenuItems(Menu rootMenu, MenuInflater inflater) { }

    @Override
    public void onStart()
    {
        super.onStart();
        // Clears host text left by a previously shown fragment; with the title null, setSubtitle
        // does not re-push it.
        setTitle(null);
        setSubtitle(null);
        registerWithActivity();
        Activity activity = getActivity();
        if (activity != null) {
            // tablets keep the activity's own orientation
            if (DeviceUtils.isTablet() == false) {
                activity.setRequestedOrientation(this.requestedOrientation);
            }
            subtitle = null;
        }
        // Rebuilds menu items once the fragment is visible again.
        refreshOptionsMenu();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

    }

    public void showPopupAt(PopupWindow dropDown, View anchorView) {
        // MainActivity is used as a BaseActivity here; without one, no popup is shown.
        BaseActivity activity = getMainActivity();
        if (activity == null) { return; }

        if (anchorView == null) {
            // without an anchor view the popup is placed relative to the fragment view
            View fragmentView = getView();
            if (fragmentView == null) { return; }
            int height = fragmentView.getHeight();
            // The negative offset equal to the fragment view's height moves the popup up by that
            // height from the view's default anchor position.
            activity.anchorPopupWithOffset(dropDown, fragmentView, 0, -height);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            if (dropDown != null) {
                View contentView = dropDown.getContentView();
                if (contentView != null) {
                    // Measuring with 0,0 (unspecified in both directions) gives the popup
                    // content's natural width before it is laid out.
                    contentView.measure(0, 0);
                    offsetX = contentView.getMeasuredWidth();
                    offsetY = (int) DeviceUtils.dpToPx(8);
                }
            }
            // Right-aligns the popup to the anchor with an 8dp inset; for example, anchor width
            // 100, content 60 and 8dp = 16px give offsetX = -60 + 100 - 16 = 24. Without content,
            // the offsets stay 0 and offsetX becomes the anchor width.
            offsetX = -offsetX + anchorView.getWidth() - offsetY;

            // The vertical offset minus the anchor height lifts the popup over the anchor; for
            // example, 16px - 48px gives -32.
            activity.anchorPopupWithOffset(dropDown, anchorView, offsetX, offsetY - anchorView.getHeight());
        }
    }

    public void onNewIntent(Intent intent) { }
}
