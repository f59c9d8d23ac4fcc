/*
 * Lists push-notification categories with an empty banner when there are no messages, and offers a
 * push-id button and dialog, message search and multi-select deletion of whole categories.
 * onAttach builds the adapter, which shares the base class's selectedIds and reads its delete mode
 * from this fragment; onViewCreated binds it to the list. onStart subscribes two publisher
 * handlers, one refreshing the id text and one refreshing the list and menu, and resets
 * notification counters; onStop unsubscribes them and clears the notification filter. Outside
 * selection mode a tap opens the chat dialogs screen for category 0 and that category's messages
 * for any other id.
 */
package net.drarefen.transaction.ui.notification.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.mql5.NotificationsBase;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.notification.NotificationHelper;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.chat.ChatSearchFragment;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.CategoryItem;
import unnamed.DeviceUtils;
import unnamed.PushCategoryAdapter;

public class PushCategoriesFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    private PushCategoryAdapter adapter = null;
    private Button idView = null;

    /**
     * Visibility follows the global message total, not the adapter count: with 0 messages the
     * banner shows and the category list is hidden.
     */
    private void updateState() {
        int totalMessages = NotificationsBase.getInstance().total();
        int viewState = (totalMessages == 0) ? View.VISIBLE : View.GONE;

        View fragmentView = getView();
        if (fragmentView != null) {
            // toggle list and empty banner
            View listView = fragmentView.findViewById(R.id.messages_categories);
            View noMessages = fragmentView.findViewById(R.id.no_messages_banner);
            // Both views are used without null checks, so the inflated layout must contain them.
            noMessages.setVisibility(viewState);
            listView.setVisibility((totalMessages == 0) ? View.GONE : View.VISIBLE);
        }

        // update adapter
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Static so that it can be shown from any Context. The content depends on the stored status,
     * read with 4 as the default, so a missing value gives the not-registered text with a Retry
     * button. Status 0 shows the id with a Copy button, 1, 2 and 3 show error text, and any other
     * value leaves only the title and OK.
     */
    public static void showPushIdDialog(final Context context) {
        if (context == null)
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        int status = Settings.getInt("GCM.Status", 4);

        switch (status) {
            case 0:
                final String myId = AccountsBase.getMetaQuotesId();
                dialog.setMessage(context.getString(R.string.my_id, myId) + "\n\n" +
                        context.getString(R.string.push_id_description));
                dialog.setNeutralButton(R.string.copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Copies an empty string when no id is available.
                        String id = (myId == null) ? "" : myId;
                        NumberFormatter.copyToClipboard(context, id);
                    }
                });
                break;

            case 1:
                dialog.setMessage(R.string.error_not_supported);
                break;

            case 2:
            case 3:
                dialog.setMessage(R.string.error_invalid_account);
                break;

            case 4:
                dialog.setMessage(R.string.error_not_registered);
                dialog.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        NotificationHelper.bindIfRegistered(context);
                    }
                });
                break;
        }

        dialog.setTitle(R.string.push_id);
        dialog.setPositiveButton(R.string.ok, null);

        dialog.create().show();
    }

    /**
     * The id is read before the null check, but nothing is changed until onViewCreated has found
     * the button; an empty id clears its text.
     */
    private void updateIdView() {
        String id = AccountsBase.getMetaQuotesId();
        if (idView == null)
            return;

        // update idView
        if (TextUtils.isEmpty(id)) {
            idView.setText("");
        } else {
            String myId = getString(R.string.your_metaquotes_id, id);
            if (myId != null)
                idView.setText(myId);
        }
    }


    /**
     * Same toggle as the news list: a partial selection is filled with every row's id, and a full
     * one is cleared.
     */
    @Override
    protected void onSelectAll() {
        if (adapter == null || adapter.getCount() == 0)
            return;

        if (!areAllSelected()) {
            selectedIds.clear();
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                selectedIds.add(adapter.getItemId(i));
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(boolean select) {
        if (!super.setSelectionMode(select))
            return false;

        // Entering or leaving selection mode always starts from an empty selection.
        selectedIds.clear();

        // update adapter
        if (adapter != null)
            adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * The copy-id item is added only on phones; tablets get the id button, which onViewCreated
     * makes visible. Search and the base-class items need at least one message, so with none only
     * the copy item, if any, is added.
     */
    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater) {
        NotificationsBase notificationsBase = NotificationsBase.getInstance();
        int totalMessages = notificationsBase.total();

        // copy id
        if (!DeviceUtils.isTablet()) {
            MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_copy, 1,
                    R.string.copy_mqid);

            menuItem.setIcon(loadIconDrawable(R.drawable.ic_mqid));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // message menu items
        if (totalMessages <= 0)
            return;

        // search menu item
        MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_message_search, 1,
                R.string.find_messages);

        menuItem.setIcon(loadIconDrawable(R.drawable.ic_search));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // base class menu items
        super.addMenuItems(menu, menuInflater);
    }

    /**
     * Only ACTION_SEARCH intents are handled: the trimmed query, or null when it is absent, goes
     * to the chat search screen. The cast requires the host activity to be the app's base activity
     * type.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String query;

        // read search action
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            query = (query != null) ? query.trim() : query;

            ChatSearchFragment.openSearch((MetaTraderBaseActivity) getActivity(),
                    query);
        }
    }

    /**
     * A new adapter is built on every attach, and its delete-mode check reads this fragment's
     * selection mode at call time.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // create adapters
        final PushCategoriesFragment fragment = this;
        adapter = new PushCategoryAdapter(activity, DeviceUtils.isTablet(), selectedIds) {
            @Override
            protected final boolean isDeleteMode() {
                return fragment.isSelectionMode();
            }
        };
    }

    /**
     * Success needs a non-null id, a clipboard service and no NullPointerException from
     * setPrimaryClip; any of these failing shows the copy-error toast.
     */
    @Override
    public void onClick(View view) {
        // push id
        if (view.getId() == R.id.metaquotes_id_view) {
            final Context context = getActivity();
            if (context == null)
                return;

            // copy id to clipboard
            ClipboardManager clipboardManager = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            String pushId = AccountsBase.getMetaQuotesId();
            boolean clipboardChanged = false;

            // change text in clipboard
            if (pushId != null && clipboardManager != null) {
                ClipData clip = ClipData.newPlainText("", pushId);
                if (clip != null) {
                    try {
                        clipboardManager.setPrimaryClip(clip);
                        clipboardChanged = true;
                    } catch (NullPointerException ex) {
                    }
                }
            }

            if (clipboardChanged) {
                Toast.makeText(context, R.string.id_was_copied_to_clipboard,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.id_copy_error,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        // inflate categories fragment layout
        return layoutInflater.inflate(R.layout.fragment_push_messages_category,
                viewGroup, false);
    }

    /**
     * In selection mode a tap toggles the category id and updateState redraws the rows; otherwise
     * the row is recorded as selected in the adapter before the screen opens.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        CategoryItem pushCategoryItem = (adapter == null) ? null :
                (CategoryItem) adapter.getItem(index);
        if (pushCategoryItem == null)
            return;

        // update selection
        if (isSelectionMode()) {
            toggleSelection(pushCategoryItem.id);
            updateState();
            return;
        }

        // open new screen
        adapter.setSelectedPosition(index);
        Bundle parameters = new Bundle();
        parameters.putInt("MESSAGES_CATEGORY",
                pushCategoryItem.id);

        // Category 0 is routed to the chat dialogs screen; every other id opens the push messages
        // screen with that id in MESSAGES_CATEGORY.
        if (pushCategoryItem.id == 0) {
            // open messages activity
            openScreenWith(MainScreen.CHAT_DIALOGS, parameters);
        } else {
            // open category view
            openScreenWith(MainScreen.PUSH_MESSAGES, parameters);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_copy:
                // show push id dialog
                showPushIdDialog(getActivity());
                break;

            case R.id.menu_message_search:
                // A detached fragment has no activity, so the search is skipped.
                Activity activity = getActivity();

                // open search dialog
                if (activity != null)
                    activity.startSearch(null, false, null, false);
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Event 1009 refreshes the id text and event 1008 refreshes the list and menu; the
     * NotificationHelper state and message count are reset each time the screen starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        enableDrawer();
        setTitleRes(R.string.push_notifications);

        // subscribe to events
        Publisher.subscribe((short) 1009, messageListener);
        Publisher.subscribe((short) 1008, categoriesListener);

        NotificationHelper.resetState();
        NotificationHelper.resetMessageCount();
    }

    @Override
    public void onStop() {
        super.onStop();

        // unsubscribe from events
        Publisher.unsubscribe((short) 1009, messageListener);
        Publisher.unsubscribe((short) 1008, categoriesListener);

        // clear filter
        NotificationHelper.clearFilter();
    }

    /**
     * Unlike the news list, the list is bound here rather than in onCreateView; adapter was
     * already created in onAttach.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // categories list
        ListView messageCategories = (ListView) view.findViewById(R.id.content_list);

        // setup list view
        messageCategories.setAdapter(adapter);
        registerForContextMenu(messageCategories);
        messageCategories.setOnItemClickListener(this);

        // id view
        idView = (Button) view.findViewById(R.id.metaquotes_id_view);
        updateIdView();
        if (idView != null) {
            Typeface typeface = FontLoader.getTypeface(Typeface.NORMAL, getActivity());
            if (typeface != null)
                idView.setTypeface(typeface);

            idView.setOnClickListener(this);
        }

        // The id button is forced visible on tablets, matching the phone-only copy item in
        // addMenuItems.
        if (DeviceUtils.isTablet() && idView != null)
            idView.setVisibility(View.VISIBLE);

        // update state
        updateState();
    }

    /**
     * When every row is selected, one call deletes everything; otherwise the rows are walked and
     * each selected category id, narrowed to int, is passed to deleteAll.
     */
    @Override
    protected void onDeleteSelected() {
        if (adapter == null)
            return;

        // delete all categories
        if (adapter.getCount() == selectedIds.size()) {
            NotificationsBase.getInstance().deleteAll();
        } else {
            // delete selected categories
            for (int i = 0; i < adapter.getCount(); i++) {
                long id = adapter.getItemId(i);
                if (selectedIds.contains(id)) {
                    NotificationsBase.getInstance().deleteAll((int) id);
                }
            }
        }

        // Only the selection is cleared here; the list is redrawn when a later event or call
        // reaches updateState.
        selectedIds.clear();
    }

    @Override
    protected boolean areAllSelected() {
        // Counts are compared, not ids, in the same way as on the news screen.
        return (adapter.getCount() != selectedIds.size());
    }

    // subscribe to global events
    private final MessageHandler messageListener
        = new MessageHandler() {
            @Override
            public void onMessage(int event, int message, Object data) {
                // The id may have changed, so the button text is read again.
                updateIdView();
            }
    };

    // subscribe to client messages updates
    private final MessageHandler categoriesListener
        = new MessageHandler() {
            @Override
            public void onMessage(int event, int message, Object data) {
                // The message total may have changed, so the banner, the rows and the search item
                // are all brought up to date.
                updateState();
                refreshOptionsMenu();
            }
    };

    // handle back pressed
    @Override
    public boolean hasCustomBack() {
        return true;
    }

    @Override
    public String getScreenTitle() {
        return "push_categories";
    }
}
