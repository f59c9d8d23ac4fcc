/*
 * Shows the app's settings as an expandable list of toggles and pickers, either embedded in a
 * screen or inside a dialog with an OK button. onViewCreated builds SettingsAdapter and expands
 * every group. onChildClick decides what a tap means from its group and child position, writes the
 * new value to Settings, ChatManager or the current terminal, and then invalidates the adapter so
 * getChildView reads every value again. The positions used in onChildClick, getChildrenCount and
 * getChildView must stay in step. While resumed, the fragment listens for Publisher message 1009
 * and redraws the list when it arrives; ringtone picks come back through onActivityResult.
 */
package net.drarefen.transaction.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import net.drarefen.common.ui.BaseActivity;
import net.drarefen.mql5.ApiService;
import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.App;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.transaction.ui.notification.fragments.PushCategoriesFragment;
import net.drarefen.transaction.ui.trade.OneClickDisclaimerDialog;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;

import unnamed.DeviceUtils;

/**
 * Handles three kinds of input itself: row taps, group header taps and the OK button.
 */
public class SettingsFragment extends BaseDialogFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, View.OnClickListener {

    /**
     * Stays null until onViewCreated runs, so callbacks that can fire earlier check it before use.
     */
    private SettingsAdapter settingsAdapter;
    private Button okButton;
    /**
     * Any message on id 1009 redraws the list, whatever its id, param or payload, so values
     * changed elsewhere show up here; it is subscribed only between onResume and onPause.
     */
    private final MessageHandler publisherListener = new MessageHandler() {
        @Override
        public void onMessage(int id, int param, Object object) {
            if (settingsAdapter != null)
                settingsAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void closeDialog() {
    }

    @Override
    public String getScreenName() {
        return "settings";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh adapter is built each time the view is created, and all groups are expanded at
        // once; onGroupClick then keeps them from collapsing.
        settingsAdapter = new SettingsAdapter(getActivity());
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.settings_list);
        if (list != null) {
            list.setAdapter(settingsAdapter);
            list.setOnGroupClickListener(this);
            list.setOnChildClickListener(this);
            for (int i = 0; i < settingsAdapter.getGroupCount(); i++) {
                list.expandGroup(i);
            }
        }
        // The divider and OK button show only when the fragment is hosted in a dialog (getDialog
        // is non-null); embedded, both are GONE. Unlike the button, the divider is not
        // null-checked.
        View divider = view.findViewById(R.id.divider);
        divider.setVisibility(getDialog() == null ? View.GONE : View.VISIBLE);
        okButton = (Button) view.findViewById(R.id.button_ok);
        if (okButton != null) {
            okButton.setVisibility(getDialog() == null ? View.GONE : View.VISIBLE);
            okButton.setOnClickListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Uses the stored "UI.TabletScreen" flag, and when none is stored falls back to what
     * DeviceUtils detects for the device.
     */
    private static boolean isTabletScreen() {
        return Settings.getBoolean("UI.TabletScreen", DeviceUtils.isTablet());
    }

    /**
     * Pushes the flipped value into DeviceUtils before storing it, and returns whatever
     * Settings.setBoolean reports; the caller restarts the app only on true.
     */
    private boolean toggleTabletScreen() {
        boolean tablet = !isTabletScreen();
        DeviceUtils.setTabletScreen(tablet);
        return Settings.setBoolean("UI.TabletScreen", tablet);
    }

    /**
     * Acts only when there is a current terminal and an attached activity; otherwise the tap is
     * ignored. It always returns true, so the list does no default handling of the click.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        TerminalTrade terminal = Terminal.current();
        Activity activity = getActivity();
        if (terminal != null && activity != null) {
            if (groupPosition == 0) {
                if (childPosition == 0) {
                    // View mode 1 is the extended mode, so state is true unless the mode is
                    // already 1: 0 becomes 1 and 1 becomes 0. Publisher message 1000 is then sent
                    // after the new mode is stored.
                    boolean state = !(Settings.getViewMode() == 1);
                    // Publish tracking
                    ApiService.trackSetting("marketwatch_extended", state ? "on" : "off",
                            getScreenName());
                    Settings.putInt("MarketWatch.ViewMode", state ? 1 : 0);
                    Publisher.publish(1000);
                } else if (childPosition == 1) {
                    // Defaults to true, as getChildView does, so an unset value shows checked and
                    // the first tap turns sounds off.
                    boolean state = !Settings.getBoolean("Trade.Sound", true);
                    Settings.setBoolean("Trade.Sound", state);
                    // Publish tracking
                    ApiService.trackBooleanSetting("orders_sound", state);
                } else if (childPosition == 2) {
                    // Turning one-click trading on goes through a disclaimer, and
                    // DisclaimerDismissListener redraws the row after it closes; turning it off is
                    // immediate. If the activity is not a MetaTraderBaseActivity, the enable tap
                    // does nothing.
                    if (!terminal.isOneClickTradingEnable()) {
                        if (activity instanceof MetaTraderBaseActivity) {
                            ((MetaTraderBaseActivity) activity).showOneClickDisclaimer(
                                    new DisclaimerDismissListener());
                        }
                    } else {
                        terminal.oneClickTradingEnable(false);
                        ApiService.trackBooleanSetting("one_click_trading", false);
                    }
                }
            } else if (groupPosition == 1) {
                if (childPosition == 0) {
                    PushCategoriesFragment.showPushIdDialog(getActivity());
                } else if (childPosition == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Default is mode 2. The picked index is clamped into 0..2 before storing, so
                    // for example -1 is stored as 0 and 5 as 2.
                    int vibration = Settings.getInt("GCM.Vibration", 2);
                    builder.setTitle(R.string.vibration);
                    builder.setSingleChoiceItems(R.array.vibration_modes, vibration, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which < 0)
                                which = 0;
                            Settings.putInt("GCM.Vibration", which > 2 ? 2 : which);
                            settingsAdapter.notifyDataSetInvalidated();
                        }

                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                } else if (childPosition == 2) {
                    // Passes the stored sound as both the default and the existing URI so the
                    // picker opens on it, with silent allowed. When no sound is stored, the system
                    // default notification sound is used. The choice returns through
                    // onActivityResult.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    String currentSound = Settings.getString("GCM.Sound",
                            android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                    Uri currentUri = Uri.parse(currentSound);
                    if (currentSound != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, currentUri);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri);
                    }
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getResources().getString(R.string.ringtone));
                    try {
                        // A device with no ringtone picker gets a short toast instead of a crash.
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "Ringtones not found", Toast.LENGTH_SHORT).show();
                    }
                } else if (childPosition == 3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The policy index is used as the checked item as it is, and the picked index
                    // is stored with no range check.
                    int policy = ChatManager.getDefault().getDownloadPolicy();
                    builder.setTitle(R.string.download_policy);
                    builder.setSingleChoiceItems(R.array.download_modes, policy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ChatManager.getDefault().setDownloadPolicy(which);
                            settingsAdapter.notifyDataSetInvalidated();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                } else if (childPosition == 4) {
                    // Item 0 is the system language and item i+1 is SUPPORTED_LOCALES[i]. For
                    // example, a stored "UI.Language" equal to SUPPORTED_LOCALES[2].toString()
                    // checks item 3. A null, empty or unknown value matches nothing and leaves
                    // item 0 checked.
                    Context context = getActivity();
                    CharSequence[] locales = new CharSequence[LocaleUtils.SUPPORTED_LOCALES.length + 1];
                    locales[0] = context.getResources().getString(R.string.system_language);
                    for (int i = 0; i < LocaleUtils.SUPPORTED_LOCALES.length; i++) {
                        locales[i + 1] = LocaleUtils.getDisplayName(LocaleUtils.SUPPORTED_LOCALES[i]);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    String curLocale = Settings.getString("UI.Language", null);
                    int checked = 0;
                    for (int i = 0; i < LocaleUtils.SUPPORTED_LOCALES.length; i++) {
                        if (TextUtils.equals(curLocale, LocaleUtils.SUPPORTED_LOCALES[i].toString())) {
                            checked = i + 1;
                        }
                    }
                    builder.setSingleChoiceItems(locales, checked, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Locale locale;
                            dialog.dismiss();
                            // Choosing item 0 stores an empty string, which matches no supported
                            // locale, so getChildView then shows the system-language label.
                            if (which == 0) {
                                locale = null;
                            } else {
                                locale = LocaleUtils.SUPPORTED_LOCALES[which - 1];
                            }

                            Settings.putString("UI.Language", locale == null ? "" : locale.toString());
                            settingsAdapter.notifyDataSetInvalidated();
                            // On a tablet the activity is recreated; otherwise App.updateLocale is
                            // given this fragment's resources. In either case MainActivity is
                            // started afterwards, even when the context is not a BaseActivity.
                            if (context instanceof net.drarefen.common.ui.BaseActivity) {
                                BaseActivity baseActivity = (BaseActivity) context;
                                if (DeviceUtils.isTablet())
                                    baseActivity.recreate();
                                else
                                    App.updateLocale(getResources());
                            }
                            Intent intent = new Intent(context, MainActivity.class);
                            context.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
            } else if (groupPosition == 3) {
                if (childPosition == 0) {
                    // The restart happens only if storing the flipped flag succeeded.
                    if (toggleTabletScreen()) App.restart(getActivity());
                }
            } else if (groupPosition == 2) {
                // The news group has one row, and the child position is not checked here, so any
                // child in group 2 toggles "News.LoadEnabled" (default true).
                boolean state = !Settings.getBoolean("News.LoadEnabled", true);
                Settings.setBoolean("News.LoadEnabled", state);
                // Publish tracking
                ApiService.trackBooleanSetting("news_receive", state);
            }
            // Runs after every branch, including taps that only open a dialog, so all rows are
            // rebuilt from the stored values.
            settingsAdapter.notifyDataSetInvalidated();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. Only RESULT_OK writes a value: a null picked URI means
        // silent was chosen and is stored as an empty string, which getChildView shows as silent.
        // Any non-null result, cancelled ones included, still refreshes the list.
        if (data == null)
            return;
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                Settings.putString("GCM.Sound", uri.toString());
            } else {
                Settings.putString("GCM.Sound", "");
            }
        }
        if (settingsAdapter != null)
            settingsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Expanding and returning true consumes the tap, so a header click never collapses its
        // group.
        if (parent != null) {
            parent.expandGroup(groupPosition);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is handled; it closes the dialog.
        int id = v.getId();
        if (id == R.id.button_ok) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        // Toolbar and background are set on every start, so they are reapplied when the screen
        // becomes visible again.
        super.onStart();
        refreshToolbar();
        setBackground(R.drawable.accounts_background, R.color.nav_bar_background);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_settings);
        // Pairs with the unsubscribe in onPause, so the listener never outlives the visible
        // screen.
        Publisher.subscribe((short) 1009, publisherListener);
        // Rebuilds the rows on resume, because values may have changed while the fragment was
        // paused.
        if (settingsAdapter != null)
            settingsAdapter.notifyDataSetInvalidated();
        if (okButton != null) {
            okButton.setText(R.string.ready);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Publisher.unsubscribe((short) 1009, publisherListener);
    }

    /**
     * Refreshes the list however the disclaimer closes, because the one-click checkbox reads its
     * state from the terminal and not from a stored flag.
     */
    public class DisclaimerDismissListener implements OneClickDisclaimerDialog.DismissListener {
        @Override
        public void onDismiss() {
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so it holds no fragment reference. Each row's content is fixed by its position and
     * read live from Settings, ChatManager, AccountsBase or the current terminal whenever the row
     * is drawn.
     */
    private static class SettingsAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        public SettingsAdapter(Context context) {
            // Inflater taken from the context given to the constructor, used for every group and
            // child view.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            // Four groups on tablets (quotes, push notifications, news, interface) and three
            // otherwise, which drops the interface group.
            return DeviceUtils.isTablet() ? 4 : 3;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Group 0 has 3 rows, group 1 has 5, groups 2 and 3 have 1 each, and any other
            // position has none. These counts must match the branches in onChildClick and
            // getChildView.
            if (groupPosition == 0) {
                return 3;
            } else if (groupPosition == 2 || groupPosition == 3) {
                return 1;
            } else if (groupPosition == 1) {
                return 5;
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Rows carry no data objects; click handling and drawing identify them by position
            // alone.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored, so no state is
            // carried over from a recycled row.
            View view = inflater.inflate(R.layout.control_list_title, parent, false);
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title == null)
                return view;
            title.setAllCaps(true);
            if (groupPosition == 0) {
                title.setText(R.string.tab_quotes);
            } else if (groupPosition == 1) {
                title.setText(R.string.push_notifications);
            } else if (groupPosition == 2) {
                title.setText(R.string.menu_news);
            } else if (groupPosition == 3) {
                title.setText(R.string.settings_interface_group);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // Also ignores convertView. If any expected view is missing, or there is no current
            // terminal, the row is returned with only its layout defaults.
            View view = inflater.inflate(R.layout.record_settings_checkbox, parent, false);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView hint = (TextView) view.findViewById(R.id.hint);
            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            TerminalTrade terminal = Terminal.current();

            if (title == null || hint == null || check == null || terminal == null) {
                return view;
            }

            View divider = view.findViewById(R.id.divider);
            // Hides the divider on the first row of each group, so a row's divider only separates
            // it from the row above.
            if (divider != null && childPosition == 0) {
                divider.setVisibility(View.GONE);
            }

            Resources res = view.getResources();

            if (groupPosition == 0) {
                if (childPosition == 0) {
                    title.setText(R.string.view_mode_advanced);
                    hint.setText(R.string.view_mode_advanced_summary);
                    // Checkbox visibility is not set for this row or for the news row, so it stays
                    // as the layout defines it.
                    check.setChecked(Settings.getViewMode() == 1);
                } else if (childPosition == 1) {
                    title.setText(R.string.order_sounds);
                    hint.setText(R.string.order_sounds_hint);
                    check.setChecked(Settings.getBoolean("Trade.Sound", true));
                    check.setVisibility(View.VISIBLE);
                } else if (childPosition == 2) {
                    title.setText(R.string.one_click_trading);
                    hint.setText(R.string.one_click_trading_summary);
                    check.setChecked(terminal.isOneClickTradingEnable());
                    check.setVisibility(View.VISIBLE);
                }
            }

            if (groupPosition == 1) {
                if (childPosition == 0) {
                    title.setText(R.string.push_id);
                    // Shows the id when one exists; a null or empty id shows the not-registered
                    // text.
                    String id = AccountsBase.getMetaQuotesId();
                    if (!TextUtils.isEmpty(id)) {
                        hint.setText(id);
                    } else {
                        hint.setText(R.string.not_registered);
                    }
                    check.setVisibility(View.GONE);
                } else if (childPosition == 1) {
                    title.setText(R.string.vibration);
                    String vibration[] = res.getStringArray(R.array.vibration_modes);
                    // Uses the same default of 2 as the click handler. An index outside the array
                    // leaves the hint at its layout default.
                    int mode = Settings.getInt("GCM.Vibration", 2);
                    check.setVisibility(View.GONE);
                    if (vibration != null && mode >= 0 && mode < vibration.length) {
                        hint.setText(vibration[mode]);
                    }
                } else if (childPosition == 2) {
                    title.setText(R.string.ringtone);
                    check.setVisibility(View.GONE);
                    // An empty stored value means silent, the value onActivityResult writes when
                    // silent is picked. Otherwise the ringtone title is shown, and a failed or
                    // missing lookup leaves the hint blank.
                    String streamUri = Settings.getString("GCM.Sound",
                            android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                    if (TextUtils.isEmpty(streamUri)) {
                        hint.setText(R.string.silent);
                    } else {
                        Uri uri = Uri.parse(streamUri);
                        try {
                            Ringtone ringtone = RingtoneManager.getRingtone(view.getContext(), uri);
                            if (ringtone != null) {
                                hint.setText(ringtone.getTitle(view.getContext()));
                            } else {
                                hint.setText(null);
                            }
                        } catch (RuntimeException e) {
                            hint.setText(null);
                        }
                    }
                } else if (childPosition == 3) {
                    check.setVisibility(View.GONE);
                    title.setText(R.string.download_policy);
                    String downloadModes[] = res.getStringArray(R.array.download_modes);
                    // An out-of-range policy index leaves the hint at its layout default.
                    int mode = ChatManager.getDefault().getDownloadPolicy();
                    if (downloadModes != null && mode >= 0 && mode < downloadModes.length) {
                        hint.setText(downloadModes[mode]);
                    }
                } else if (childPosition == 4) {
                    check.setVisibility(View.GONE);
                    title.setText(R.string.language);

                    // Starts from the system-language label and replaces it with the display name
                    // of the matching supported locale. Any error is swallowed, leaving the hint
                    // untouched.
                    String curLocale = Settings.getString("UI.Language", null);
                    try {
                        String language = view.getContext().getResources().getString(R.string.system_language);
                        for (int i = 0; i < LocaleUtils.SUPPORTED_LOCALES.length; i++) {
                            if (TextUtils.equals(curLocale, LocaleUtils.SUPPORTED_LOCALES[i].toString())) {
                                language = LocaleUtils.getDisplayName(LocaleUtils.SUPPORTED_LOCALES[i]);
                            }
                        }
                        hint.setText(language);
                    } catch (Throwable e) {
                    }
                }
            }
            if (groupPosition == 3) {
                if (childPosition == 0) {
                    title.setText(R.string.settings_widescreen_ui);
                    hint.setText(R.string.settings_widescreen_ui_hint);
                    // Shows the same stored-or-detected value that toggleTabletScreen flips.
                    check.setChecked(isTabletScreen());
                    check.setVisibility(View.VISIBLE);
                }
            }
            if (groupPosition == 2) {
                if (childPosition == 0) {
                    title.setText(R.string.enable_news);
                    hint.setText(R.string.enable_news_hint);
                    // The checkbox state comes from Settings.isNewsEnabled.
                    check.setChecked(Settings.isNewsEnabled());
                }
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every row is selectable, so taps on information rows such as the push id also reach
            // onChildClick and open their dialogs.
            return true;
        }
    }
}
