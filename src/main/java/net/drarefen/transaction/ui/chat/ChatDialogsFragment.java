/*
 * Shows the user's chat list. DialogsAdapter keeps no copy of the data: every getCount, getItem
 * and getView call reads straight from ChatManager, so refresh only has to notify the adapter and
 * update the empty text. onStart subscribes to Publisher channel 1020 and calls sync2; messages
 * with code 1 or 2 then refresh the list until onStop unsubscribes. Tapping a row opens the chat
 * screen with the row id as chat_id, and the menu leads to search and to a new chat.
 */
package net.drarefen.transaction.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.ui.chat.controls.ChatDialogView;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

/**
 * The list of the user's chats; a tap opens the conversation. Without a chat sign-in the login
 * screen opens over it.
 */
public class ChatDialogsFragment extends BaseFragment implements MessageHandler, AdapterView.OnItemClickListener {
	/**
	 * Created with the fragment and attached to each new list in onViewCreated.
	 */
	private final DialogsAdapter adapter = new DialogsAdapter();
	private View emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_dialogs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ListView list = (ListView) view.findViewById(R.id.content_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		emptyView = view.findViewById(R.id.empty_list_text);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleRes(R.string.chat_dialogs);
		ChatManager chat = ChatManager.getDefault();
		Publisher.subscribe((short) 1020, this);
		chat.sync2();
		refresh();
	}

	/**
	 * The router's call each time Chat is opened (not on Back): without a chat sign-in the login
	 * screen is pushed over this one, so that a sign-in comes back to it and Back shows the empty list.
	 */
	@Override
	public void onHiding() {
		// Any login state other than 1 opens the login screen with registration off.
		if (ChatManager.getDefault().getLoginState() != 1) {
			Bundle args = new Bundle();
			args.putBoolean("registration", false);
			openScreenWith(MainScreen.CHAT_LOGIN, args);
		}
	}

	@Override
	public void onStop() {
		Publisher.unsubscribe((short) 1020, this);
		super.onStop();
	}

	private void refresh() {
		// The empty text is shown only when ChatManager reports zero dialogs.
		adapter.notifyDataSetChanged();
		if (emptyView != null)
			emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onMessage(int code, int param, Object extra) {
		if (code == 1 || code == 2)
			refresh();
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		MenuItem search = menu.add(0, R.id.menu_message_search, 1, R.string.find_messages);
		search.setIcon(loadIconDrawable(R.drawable.ic_search));
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem create = menu.add(0, R.id.menu_mail_add, 2, R.string.chat_new);
		create.setIcon(loadIconDrawable(R.drawable.ic_add));
		create.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_message_search)
			return openScreen(MainScreen.CHAT_SEARCH, null);
		if (item.getItemId() == R.id.menu_mail_add)
			return openScreen(MainScreen.CHAT_CREATE, null);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// The id comes from DialogsAdapter.getItemId, so it is already the dialog id; a position
		// without a dialog gives 0.
		args.putLong("chat_id", id);
		openScreen(MainScreen.CHAT, args);
	}

	@Override
	public String getScreenTitle() {
		return "chat_dialogs";
	}

	private static class DialogsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count is read from ChatManager on every call, so the list always follows the
			// engine without a local copy.
			return ChatManager.getDefault().getDialogsCount();
		}

		@Override
		public Object getItem(int position) {
			return ChatManager.getDefault().getDialog(position);
		}

		@Override
		public long getItemId(int position) {
			ChatDialog dialog = (ChatDialog) getItem(position);
			// A position without a dialog maps to id 0, which the chat screen then passes to
			// getDialogById.
			return dialog == null ? 0 : dialog.id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only if it is a ChatDialogView; otherwise a new one is
			// created.
			ChatDialogView view = convertView instanceof ChatDialogView ? (ChatDialogView) convertView : new ChatDialogView(parent.getContext());
			view.setData((ChatDialog) getItem(position));
			return view;
		}
	}
}
