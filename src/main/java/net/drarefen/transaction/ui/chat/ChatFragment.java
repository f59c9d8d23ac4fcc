/*
 * Shows one conversation, chosen by the chat_id argument. onStart resolves the dialog from
 * ChatManager, makes it the current dialog, loads its messages, marks it read, attaches a new
 * ChatItemsAdapter and subscribes to Publisher channel 1020. onStop unsubscribes and resets the
 * current dialog to 0, so the two methods must stay paired. Each code 1 message rereads the dialog
 * by id, updates the title, marks the chat read again when it is visible, and redraws the list.
 * Scrolling to the top loader row requests older history; send, attach and long-press delete all
 * go through ChatManager with the current dialog.
 */
package net.drarefen.transaction.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.ChatMessage;
import net.drarefen.transaction.ui.chat.controls.ChatMessagesList;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

/**
 * One conversation: its messages (older ones loaded when the top is reached), the text box, send
 * and attach, delete a message by a long press; the chat is marked read while shown.
 */
public class ChatFragment extends BaseFragment implements MessageHandler {
	/**
	 * Request code that onActivityResult matches to tell a picked file apart from other results.
	 */
	private static final int REQUEST_FILE = 2;
	private static final int MENU_PROPERTIES = 1;
	private ChatDialog dialog;
	private ChatItemsAdapter adapter;
	private ChatMessagesList list;
	private EditText input;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		list = (ChatMessagesList) view.findViewById(R.id.content_list);
		input = (EditText) view.findViewById(R.id.chat_input);
		view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(input.getText().toString());
			}
		});
		view.findViewById(R.id.chat_attach).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachmentIntents.openDocumentPicker(ChatFragment.this, REQUEST_FILE);
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// The history call is made on every scroll callback while the first visible row has
			// view type 4, not just once when the top is reached.
			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// The loader row sits at the top while older messages remain.
				if (dialog != null && adapter != null && visible > 0 && first == 0 && adapter.getItemViewType(0) == 4)
					ChatManager.getDefault().loadMessageHistory2(dialog);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false for items that are not messages lets the long press fall through
				// to the list's default handling.
				return confirmDelete(adapter.getItem(position));
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		ChatManager chat = ChatManager.getDefault();
		Bundle args = getArguments();
		// A missing bundle or key gives id 0. If ChatManager has no dialog for the id, onStart
		// returns before any adapter or subscription is set up, so onMessage and send then do
		// nothing.
		long id = args == null ? 0 : args.getLong("chat_id");
		dialog = chat.getDialogById(id);
		if (dialog == null)
			return;
		setTitle(dialog.displayText());
		// Paired with setCurrentDialog2(0) in onStop.
		chat.setCurrentDialog2(dialog.id);
		chat.loadMessageList2(dialog);
		chat.markDialogAsRead(dialog);
		// A new adapter is built on each start, so coming back to the screen binds the list to the
		// dialog object just looked up.
		adapter = new ChatItemsAdapter(dialog, null, getActivity());
		list.setAdapter(adapter);
		list.setSelection(chat.getLastReaded(dialog.id));
		Publisher.subscribe((short) 1020, this);
		// Text forwarded in chat_send is put in the input once; removing the key keeps a later
		// onStart from filling it in again.
		String forwarded = args.getString("chat_send");
		if (!TextUtils.isEmpty(forwarded)) {
			args.remove("chat_send");
			input.setText(forwarded);
		}
	}

	@Override
	public void onStop() {
		Publisher.unsubscribe((short) 1020, this);
		ChatManager.getDefault().setCurrentDialog2(0);
		super.onStop();
	}

	private void send(String text) {
		// Whitespace-only text is dropped. The input is cleared only when postMessage2 reports
		// success, so a failed send keeps the typed text.
		if (dialog == null || TextUtils.isEmpty(text.trim()))
			return;
		if (ChatManager.getDefault().postMessage2(dialog, text.trim()))
			input.setText("");
	}

	private boolean confirmDelete(final Object item) {
		// Service messages and rows that are not messages cannot be deleted; the confirmation
		// shows the message payload.
		if (!(item instanceof ChatMessage) || ((ChatMessage) item).isService())
			return false;
		new AlertDialog.Builder(getActivity())
				.setMessage(((ChatMessage) item).payload)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						ChatManager.getDefault().deleteMessage2(dialog, ((ChatMessage) item).id);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with a content URI posts a file; a cancelled pick or a missing
		// dialog is ignored.
		if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && dialog != null)
			ChatManager.getDefault().postFileFromUri(dialog, data.getData(), getActivity());
	}

	@Override
	public void onMessage(int code, int param, Object extra) {
		if (code != 1 || adapter == null)
			return;
		ChatManager chat = ChatManager.getDefault();
		// The dialog is reread by id so the held object is replaced. If it is no longer found, the
		// old object stays and the list is not redrawn.
		ChatDialog updated = dialog == null ? null : chat.getDialogById(dialog.id);
		if (updated == null)
			return;
		dialog = updated;
		setTitle(dialog.displayText());
		// The isVisible check keeps a chat that is not on screen from being marked read; the
		// unreadCount check avoids repeat calls when nothing new has arrived.
		if (dialog.unreadCount > 0 && isVisible())
			chat.markDialogAsRead(dialog);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(0, MENU_PROPERTIES, 1, R.string.chat_properties);
		item.setIcon(loadIconDrawable(R.drawable.ic_settings));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_PROPERTIES && dialog != null) {
			Bundle args = new Bundle();
			args.putLong("chat_id", dialog.id);
			return openScreen(MainScreen.CHAT_PROPERTIES, args);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getScreenTitle() {
		return "chat";
	}
}
