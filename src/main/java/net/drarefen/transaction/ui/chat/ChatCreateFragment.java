/*
 * Screen for starting a chat. The list shows the users ChatManager holds under dialog id 0;
 * friendsGet2 is called on start, and searchFriends2 is called when the search box's editor action
 * fires. While started, the fragment listens on Publisher channel 1020 and rereads the list
 * whenever message code 1 arrives. ChatGroupConstructor reuses this layout and list, swapping the
 * row layout through listItemLayout and replacing the click behaviour.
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
import net.drarefen.transaction.types.ChatUser;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

/**
 * New chat: a tap on a friend (all friends, or those the search finds) opens a private chat with
 * them; the two buttons go on to a new group or channel.
 */
public class ChatCreateFragment extends BaseFragment implements MessageHandler {
	protected ArrayAdapter<ChatUser> users;
	protected ListView list;
	protected EditText query;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_create, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter takes its row layout from listItemLayout, so a subclass can switch to
		// checkable rows before any data is loaded.
		users = new ArrayAdapter<>(getActivity(), listItemLayout(), new ArrayList<ChatUser>());
		list = (ListView) view.findViewById(R.id.content_list);
		list.setAdapter(users);
		query = (EditText) view.findViewById(R.id.chat_search_query);
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search text is trimmed; returning true consumes the editor action.
				ChatManager.getDefault().searchFriends2(v.getText().toString().trim(), 0);
				return true;
			}
		});
		// The group parameters and the create button belong to the group screen; they are hidden
		// here, and ChatGroupConstructor shows them again.
		view.findViewById(R.id.chat_group_params).setVisibility(View.GONE);
		view.findViewById(R.id.chat_create_button).setVisibility(View.GONE);
		view.findViewById(R.id.chat_new_group).setOnClickListener(newGroup(false));
		view.findViewById(R.id.chat_new_channel).setOnClickListener(newGroup(true));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A chat screen opens only when openPrivateDialog2 returns a dialog; on null the
				// tap does nothing.
				ChatDialog dialog = ChatManager.getDefault().openPrivateDialog2(users.getItem(position));
				if (dialog != null) {
					Bundle args = new Bundle();
					args.putLong("chat_id", dialog.id);
					openScreen(MainScreen.CHAT, args);
				}
			}
		});
	}

	protected int listItemLayout() {
		return android.R.layout.simple_list_item_1;
	}

	private View.OnClickListener newGroup(final boolean channel) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putBoolean("channel", channel);
				openScreen(MainScreen.CHAT_NEW_GROUP, args);
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleRes(R.string.chat_new);
		// The subscription lasts from onStart to onStop, so no updates are handled while the
		// fragment is stopped.
		Publisher.subscribe((short) 1020, this);
		// The refresh right after the request shows whatever the engine already holds; a later
		// code 1 message rereads the list.
		ChatManager.getDefault().friendsGet2(0, 50);
		refresh();
	}

	@Override
	public void onStop() {
		Publisher.unsubscribe((short) 1020, this);
		super.onStop();
	}

	/** The users found, read from dialog 0 of the engine. */
	protected void refresh() {
		ChatManager chat = ChatManager.getDefault();
		List<ChatUser> found = new ArrayList<>();
		// Null entries are skipped, so the adapter never holds a null user.
		for (int i = 0, n = chat.getDialogUsersCount(0); i < n; i++) {
			ChatUser user = chat.getDialogUser(0, i, null);
			if (user != null)
				found.add(user);
		}
		users.clear();
		users.addAll(found);
	}

	@Override
	public void onMessage(int code, int param, Object extra) {
		// users stays null until onViewCreated, so a message that arrives earlier is ignored.
		if (code == 1 && users != null)
			refresh();
	}

	@Override
	public String getScreenTitle() {
		return "chat_create";
	}
}
