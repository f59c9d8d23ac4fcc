/*
 * Runs a chat search and lists the results in three sections: messages containing the text,
 * friends and channels. The items and itemDialogs lists run in parallel, one dialog id per row,
 * and add() is the only place rows are appended, so both lists stay the same length. Section
 * titles are plain Strings, and the adapter disables them. Channel titles are wrapped in a
 * StringBuilder so onItemClick can tell them apart from titles. search() rebuilds both lists from
 * ChatManager each time it runs.
 */
package net.drarefen.transaction.ui.chat;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

/**
 * Search over the chats: messages holding the text, friends and public channels. A message
 * opens its chat, a friend a private chat, a channel is subscribed to and opened.
 */
public class ChatSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Rows in display order: String section titles, ChatMessage, ChatUser, or StringBuilder
	 * channel titles.
	 */
	private final List<Object> items = new ArrayList<>();
	/**
	 * The dialog id for each row at the same index; 0 means the row has no dialog of its own.
	 */
	private final List<Long> itemDialogs = new ArrayList<>();
	private ArrayAdapter<Object> adapter;
	private EditText query;

	/**
	 * A null query is still stored, but onStart then skips the search and shows an empty list.
	 */
	public static void openSearch(MetaTraderBaseActivity activity, String query) {
		if (activity == null)
			return;
		Bundle args = new Bundle();
		args.putString("query", query);
		activity.handleTransaction(MainScreen.CHAT_SEARCH, args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_search, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// String rows are disabled, so a click on a section title never reaches onItemClick.
		adapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, items) {
			@Override
			public boolean isEnabled(int position) {
				return !(items.get(position) instanceof String);
			}
		};
		ListView list = (ListView) view.findViewById(R.id.content_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		query = (EditText) view.findViewById(R.id.chat_search_query);
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every editor action runs the search, and returning true consumes it whatever the
				// action id.
				search(v.getText().toString().trim());
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleRes(R.string.find_messages);
		Bundle args = getArguments();
		// The argument stays in the bundle, so each onStart runs the search again and refills the
		// list.
		String text = args == null ? null : args.getString("query");
		if (text != null) {
			query.setText(text);
			search(text);
		}
	}

	private void search(String text) {
		ChatManager chat = ChatManager.getDefault();
		items.clear();
		itemDialogs.clear();
		chat.filter2(text);
		// The index array is read right after filter2, so dialogs[i] lines up with filtered
		// message i. With filtered messages A and B and dialogs {5, 9}, items become [title, A, B]
		// and itemDialogs [0, 5, 9].
		long[] dialogs = chat.getViewIndex(true);
		add(getString(R.string.chat_messages), 0);
		for (int i = 0; i < chat.getFilteredCount(); i++)
			add(chat.getFilteredMessage(i), dialogs != null && i < dialogs.length ? dialogs[i] : 0);
		chat.searchFriends2(text, 0);
		add(getString(R.string.chat_friends), 0);
		for (int i = 0, n = chat.getDialogUsersCount(0); i < n; i++)
			add(chat.getDialogUser(0, i, null), 0);
		chat.searchChannels2(text, 0);
		add(getString(R.string.chat_channels), 0);
		for (int i = 0, n = chat.getDialogUsersCount(-1); i < n; i++) {
			ChatUser channel = chat.getDialogUser(-1, i, null);
			if (channel != null)
				add(channel.displayText(), channel.id);
		}
		adapter.notifyDataSetChanged();
	}

	private void add(Object item, long dialogId) {
		if (item == null)
			return;
		// Null items are dropped from both lists, so the indexes still match.
		items.add(dialogId != 0 && item instanceof String ? new StringBuilder((String) item) : item);
		itemDialogs.add(dialogId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatManager chat = ChatManager.getDefault();
		Object item = items.get(position);
		long dialogId = itemDialogs.get(position);
		if (item instanceof ChatUser) {
			ChatDialog dialog = chat.openPrivateDialog2((ChatUser) item);
			// A friend's dialog id is known only once the private dialog is opened; a null dialog
			// leaves 0 and nothing opens.
			dialogId = dialog == null ? 0 : dialog.id;
		} else if (item instanceof StringBuilder) {
			// a channel: join it unless already a member
			ChatDialog channel = chat.getDialogById(dialogId);
			// A permissions value of 0 is taken to mean not subscribed, so only then is the
			// channel joined before it opens.
			if (channel != null && channel.permissions == 0)
				chat.subscribeToChannel2(channel);
		} else if (!(item instanceof ChatMessage)) {
			// Any other row type (section titles) opens nothing.
			return;
		}
		if (dialogId == 0)
			return;
		Bundle args = new Bundle();
		args.putLong("chat_id", dialogId);
		openScreen(MainScreen.CHAT, args);
	}

	@Override
	public String getScreenTitle() {
		return "chat_search";
	}
}
