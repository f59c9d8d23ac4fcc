/*
 * Main screen of the trading client: it chooses a phone or tablet layout and connects the drawer
 * menu, phone bottom bar or tablet tab bar to a FragmentRouter by passing MainScreen sections to
 * handleTransaction. Trade callbacks from the quote and trade screens build a TradeAction in a
 * Bundle and open the order screens. Launch, notification, share and link intents arrive through
 * onCreate and onNewIntent and go first to handlePushIntent, then to the DeepLinkHandler.
 * Publisher subscriptions are added in onResume and removed in onPause, and they keep the menu and
 * the chat badge current. fragmentRouter, menuAdapter and toolbar are shared by almost every
 * method, and most of them tolerate a null router or adapter.
 */
package net.drarefen.transaction.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.RemoteInput;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.common.ui.Toolbar;
import net.drarefen.common.ui.drawer.DrawerLayout;
import net.drarefen.mql5.ApiService;
import net.drarefen.mql5.ChatManager;
import net.drarefen.mql5.NotificationsBase;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.terminal.TerminalNative;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.FragmentRouter;
import net.drarefen.transaction.tools.LinkHelper;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.tools.RateDialog;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.about.AboutFragment;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.chat.ChatLoginDialog;
import net.drarefen.transaction.ui.chat.ShareDialogFragment;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.transaction.ui.common.TabBar;
import net.drarefen.transaction.ui.history.HistoryFragment;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.transaction.ui.settings.SettingsFragment;
import net.drarefen.transaction.ui.trade.TradeFragment;
import net.drarefen.transaction.ui.trade.dialogs.DeleteOrderDialog;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.BottomPanelDragHandler;
import unnamed.DeviceUtils;
import unnamed.DrawerAdapter;
import unnamed.MenuCallback;

/**
 * Implements the selected-symbol and trade-action callbacks, so those fragments open order, chart
 * and dialog screens through this activity. It also implements the frame listener, which keeps
 * menu selection in step with navigation, and the click listener for the toolbar back, settings
 * and about views.
 */
