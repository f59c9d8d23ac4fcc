/*
 * Follows push messages from delivery to the screens. ChatTestBase.deliver sends the push
 * broadcast. Each test then checks one of the following: the stored count in NotificationsBase,
 * the notification posted with tag internal:Broker and id 0, the category and message fragments,
 * or the push id that a token broadcast registers. start must run first, because it sets the
 * activity that notifications(), openCategories and openBrokerMessages read.
 */
package net.drarefen.transaction.chat;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import net.drarefen.mql5.NotificationsBase;
import net.drarefen.tools.ExceptionHandler;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.notification.fragments.PushCategoriesFragment;
import net.drarefen.transaction.ui.notification.fragments.PushMessagesFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Push messages delivered by broadcast to PushEventReceiver, their screens and the push id. */
public class PushTest extends ChatTestBase {

	private MainActivity activity;

	/** Starts the app on the quotes tab: the app reopens its last screen, and push categories hold notifications back. */
	private void start() {
		activity = startApp();
		clickView(R.id.bottom_bar_quotes);
	}

	private ShadowNotificationManager notifications() {
		// The shadow of the notification manager keeps the posted notifications, which the tests
		// look up by tag and id.
		return Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void openCategories() {
		openSection(activity, MainScreen.PUSH_CATEGORY);
		assertTrue(shown(activity) instanceof PushCategoriesFragment);
	}

	private ListView openBrokerMessages() {
		openCategories();
		ListView categories = shown(activity).getView().findViewById(R.id.content_list);
		// Clicks the row whose CategoryItem id is the broker category; the list's items are read
		// as CategoryItem records.
		for (int i = 0; i < categories.getCount(); i++)
			if (((unnamed.CategoryItem) categories.getItemAtPosition(i)).id == PushMessage.CATEGORY_BROKER)
				categories.performItemClick(categories.getAdapter().getView(i, null, categories), i, categories.getItemIdAtPosition(i));
		idle();
		// On a phone, shownRight falls back to the main pane's fragment, so this helper works for
		// either layout.
		Fragment messages = shownRight(activity);
		assertTrue(messages instanceof PushMessagesFragment);
		return messages.getView().findViewById(R.id.content_list);
	}

	@Test
	public void receivedPushIsStoredAndNotifiedInItsChannel() {
		start();
		NotificationsBase base = NotificationsBase.getInstance();
		// The count is taken relative to what is already stored, so the check does not assume an
		// empty base.
		int before = base.totalCategory(PushMessage.CATEGORY_BROKER);
		deliver(activity, "Broker:Demo Broker", "Margin level of 1001 is below 100%");

		assertEquals(before + 1, base.totalCategory(PushMessage.CATEGORY_BROKER));
		// From "Broker:Demo Broker", the part before the colon gives the channel "Broker", and the
		// rest becomes the title "Demo Broker".
		Notification shown = notifications().getNotification("internal:Broker", 0);
		assertNotNull(shown);
		assertEquals("Broker", shown.getChannelId());
		assertEquals("Demo Broker", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Margin level of 1001 is below 100%", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification carries no action buttons.
		assertNull(shown.actions);
	}

	@Test
	public void categoryMessagesAreShownMarkedReadAndDeleted() {
		start();
		deliver(activity, "Broker:Demo Broker", "Swap rates change on Friday");
		ListView messages = openBrokerMessages();
		int count = messages.getCount();
		// The newest message is the last row.
		assertEquals("Swap rates change on Friday", ((PushMessage) messages.getItemAtPosition(count - 1)).payload);
		// Opening the category marks its messages read and cancels its notification.
		assertEquals(0, NotificationsBase.getInstance().unread(PushMessage.CATEGORY_BROKER));
		assertNull(notifications().getNotification("internal:Broker", 0));

		// The sequence Delete, Select all, Delete must leave no broker messages at all.
		tapMenu(activity, R.string.delete);
		tapMenu(activity, R.string.select_all);
		tapMenu(activity, R.string.delete);
		assertEquals(0, NotificationsBase.getInstance().totalCategory(PushMessage.CATEGORY_BROKER));
	}

	@Test
	public void tappingANotificationOpensItsCategory() {
		start();
		deliver(activity, "Broker:Demo Broker", "Deposit of 500 USD received");
		Notification shown = notifications().getNotification("internal:Broker", 0);
		// getSavedIntent gives the intent that the notification's pending intent wraps. Passing it
		// to the running activity through newIntent stands for a tap on the notification while the
		// app is open.
		Intent tapped = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
		controller.newIntent(tapped);
		idle();
		Fragment messages = shownRight(activity);
		assertTrue(messages instanceof PushMessagesFragment);
		assertEquals(PushMessage.CATEGORY_BROKER, messages.getArguments().getInt("MESSAGES_CATEGORY"));
	}

	@Test
	public void tokenRegistrationGivesAPushIdThatIsCopied() {
		start();
		deliver(activity, "Broker:Demo Broker", "Welcome");
		// The token broadcast must store the token under GCM.ID, together with the app's version
		// code under GCM.Build and status 0.
		activity.sendBroadcast(new Intent("net.drarefen.transaction.intent.TOKEN").setPackage(activity.getPackageName())
				.putExtra("token", "token-abc-123"));
		idle();
		assertEquals("token-abc-123", Settings.getString("GCM.ID", null));
		assertEquals(ExceptionHandler.getVersionCode(), Settings.getInt("GCM.Build", -1));
		assertEquals(0, Settings.getInt("GCM.Status", -1));
		String id = AccountsBase.getMetaQuotesId();
		// The push id derived from the registration is exactly eight uppercase hex digits.
		assertTrue(id, Pattern.matches("[0-9A-F]{8}", id));

		openCategories();
		Fragment categories = shown(activity);
		assertEquals(activity.getString(R.string.your_metaquotes_id, id), text(categories, R.id.metaquotes_id_view));
		// Tapping the id line copies the bare id, without its label, to the clipboard and shows a
		// toast.
		click(categories, R.id.metaquotes_id_view);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.id_was_copied_to_clipboard), lastToast());

		// The copy menu item opens a dialog whose message starts with the my_id text for the same
		// id.
		tapMenu(activity, R.string.copy_mqid);
		AlertDialog dialog = lastDialog();
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.my_id, id)));
	}

	/**
	 * With no token broadcast in this test, the dialog's whole message is the not-registered
	 * error.
	 */
	@Test
	public void withoutARegistrationTheIdDialogSaysNotRegistered() {
		start();
		deliver(activity, "Broker:Demo Broker", "Welcome");
		openCategories();
		tapMenu(activity, R.string.copy_mqid);
		AlertDialog dialog = lastDialog();
		assertEquals(activity.getString(R.string.error_not_registered), Shadows.shadowOf(dialog).getMessage().toString());
	}
}