public class MainActivity extends MetaTraderBaseActivity implements SelectedFragment.SymbolActions,
	TradeFragment.TradeActionListener, FragmentRouter.FrameListener, View.OnClickListener
{
	/**
	 * Created once in onCreate with the current router and registered globally through
	 * setDeepLinkHandler. It then serves link URIs from intents, terminal launch parameters and
	 * the app-link fetch in onStart.
	 */
	private DeepLinkHandler mainEventHandler;
	DrawerLayout drawerLayout;
	ListView drawerList;
	DrawerAdapter menuAdapter;
	private Toolbar toolbar;
	/**
	 * On tablets this holds the orientation read in onCreate. onWindowFocusChanged sets it to 2
	 * after resizing the top area, so that resize runs at most once per activity instance, and it
	 * is skipped entirely if the starting value was already 2.
	 */
	private int lastOrientation2;
	/**
	 * Phone layout only; unreadListener fills it with the unread count or hides it.
	 */
	TextView chatBadge;
    /**
     * Tablet only; it receives touches and clicks on the bottom panel handle and restores the
     * panel state after layout.
     */
    BottomPanelDragHandler rootFrameHelper;
    /**
     * A one-shot layout listener that removes itself on first use; onConfigurationChanged
     * registers it again so the panel state is restored after each relayout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Found only in the phone layout, so on tablets getContentView returns null.
	 */
	private View specialButtonContainer = null;
	/**
	 * Its views are bound only on phones in onCreate; until then every view field is null and its
	 * methods return early or do nothing.
	 */
	private final BottomBarController bottomBar = new BottomBarController();

	MenuCallback menuCallback = new MenuCallback()
	{
		/** Navigates to the accounts list screen and closes the drawer if it exists. */
		@Override
		public void openAccounts()
		{
			// Navigation runs before the drawer closes. The selection is then cleared so no drawer
			// row stays highlighted while the accounts list, which is opened from the callback
			// rather than a row, is shown.
			handleTransaction(MainScreen.ACCOUNTS_LIST, null);
			if (drawerLayout != null)
				drawerLayout.closeDrawers();
			if (menuAdapter != null)
			{
				menuAdapter.clearSelection();
				menuAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onSearchRequested()
	{
		// On phones the default search runs only when the router's handleBack returns true; on
		// tablets, and when handleBack returns false, the search key is consumed with no search
		// UI.
		if (!DeviceUtils.isTablet() && fragmentRouter.handleBack())
			return super.onSearchRequested();
		return false;
	}

	/**
	 * Shared by the phone drawer list and the tablet menu list. On tablets a tap on the section
	 * already shown toggles the left panel instead of navigating again.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		private View leftPanel;
		private View leftHeader;
		private View titleHolder;
		/**
		 * Remembers whether the tablet left panel should stay shown. syncDrawerSelection reads it,
		 * so a panel the user hid stays hidden while back-stack screens open.
		 */
		private boolean autoShow = true;

		/** Creates a listener and resolves optional drawer header views. */
		public DrawerItemClickListener()
		{
			// If toolbar is null the lookup throws and both header views stay null, which turns
			// setLeftPanelVisible into a no-op.
			try
			{
				leftHeader = toolbar.findViewById(R.id.left_header);
				titleHolder = toolbar.findViewById(R.id.title_holder);
			}
			catch (NullPointerException ex) {}
			// leftPanel is looked up only on tablets, so on phones it stays null and the panel
			// methods change nothing.
			if (DeviceUtils.isTablet())
				leftPanel = findViewById(R.id.left_panel);
		}

		/** Handles menu item clicks in tablet layout while keeping the current section state. */
		private void handleWideItemClick(AdapterView<?> adapterView, View view, int pos, long id)
		{
			if (menuAdapter == null) return;
			DrawerAdapter.MenuItem2 mit = (DrawerAdapter.MenuItem2) menuAdapter.getItem(pos);
			boolean active;
			try
			{
				// A null fragment or a failed cast counts as not active, so the tap navigates to
				// the section instead of toggling the panel.
				active = mit.section.getFragment(false).isAdded();
			}
			catch (NullPointerException|ClassCastException ex)
			{
				active = false;
			}
			// These three entries open outside content and never change the menu selection or the
			// fragments.
			if (mit.section == MainScreen.TRADAYS_APP)
				openTradaysApp();
			else if (mit.section == MainScreen.TRADERS_COMMUNITY)
				openTradersCommunity();
			else if (mit.section == MainScreen.TRADING_APPS)
				openTradingApps();
			else
			{
				// Toggle case: if the panel is visible, autoShow becomes false and the panel hides
				// with its selection cleared; if it is hidden, autoShow becomes true and the panel
				// reappears with this row selected.
				if (active)
				{
					autoShow = leftPanel != null && (leftPanel.getVisibility() != View.VISIBLE);
					setLeftPanelVisible(autoShow, pos);
					Publisher.publish(1003);
				}
				else
				{
					// A new section becomes the root: the back stack is cleared before the
					// transaction, so back does not return to the previous section.
					autoShow = true;
					menuAdapter.setSelectedIndex(pos);
					menuAdapter.notifyDataSetChanged();
					if (fragmentRouter != null)
						fragmentRouter.clearStack();
					handleTransaction(menuAdapter.getSelectedSection(), null);
				}
			}
		}

		/** Updates drawer panel visibility so it matches whether the current screen supports the left menu. */
		private void syncDrawerSelection(MainScreen section)
		{
			if (DeviceUtils.isTablet() && menuAdapter != null)
				setLeftPanelVisible(autoShow || !section.isAddToBackStack(), menuAdapter.indexOfSection(section));
		}

		private void openTradaysApp()
		{
			Intent intent;
			PackageManager manager = getPackageManager();
			// If the named package has a launch intent, that app starts; otherwise a download link
			// opens in a viewer. A tracking call comes before each start.
			if ((intent = manager.getLaunchIntentForPackage("net.drarefen.economiccalendar")) != null)
			{
				ApiService.trackOpenTradays();
				startActivity(intent);
			}
			else
			{
				Uri marketUri = Uri.parse("https://download.mql5.com/cdn/mobile/tradays/android?utm_source=mt5android&utm_campaign=install.tradays");
				try
				{
					ApiService.trackInstallTradays();
					startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
				}
				catch (ActivityNotFoundException ex)
				{
					// No activity can view the link, so the failure is only written to the journal
					// and the user sees nothing.
					Journal.add("Android", "Unable to open market application");
				}
			}
		}

		private void setLeftPanelVisible(boolean visible, int position)
		{
			// All three header views are needed; if any is missing, nothing changes and nothing is
			// published.
			if (leftPanel != null && leftHeader != null && titleHolder != null)
			{
				if (!visible)
				{
					toolbar.setLeftPartVisible(false);
					leftPanel.setVisibility(View.GONE);
					leftHeader.setVisibility(View.GONE);
					titleHolder.setVisibility(View.GONE);
					// Hiding also clears the menu selection, and showing selects the given row, so
					// the highlight follows panel visibility.
					menuAdapter.setSelectedSection(null);
					menuAdapter.notifyDataSetChanged();
				}
				else
				{
					toolbar.setLeftPartVisible(true);
					leftPanel.setVisibility(View.VISIBLE);
					leftHeader.setVisibility(View.VISIBLE);
					titleHolder.setVisibility(View.VISIBLE);
					menuAdapter.setSelectedIndex(position);
					menuAdapter.notifyDataSetChanged();
				}
				Publisher.publish(1003);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
		{
			// Tablet taps take the separate toggle path and never close a drawer or log the drawer
			// navigation event.
			if (DeviceUtils.isTablet())
			{
				handleWideItemClick(adapterView, view, pos, id);
				return;
			}
			if (menuAdapter == null) return;
			DrawerAdapter.MenuItem2 mit = (DrawerAdapter.MenuItem2) menuAdapter.getItem(pos);
			if (mit.section == MainScreen.TRADAYS_APP)
				openTradaysApp();
			else if (mit.section == MainScreen.TRADERS_COMMUNITY)
				openTradersCommunity();
			else if (mit.section == MainScreen.TRADING_APPS)
				openTradingApps();
			else
			{
				// The row is selected before navigating because handleTransaction is given the
				// adapter's selected section, not the tapped item.
				menuAdapter.setSelectedIndex(pos);
				menuAdapter.notifyDataSetChanged();
				if (drawerLayout != null)
					drawerLayout.closeDrawers();
				if (!DeviceUtils.isTablet())
					ApiService.logEvent("navigate", "Drawer");
				handleTransaction(menuAdapter.getSelectedSection(), null);
			}
		}
	}

	/** Reapplies orientation-specific UI for the current configuration. */
	private void applyConfiguration(Configuration cfg)
	{
		// onStart passes null when resources are unavailable, and that case does nothing.
		if (cfg == null) return;
		bottomBar.applyBottomBarOrientation(cfg);
	}

	/** Opens the traders community, prompting for login when the user is signed out. */
	private void openTradersCommunity()
	{
		ApiService.trackCommunityClick();
		// A user id of 0 means no chat user, so the login dialog opens instead of the link.
		if (ChatManager.getDefault().getCurrentUserId() != 0L)
			LinkHelper.openUrl(this, "https://mql5.com");
		else
			ChatLoginDialog.open(this, true);
	}

	/** Opens the external market page for trading applications. */
	private void openTradingApps()
	{
		ApiService.trackMarketClick();
		LinkHelper.openUrl(this, "https://www.mql5.com/ru/market/mt5?utm_source=mt5android&utm_medium=app&utm_term=menu&utm_content=market&utm_campaign=metatrader.market");
	}

	/** Routes notification intents to the matching chat, login, or message-category screen. */
	private boolean handlePushIntent(Intent intent)
	{
		// Returning false tells onNewIntent to forward the intent to the router instead. A missing
		// native library causes this even for valid notification intents.
		if (intent == null || !TerminalNative.isLibraryLoaded())
			return false;
		boolean shareIntent = Intent.ACTION_SEND.equals(intent.getAction());
		boolean chatReplyIntent = "net.drarefen.transaction.intent.CHAT_REPLY".equals(intent.getAction());
		ChatManager chatManager = ChatManager.getDefault();
		// Only a login state of 1 opens chat content; any other state starts the login flow.
		boolean isLogin = chatManager.getLoginState() == 1;
		// Share intents are forced into category 0, the chat branch. Other intents need the
		// category extra, and a missing extra reads as -1 and returns false. Example: extra 3
		// opens PUSH_MESSAGES with MESSAGES_CATEGORY 3.
		int category = shareIntent ? 0 : intent.getIntExtra("MainActivityPushCategory", -1);
		if (category == -1) return false;
		Journal.debug("open push category: " + category);
		if (category == 0)
		{
			if (isLogin)
			{
				// A sender id of 0, or the user's own id, opens the dialog list. Any other id
				// opens that conversation, and on tablets the dialog list is opened first so it
				// sits beneath the chat.
				long byId = intent.getLongExtra("MainActivityPushBy", 0L);
				if (chatReplyIntent)
					handleChatReply(intent);
				else if (shareIntent)
					handleShareIntent(intent);
				else if (byId == 0L || byId == chatManager.getCurrentUserId())
					handleTransaction(MainScreen.CHAT_DIALOGS, null);
				else
				{
					if (DeviceUtils.isTablet())
						handleTransaction(MainScreen.CHAT_DIALOGS, null);
					openChat(this, byId, null);
				}
			}
			else
			{
				// The login screen gets registration false. Tablets show it as a dialog; phones
				// push it as a screen.
				Bundle bundle = new Bundle();
				bundle.putBoolean("registration", false);
				if (DeviceUtils.isTablet())
				{
					ChatLoginDialog dialog = new ChatLoginDialog();
					dialog.setArguments(bundle);
					dialog.show(getFragmentManager(), null);
				}
				else
					handleTransaction(MainScreen.CHAT_LOGIN, bundle);
			}
		}
		else
		{
			// On tablets the dialog list is opened first, so the message category screen sits on
			// top of it.
			if (DeviceUtils.isTablet())
				handleTransaction(MainScreen.CHAT_DIALOGS, null);
			Bundle bundle = new Bundle();
			bundle.putInt("MESSAGES_CATEGORY", category);
			handleTransaction(MainScreen.PUSH_MESSAGES, bundle);
		}
		return true;
	}

	/** Opens the target conversation with the inline reply text from a notification. */
	private void handleChatReply(Intent intent)
	{
		// RemoteInput results need API level 20, so older devices drop the inline reply.
		if (Build.VERSION.SDK_INT < 20) return;
		if (intent == null) return;
		Bundle input = RemoteInput.getResultsFromIntent(intent);
		if (input == null) return;
		CharSequence reply = input.getCharSequence("CHAT_REPLY");
		// An empty or missing reply opens nothing, not even the conversation.
		if (reply == null || reply.length() == 0) return;
		long to = intent.getLongExtra("MainActivityPushBy", 0L);
		if (DeviceUtils.isTablet())
			handleTransaction(MainScreen.CHAT_DIALOGS, null);
		openChat(this, to, reply.toString());
	}

	/** Shows the share dialog for text or file content received from another app. */
	private void handleShareIntent(Intent intent)
	{
		// The dialog list opens before the null check, so a null intent still navigates to chat.
		handleTransaction(MainScreen.CHAT_DIALOGS, null);
		if (intent == null) return;
		String subj = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		String mimetype = intent.getType();
		String textLink = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Example: text/plain with non-empty EXTRA_TEXT is shared as text. An image type, or plain
		// text with empty text, falls through to the EXTRA_STREAM file path.
		if ("text/plain".equals(mimetype) && !TextUtils.isEmpty(textLink))
			ShareDialogFragment.shareText(textLink, subj, getFragmentManager());
		else
		{
			Uri extraStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			ShareDialogFragment.shareFile(extraStream, mimetype, subj, getFragmentManager());
		}
	}

	/** Passes a resolved account launch request to the main screen deep-link handler. */
	@Override
    protected void applyLaunchParams(Terminal.LaunchParams params)
    {
        // Requests that arrive after finish or destruction are dropped; isDestroyed exists only
        // from API 17, so older devices check only isFinishing.
        if (isFinishing()) return;
        if (Build.VERSION.SDK_INT >= 17 && isDestroyed()) return;
		mainEventHandler.dispatchTerminalRequest(params);
    }

	/** Forwards status changes to the menu. */
	@Override
	protected void onStatusChanged(int statusCode)
	{
		super.onStatusChanged(statusCode);
		// Tablets show the status through the menu adapter's account mode, and phones through the
		// menu callback.
		if (DeviceUtils.isTablet())
			menuAdapter.setAccountMode(statusCode);
		else
			menuCallback.updateStatus(statusCode);
	}

	/** Opens the order screen for a new order on the selected symbol. */
	@Override
	public void openNewOrder(String symbol)
	{
		Terminal t = Terminal.current();
		// Nothing opens unless the connection status equals 4 and trading is allowed.
		if (t.networkConnectionStatus() != 4 || !t.tradeAllowed()) return;
		Bundle bundle = new Bundle();
		bundle.putString("symbol", symbol);
		// Without hedging, an existing position on the symbol, looked up with ticket -1, prefills
		// the ticket with action 0. Its position links are cleared so the order does not refer to
		// that position, and the volume comes from the Trade.Volume setting, defaulting to
		// 100000000.
		if (!t.tradeAllowedHedge())
		{
			TradePosition position = t.tradePositionGet(symbol, -1L);
			SymbolInfo symbolInfo = t.symbolsInfo(symbol);
			if (symbolInfo != null && position != null)
			{
				TradeAction transaction = TradeAction.fromPosition(position, symbolInfo);
				transaction.position = 0L;
				transaction.position_by = 0L;
				transaction.volume = Settings.getLong("Trade.Volume", 100000000L);
				bundle.putString("symbol", symbol);
				bundle.putInt("action", 0);
				bundle.putParcelable("trade_transaction", transaction);
			}
		}
		handleTransaction(MainScreen.ORDERS, bundle);
	}

	/** Opens the trade panel in position-modification mode for the active stops of a position. */
	@Override
	public void modifyStops(String symbol, long ticket)
	{
		Terminal t = Terminal.current();
		if (t == null) return;
		TradePosition position = t.tradePositionGet(symbol, ticket);
		if (position == null) return;
		SymbolInfo symbolInfo = t.symbolsInfo(symbol);
		if (symbolInfo == null) return;
		// Checks run in order: terminal, position, symbol info, then connection and trading
		// permission; any failure opens nothing.
		if (t.networkConnectionStatus() != 4 || !t.tradeAllowed()) return;
		TradeAction transaction = TradeAction.fromPosition(position, symbolInfo);
		// The transaction carries action 6 while the screen receives action 4; modifyOrder pairs
		// action 7 with the same screen action 4.
		transaction.action = 6;
		Bundle bundle = new Bundle();
		bundle.putString("symbol", symbol);
		bundle.putInt("action", 4);
		bundle.putParcelable("trade_transaction", transaction);
		handleTransaction(MainScreen.ORDERS, bundle);
	}

	/** Selects the requested chart symbol and opens the chart screen. */
	@Override
	public void openChart(long id)
	{
		TerminalHistory t = Terminal.current();
		if (t == null) return;
		// Rebinds the currently selected chart to the requested symbol id, narrowed to int, before
		// the chart screen opens.
		int current_id = t.historySelectedChart();
		t.historyChartSymbol(current_id, (int) id);
		Publisher.publish(1003);
		handleTransaction(MainScreen.CHART, null);
	}

	/** Keeps drawer and bottom-bar selection in sync whenever another frame becomes active. */
	@Override
	public void onFrameSelected(int id)
	{
		// The top router entry decides the selection. Only MainScreen entries select anything, and
		// only frames with the content id sync the drawer, while the bottom bar follows any frame.
		Object lastScreen = (fragmentRouter != null) ? fragmentRouter.peekEntry() : null;
		if (menuAdapter != null)
		{
			if (lastScreen != null)
			{
				if (lastScreen instanceof MainScreen)
				{
					if (id == R.id.content)
					{
						MainScreen section = (MainScreen) lastScreen;
						menuAdapter.setSelectedSection(section);
						if (drawerItemListener != null)
							drawerItemListener.syncDrawerSelection(section);
					}
					bottomBar.updateBottomBarSelection((MainScreen) lastScreen);
				}
				else
				{
					menuAdapter.setSelectedSection(null);
					bottomBar.updateBottomBarSelection(null);
				}
				menuAdapter.notifyDataSetChanged();
				if (toolbar != null)
				{
					// Back is enabled only for a MainScreen shown in the content container that is
					// added to the back stack, such as a pushed detail screen; top-level sections
					// disable it.
					if (lastScreen instanceof MainScreen && ((MainScreen) lastScreen).containerId == R.id.content && ((MainScreen) lastScreen).isAddToBackStack())
						setBackEnabled(true);
					else
						setBackEnabled(false);
				}
			}
			else
				menuAdapter.setSelectedSection(null);
		}
		// The soft keyboard is hidden on every frame change, so it does not stay open over the
		// next screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null && imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** Opens the delete-order confirmation dialog for the selected pending order. */
	@Override
	public void deleteOrder(long ticket)
	{
		// Deletion needs only action 8 with the order's type, ticket and symbol. The dialog reads
		// the key "transaction", not the "trade_transaction" key the order screens use.
		TradeAction transaction = new TradeAction();
		TerminalTrade t = Terminal.current();
		if (t == null) return;
		TradeOrder order = t.tradeOrderGet(ticket);
		if (order == null) return;
		transaction.action = 8;
		transaction.type = order.type;
		transaction.order = order.order;
		transaction.symbol = order.symbol;
		Bundle bundle = new Bundle();
		bundle.putParcelable("transaction", transaction);
		DialogFragment dialog = new DeleteOrderDialog();
		dialog.setArguments(bundle);
		try
		{
			// If the window token is no longer valid, the dialog is not shown and the exception is
			// discarded.
			dialog.show(getFragmentManager(), "");
		}
		catch (WindowManager.BadTokenException ex) {}
	}

	/** Opens the trade panel to modify an existing pending order. */
	@Override
	public void modifyOrder(long ticket)
	{
		TerminalTrade t = Terminal.current();
		if (t == null) return;
		TradeOrder order = t.tradeOrderGet(ticket);
		if (order == null) return;
		// The order's ticket is copied explicitly after fromOrder, and action 7 marks it as a
		// modification.
		TradeAction transaction = TradeAction.fromOrder(order);
		transaction.action = 7;
		transaction.order = order.order;
		Bundle bundle = new Bundle();
		bundle.putString("symbol", order.symbol);
		bundle.putInt("action", 4);
		bundle.putParcelable("trade_transaction", transaction);
		handleTransaction(MainScreen.ORDERS, bundle);
	}

	/** Prepares and opens the trade panel close-position flow for the selected position. */
	@Override
	public void closePosition(String symbol, long id_position)
	{
		Terminal t = Terminal.current();
		if (t == null) return;
		TradePosition position = t.tradePositionGet(symbol, id_position);
		if (position == null) return;
		SymbolInfo symbolInfo = t.symbolsInfo(symbol);
		if (symbolInfo == null) return;
		if (t.networkConnectionStatus() != 4 || !t.tradeAllowed()) return;
		// The position is passed unchanged with screen action 1; the order screen builds the close
		// from it.
		TradeAction transaction = TradeAction.fromPosition(position, symbolInfo);
		Bundle bundle = new Bundle();
		bundle.putString("symbol", symbol);
		bundle.putInt("action", 1);
		bundle.putParcelable("trade_transaction", transaction);
		handleTransaction(MainScreen.ORDERS, bundle);
	}

	/** Opens the close-by screen for the selected position. */
	@Override
	public void closePositionBy(String symbol, long id_position)
	{
		Terminal t = Terminal.current();
		if (t == null) return;
		TradePosition position = t.tradePositionGet(symbol, id_position);
		if (position == null) return;
		SymbolInfo symbolInfo = t.symbolsInfo(symbol);
		if (symbolInfo == null) return;
		if (t.networkConnectionStatus() != 4 || !t.tradeAllowed()) return;
		Bundle bundle = new Bundle();
		bundle.putString("symbol", symbol);
		bundle.putInt("action", 5);
		// Close-by uses the separate ORDER_CLOSE_BY screen with action 5, while
		// newOrderFromPosition sends the same action to ORDERS.
		bundle.putParcelable("trade_transaction", TradeAction.fromPosition(position, symbolInfo));
		handleTransaction(MainScreen.ORDER_CLOSE_BY, bundle);
	}

	/** Opens a new order ticket prefilled from an existing position. */
	@Override
	public void newOrderFromPosition(String symbol, long id_position)
	{
		Terminal t = Terminal.current();
		if (t == null) return;
		TradePosition position = t.tradePositionGet(symbol, id_position);
		if (position == null) return;
		SymbolInfo symbolInfo = t.symbolsInfo(symbol);
		if (symbolInfo == null) return;
		if (t.networkConnectionStatus() != 4 || !t.tradeAllowed()) return;
		TradeAction transaction = TradeAction.fromPosition(position, symbolInfo);
		// In hedging mode the copied stop loss and take profit are cleared; in other modes they
		// are kept. In both cases the position links are cleared, so a new order is placed.
		if (t.tradeAllowedHedge())
		{
			transaction.sl = 0;
			transaction.tp = 0;
		}
		transaction.position = 0L;
		transaction.position_by = 0L;
		Bundle bundle = new Bundle();
		bundle.putString("symbol", symbol);
		bundle.putInt("action", 5);
		bundle.putParcelable("trade_transaction", transaction);
		handleTransaction(MainScreen.ORDERS, bundle);
	}

	@Override
	public Toolbar getToolbar()
	{
		return toolbar;
	}

	/** Returns the action padding view; it stays null on large screens. */
	@Override
	public View getContentView()
	{
		return specialButtonContainer;
	}

	public boolean consumeBackPress(Object controller)
	{
		// Returns false when there is no router, letting the caller fall back to default handling.
		return (fragmentRouter != null) && fragmentRouter.popFragment(controller);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		// Each attached screen is logged by title, except chart fragments on tablets; dialog
		// fragments are logged by screen name.
		if (fragment instanceof BaseFragment && (!DeviceUtils.isTablet() || !(fragment instanceof ChartsFragment)))
			ApiService.logMessage(((BaseFragment) fragment).getScreenTitle());
		if (fragment instanceof BaseDialogFragment)
			ApiService.logMessage(((BaseDialogFragment) fragment).getScreenName());
	}

	@Override
	public void onBackPressed()
	{
		// The router gets first chance, then an active action mode. On phones, where the drawer
		// exists, back then toggles the drawer, so super.onBackPressed runs only when there is no
		// drawer layout.
		if (fragmentRouter.popFragment(null)) return;
		if (actionMode != null)
			actionMode.finish();
		else if (drawerLayout != null)
		{
			drawerLayout.setFocusable(false);
			View drawer = findViewById(R.id.drawer);
			if (drawerLayout.isDrawerOpen(findViewById(R.id.drawer)))
				drawerLayout.closeDrawer(drawer);
			else
				drawerLayout.openDrawer(drawer);
		}
		else
			super.onBackPressed();
	}

    /** Handles the drawer toggle, settings and about buttons. */
    @Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.actionbar_back:
				// The toolbar back view toggles the drawer only on phones; setBackEnabled makes
				// this activity that listener only on phones.
				if (drawerLayout != null && !DeviceUtils.isTablet())
				{
					if (!drawerLayout.isDrawerOpen(findViewById(R.id.drawer)))
					{
						drawerLayout.setFocusable(false);
						drawerLayout.openDrawer(findViewById(R.id.drawer));
					}
					else
						drawerLayout.closeDrawer(findViewById(R.id.drawer));
				}
				break;
			case R.id.settings:
				(new SettingsFragment()).show(getFragmentManager(), null);
				break;
			case R.id.about:
				(new AboutFragment()).show(getFragmentManager(), null);
				break;
		}
	}

	/** Reapplies responsive UI updates whenever the configuration changes. */
    @Override
	public void onConfigurationChanged(Configuration cfg)
	{
		super.onConfigurationChanged(cfg);
		applyConfiguration(cfg);
        View view = findViewById(R.id.root_frame);
        ViewTreeObserver vto = view == null ? null : view.getViewTreeObserver();
        // The one-shot listener is added again, so the bottom panel state is restored after the
        // layout that follows the change.
        if (vto != null) vto.addOnGlobalLayoutListener(layoutListener);
	}

	/** Creates the main UI shell, sets up navigation, and handles the launch intent. */
	@Override
	public void onCreate(Bundle bundle)
	{
		// Window features must be requested before super.onCreate and setContentView, otherwise
		// the request fails.
		if (!DeviceUtils.hasTitleBar())
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		}
		super.onCreate(bundle);
		if (DeviceUtils.isTablet())
		{
			setContentView(R.layout.activity_main_width);
			toolbar = (Toolbar) findViewById(R.id.tool_bar);
			// Recorded for onWindowFocusChanged, which resizes the top area when this value is not
			// 2.
			lastOrientation2 = getResources().getConfiguration().orientation;
			TabBar tabBar = (TabBar) findViewById(R.id.bottom_tabbar);
			tabBar.setOnItemSelected(new TabBarClickListener());
		}
		else
		{
			setContentView(R.layout.activity_main);
			toolbar = (Toolbar) findViewById(R.id.tool_bar);
			specialButtonContainer = findViewById(R.id.action_padding);
			View dt = toolbar == null ? null : toolbar.findViewById(R.id.actionbar_divider);
			if (dt != null) dt.setVisibility(View.GONE);
			View icon = toolbar == null ? null : toolbar.findViewById(R.id.actionbar_back_icon);
			// -2 and -1 are the wrap-content and match-parent sizes, so the back icon wraps its
			// width and fills the toolbar height.
			if (icon != null) icon.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
			icon = toolbar == null ? null : toolbar.findViewById(R.id.actionbar_app_icon);
			if (icon != null)
				icon.setLayoutParams(new LinearLayout.LayoutParams((int) DeviceUtils.dpToPx(32.0f), -1));
			chatBadge = (TextView) findViewById(R.id.chat_numeric_indicator);
		}
		// The adapter and router are created only when missing, so later code that checks for null
		// must tolerate a failed router construction.
		if (menuAdapter == null) menuAdapter = new DrawerAdapter(this, menuCallback);
		if (fragmentRouter == null)
		{
			// If the constructor throws IllegalArgumentException, fragmentRouter stays null, and
			// that null is what the DeepLinkHandler below receives.
			try
			{
				fragmentRouter = new FragmentRouter(this);
			}
			catch (IllegalArgumentException ex) {}
		}
		if (mainEventHandler == null)
			mainEventHandler = new DeepLinkHandler(fragmentRouter, this);
		// Registered on every onCreate, so the most recently created instance owns global
		// deep-link handling.
		MetaTrader5.setDeepLinkHandler(mainEventHandler);
		if (DeviceUtils.isTablet())
		{
			drawerList = (ListView) findViewById(R.id.menu_list);
			if (drawerList != null)
			{
				drawerList.setAdapter(menuAdapter);
				drawerItemListener = new DrawerItemClickListener();
				drawerList.setOnItemClickListener(drawerItemListener);
			}
			// The footer's settings and about rows are wired to onClick, the same as the copies
			// found directly in the layout below.
			View menuFooter = getLayoutInflater().inflate(R.layout.menu_footer_items, null);
			if (menuFooter != null)
			{
				View settings = menuFooter.findViewById(R.id.settings);
				if (settings != null)
					settings.setOnClickListener(this);
				View about = menuFooter.findViewById(R.id.about);
				if (about != null)
					about.setOnClickListener(this);
				drawerList.addFooterView(menuFooter);
			}
			findViewById(R.id.settings).setOnClickListener(this);
			findViewById(R.id.about).setOnClickListener(this);
			final View rootFrame = findViewById(R.id.root_frame);
            rootFrameHelper = new BottomPanelDragHandler(rootFrame);
            // Restores the bottom panel state once, after the first layout pass
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    ViewTreeObserver vto = rootFrame.getViewTreeObserver();
                    try
                    {
                        // API 16 renamed the removal method. An IllegalStateException from a dead
                        // observer is ignored, since the listener is already gone.
                        if (Build.VERSION.SDK_INT >= 16)
                            vto.removeOnGlobalLayoutListener(layoutListener);
                        else
                            vto.removeGlobalOnLayoutListener(layoutListener);
                    }
                    catch (IllegalStateException ex) { }
                    // Posting moves restoreState past the current layout pass, so it sees final
                    // view sizes.
                    rootFrame.post(new Runnable()
                    {
                        @Override
                        public void run() { rootFrameHelper.restoreState(); }
                    });
                }
            };
            ViewTreeObserver vto = rootFrame.getViewTreeObserver();
            if (vto != null) vto.addOnGlobalLayoutListener(layoutListener);
            View hideButton = findViewById(R.id.bottom_hide);
            if (hideButton != null)
			{
                // The hide button passes both clicks and drags to the helper; the header passes
                // only touches.
                hideButton.setOnClickListener(rootFrameHelper);
                hideButton.setOnTouchListener(rootFrameHelper);
            }
            View floatingButton = findViewById(R.id.bottom_header);
            if (floatingButton != null)
			{
                floatingButton.setOnTouchListener(rootFrameHelper);
            }
        }
		else
		{
			// Phones use the slide-out drawer and the bottom bar instead of the tablet panels.
			setupDrawer();
			bottomBar.bindBottomBarViews();
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// The push routing runs before the URI; handleUri gets the intent data even when it is
			// null.
			handlePushIntent(intent);
			mainEventHandler.handleUri(intent.getData());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent == null)
			return;
		// Only intents that handlePushIntent rejects are forwarded to the router, and the URI is
		// handled in every case.
		if (!handlePushIntent(intent))
			fragmentRouter.forwardIntent(intent);
		mainEventHandler.handleUri(intent.getData());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if(menuItem.getItemId() == android.R.id.home)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getCurrentFocus();
			if (view != null && imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The home button hides the keyboard and pops the router; if nothing was popped,
			// default handling runs.
			if (consumeBackPress(null)) return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each subscription made in onResume is undone here, and unreadListener is registered for
		// two message ids, so both are removed.
		Publisher.unsubscribe((short) 11, unreadListener);
        Publisher.unsubscribe((short) 1008, unreadListener);
		Publisher.unsubscribe((short) 2, menuRefreshListener);
		Publisher.unsubscribe((short) 1, positionsListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Publisher.subscribe((short) 11, unreadListener);
		Publisher.subscribe((short) 1008, unreadListener);
		Publisher.subscribe((short) 2, menuRefreshListener);
		Publisher.subscribe((short) 1, positionsListener);
		// The menu and callback are refreshed on resume because events published while paused were
		// not received.
		if (menuAdapter != null)
			menuAdapter.notifyDataSetChanged();
		if (menuCallback != null)
			menuCallback.refresh();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		// Only the router is saved, under the key MainActivityRouter; without a router nothing is
		// written.
		if (fragmentRouter != null)
			bundle.putParcelable("MainActivityRouter", fragmentRouter);
	}

	@Override
	protected void onStart()
	{
		// If the terminal does not start, the rest of startup is skipped, including fragment
		// restoration and the app-link fetch.
		if (!super.startTerminal()) return;
		try
		{
			// The rate prompt is initialised with the installed version code and last update time;
			// if that lookup fails, both values are -1.
			RateDialog.init(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode,
				getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
		}
		catch (PackageManager.NameNotFoundException|NullPointerException ex)
		{
			RateDialog.init(-1, -1);
		}
		if (fragmentRouter != null)
		{
			// Phones show the router's current screen. Tablets fill three containers: the chart on
			// the right and trade at the bottom when they are empty or not a BaseFragment, and the
			// current screen in content when it is empty.
			if (!DeviceUtils.isTablet())
				fragmentRouter.showCurrent();
			else
			{
				Fragment frag = getFragmentManager().findFragmentById(R.id.content_right);
				if (frag == null || !(frag instanceof BaseFragment)) handleTransaction(MainScreen.CHART, null);

				if (getFragmentManager().findFragmentById(R.id.content) == null)
					fragmentRouter.showCurrent();

				frag = getFragmentManager().findFragmentById(R.id.content_bottom);
				if (frag == null || !(frag instanceof BaseFragment)) handleTransaction(MainScreen.TRADE, null);
			}
		}
		Resources resources = getResources();
		applyConfiguration(resources != null ? resources.getConfiguration() : null);
		// Runs on every start after the terminal has started.
		mainEventHandler.fetchAppLinks(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The rate prompt session is saved on each stop.
		RateDialog.saveSession();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (DeviceUtils.isTablet() && lastOrientation2 != 2)
		{
			lastOrientation2 = 2;
			View wideTop = findViewById(R.id.wide_top);
			if (wideTop != null)
			{
				ViewGroup.LayoutParams lp = wideTop.getLayoutParams();
				// The top area gets two thirds of the display height; for example, 1200 pixels
				// gives 800.
				lp.height = getResources().getDisplayMetrics().heightPixels * 2 / 3;
				wideTop.setLayoutParams(lp);
			}
		}
	}

	public void showFragment(Fragment fragment)
	{
		// Applies the theme only when a router exists; otherwise it does nothing.
		if (fragmentRouter != null)
			fragmentRouter.applyFragmentTheme(fragment);
	}

	/** Unlocks the drawer and shows the bottom bar. */
	public void enableDrawer()
	{
		// The three drawer methods do nothing on tablets. Here back, an unlocked drawer and a
		// visible bottom bar are enabled together.
		if (DeviceUtils.isTablet()) return;
		setBackEnabled(true);
		if (drawerLayout != null)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		bottomBar.showBottomBar();
	}

	/** Locks the drawer closed and hides the bottom bar. */
	public void disableDrawer()
	{
		// Locking closed and hiding the bottom bar also sets the hidden flag, so a later portrait
		// rotation keeps the bar hidden until showBottomBar runs.
		if (DeviceUtils.isTablet()) return;
		setBackEnabled(false);
		if (drawerLayout != null)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		bottomBar.hideBottomBar();
	}

	/** Unlocks the drawer while keeping the bottom bar hidden. */
	public void unlockDrawerHideBottomBar()
	{
		// Same as enableDrawer except that the bottom bar is hidden, which sets the flag that
		// keeps it hidden on rotation.
		if (DeviceUtils.isTablet()) return;
		setBackEnabled(true);
		if (drawerLayout != null)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		bottomBar.hideBottomBar();
	}

	public boolean showRoot()
	{
		// Returns false when there is no router.
		return (fragmentRouter != null && fragmentRouter.showRoot());
	}

	private class TabBarClickListener implements View.OnClickListener
	{
		/** Routes tab-bar selections to the corresponding top-level screens on large layouts. */
		@Override
		public void onClick(View view)
		{
			TabBar tabBar = (TabBar) findViewById(R.id.bottom_tabbar);
			// Only tabs 0 to 4 are handled, and any other selection is ignored.
			if (tabBar == null || tabBar.getSelected() < 0 || tabBar.getSelected() > 4) return;
			int tab = tabBar.getSelected();
			switch (tab)
			{
				case 0:
					handleTransaction(MainScreen.TRADE, null);
					break;
				case 1:
				// Tabs 1 to 3 all open history and pick its sub-tab as tab minus 1; for example,
				// tab 3 selects sub-tab 2.
				case 2:
				case 3:
					handleTransaction(MainScreen.HISTORY, null);
					Fragment fragment = MainScreen.HISTORY.getFragment(false);
					if (fragment instanceof HistoryFragment)
						((HistoryFragment) fragment).selectTab(tab - 1);
					break;
				case 4:
					handleTransaction(MainScreen.JOURNAL, null);
					break;
			}
		}
	}

    /**
     * Owns the phone bottom bar: it binds six icons, marks the icon of the shown section, and
     * combines orientation with an explicit hide flag to decide visibility.
     */
    private class BottomBarController implements View.OnClickListener
    {
		private ImageView quotesIcon;
		private ImageView chartIcon;
		private ImageView tradeIcon;
		private ImageView historyIcon;
		private ImageView newsIcon;
		private ImageView chatIcon;
		/**
		 * Set by hideBottomBar and cleared by showBottomBar. While it is set, a rotation to
		 * portrait leaves the bar hidden.
		 */
		private boolean hiddenByOrientation;
		private View bottomBarView;

		/** Caches bottom bar button views and attaches click handlers for each top-level section. */
		private void bindBottomBarViews()
		{
			bottomBarView = findViewById(R.id.bottom_bar);
			quotesIcon = (ImageView) findViewById(R.id.bottom_bar_quotes);
			chartIcon = (ImageView) findViewById(R.id.bottom_bar_chart);
			tradeIcon = (ImageView) findViewById(R.id.bottom_bar_trade);
			historyIcon = (ImageView) findViewById(R.id.bottom_bar_history);
			newsIcon = (ImageView) findViewById(R.id.bottom_bar_news);
			chatIcon = (ImageView) findViewById(R.id.bottom_bar_chat);
			if (quotesIcon != null)
				quotesIcon.setOnClickListener(this);
			if (chartIcon != null)
				chartIcon.setOnClickListener(this);
			if (tradeIcon != null)
				tradeIcon.setOnClickListener(this);
			if (historyIcon != null)
				historyIcon.setOnClickListener(this);
			if (newsIcon != null)
				newsIcon.setOnClickListener(this);
			if (chatIcon != null)
				chatIcon.setOnClickListener(this);
			// The background is applied when five icons and the bar are found; the chat icon is
			// not required for it.
			if (quotesIcon != null && chartIcon != null && tradeIcon != null && historyIcon != null && newsIcon != null &&
				bottomBarView != null)
				bottomBarView.setBackgroundResource(R.drawable.bottom_bar_background);
		}

		/** Shows or hides the bottom navigation bar according to the current orientation. */
		private void applyBottomBarOrientation(Configuration cfg)
		{
			if (DeviceUtils.isTablet() || cfg == null || bottomBarView == null) return;
			// Landscape always hides the bar. Portrait shows it unless it was hidden on purpose,
			// and other orientations change nothing.
			switch (cfg.orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					bottomBarView.setVisibility(View.GONE);
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					if (hiddenByOrientation) return;
					bottomBarView.setVisibility(View.VISIBLE);
					break;
			}
		}

		public void hideBottomBar()
        {
            if (DeviceUtils.isTablet()) return;
			if (bottomBarView != null)
			{
				bottomBarView.setVisibility(View.GONE);
				hiddenByOrientation = true;
			}
        }

		/** Updates the selected state of bottom navigation buttons to match the active front screen. */
		public void updateBottomBarSelection(MainScreen id)
        {
            // All six icons must exist, otherwise nothing is updated. Sections outside the six,
            // including null, leave every icon unselected.
            if (quotesIcon != null && chartIcon != null && tradeIcon != null && historyIcon != null && newsIcon != null && chatIcon != null)
            {
                quotesIcon.setSelected(false);
                chartIcon.setSelected(false);
                tradeIcon.setSelected(false);
                historyIcon.setSelected(false);
                newsIcon.setSelected(false);
				chatIcon.setSelected(false);
				if (id == MainScreen.QUOTES)
                    quotesIcon.setSelected(true);
                else if (id == MainScreen.CHART)
                    chartIcon.setSelected(true);
                else if (id == MainScreen.TRADE)
                    tradeIcon.setSelected(true);
                else if (id == MainScreen.HISTORY)
                    historyIcon.setSelected(true);
                else if (id == MainScreen.NEWS_LIST)
                    newsIcon.setSelected(true);
                else if (id == MainScreen.CHAT_DIALOGS)
                    chatIcon.setSelected(true);
            }
        }

		public void showBottomBar()
		{
			if (DeviceUtils.isTablet()) return;
			Resources resources = getResources();
			// In landscape the flag is cleared without showing the bar, so the next rotation to
			// portrait shows it.
			if (resources != null && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				hiddenByOrientation = false;
				return;
			}
			if (bottomBarView != null)
			{
				bottomBarView.setVisibility(View.VISIBLE);
				hiddenByOrientation = false;
			}
		}

		/** Switches the visible top-level screen when a bottom-bar button is pressed. */
        @Override
        public void onClick(View view)
        {
            if (view == null) return;
			// Logs the navigation event only on phones, before switching screens.
			if (!DeviceUtils.isTablet())
				ApiService.logEvent("navigate", "BottomPanel");
			switch (view.getId())
            {
                case R.id.bottom_bar_quotes:
                    handleTransaction(MainScreen.QUOTES, null);
                    break;
                case R.id.bottom_bar_chart:
                    handleTransaction(MainScreen.CHART, null);
                    break;
                case R.id.bottom_bar_trade:
                    handleTransaction(MainScreen.TRADE, null);
                    break;
                case R.id.bottom_bar_history:
                    handleTransaction(MainScreen.HISTORY, null);
                    break;
                case R.id.bottom_bar_news:
                    handleTransaction(MainScreen.NEWS_LIST, null);
                    break;
				case R.id.bottom_bar_chat:
					handleTransaction(MainScreen.CHAT_DIALOGS, null);
					break;
            }
        }
    }

	/**
	 * Set in onCreate on tablets or in setupDrawer on phones, and null when no menu list exists,
	 * which onFrameSelected checks before syncing.
	 */
	DrawerItemClickListener drawerItemListener;

	/**
	 * Each early return leaves the rest undone: no drawer layout means no menu wiring, and no
	 * drawer view means its 320 dp width is not applied.
	 */
	private void setupDrawer()
	{
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout == null) return;
		drawerList = (ListView) findViewById(R.id.left_drawer);
		if (drawerList == null) return;
		// The callback is attached before the adapter is set on the list.
		menuCallback.attach(this, drawerList);
		drawerList.setAdapter(menuAdapter);
		drawerItemListener = new DrawerItemClickListener();
		drawerList.setOnItemClickListener(drawerItemListener);
		// The phone action bar view is set to fill the toolbar in both directions.
		if (!DeviceUtils.isTablet() && toolbar != null && toolbar.findViewById(R.id.action_bar_phone) != null)
			toolbar.findViewById(R.id.action_bar_phone).setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		View drawer = drawerLayout.findViewById(R.id.drawer);
		if (drawer == null) return;
		DrawerLayout.LayoutParams dlp = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
		if (dlp == null) return;
		dlp.width = (int) DeviceUtils.dpToPx(320);
		drawer.setLayoutParams(dlp);
	}

	private void setBackEnabled(boolean enable)
	{
		// When back is enabled on phones, this activity handles toolbar back through onClick,
		// while tablets get no listener; when it is disabled, the router receives toolbar back.
		toolbar.showBackButton(enable);
		if (enable)
			toolbar.setOnBackListener(DeviceUtils.isTablet() ? null : this);
		else
			toolbar.setOnBackListener(fragmentRouter);
	}

	/** Refreshes the menu and the chat unread badge. */
	private MessageHandler unreadListener = new MessageHandler()
	{
		@Override
		public void onMessage(int msgId, int arg, Object data)
		{
			if (menuAdapter != null)
				menuAdapter.notifyDataSetChanged();
			if (chatBadge != null)
			{
				// A positive count is shown as a number, and zero hides the badge.
				long unread = NotificationsBase.getInstance().unread();
				if (unread > 0L)
				{
					chatBadge.setText(String.valueOf(unread));
					chatBadge.setVisibility(View.VISIBLE);
				}
				else
					chatBadge.setVisibility(View.GONE);
			}
		}
	};

	/** Refreshes the menu when the trade event with code 4 arrives. */
	private MessageHandler positionsListener = new MessageHandler()
	{
		@Override
		public void onMessage(int msgId, int arg, Object data)
		{
			// Only message id 4 refreshes the menu, and other ids are ignored.
			if (msgId == 4)
				menuAdapter.notifyDataSetChanged();
		}
	};

	protected final MessageHandler menuRefreshListener = new MessageHandler()
	{
		@Override
		public void onMessage(int msgid, int param, Object object)
		{
			// Reads the field into a local once, then refreshes only if a callback exists.
			MenuCallback callback = menuCallback;
			if (callback != null) callback.refresh();
		}
	};
}
