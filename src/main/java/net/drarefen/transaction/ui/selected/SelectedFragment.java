/*
 * Shows the user's selected symbols as a market watch list, lets the user act on a symbol, and
 * hosts an in-list rating prompt. Taps and long presses open a per-symbol context menu; on tablets
 * a tap opens the chart directly. Chosen actions go either to the hosting activity through
 * SymbolActions or to other screens with a bundle naming the symbol. The list's view mode follows
 * a stored setting, which is re-applied on resume and on each Publisher message of type 1000 that
 * arrives while the fragment is resumed. The rating prompt is a small state machine in rateStage
 * that swaps the button and message labels and reports each outcome through ApiService.
 */
package net.drarefen.transaction.ui.selected;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import net.drarefen.common.ui.CardView;
import net.drarefen.common.ui.RobotoButton;
import net.drarefen.common.ui.RobotoTextView;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.tools.RateDialog;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.journal.SendDescriptionFragment;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.selected.MarketWatch;

import unnamed.DeviceUtils;

@SuppressLint("ParcelCreator")
public class SelectedFragment extends BaseFragment implements
AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Actions the hosting activity must implement. When it does not, item clicks do nothing and
	 * context menu choices return false.
	 */
	public interface SymbolActions {
		public void openChart(long symbolIndex);
		public void openNewOrder(String symbol);
	}
	private MarketWatch market;
	private View rateLayout;
	private View textNo;
	private View textYes;
	private TextView rateText;
	/**
	 * Stage of the rating prompt: 0 asks the first question, 1 follows a yes and offers the store,
	 * and 2 follows a no and offers support. It is a fragment field, so it outlives a recreated
	 * view, and setupRateViews restores the matching labels.
	 */
	private int rateStage = 0;
	public SelectedFragment() {
		super(2);
	}
	// handle view mode changes
	public void refreshViewMode() {
		// Pushes the stored view mode into the list. It is called on resume, on Publisher
		// notifications and after the context menu toggles the mode.
		market.setViewMode(Settings.getViewMode());
	}
	// refresh the list when notified
	private final MessageHandler viewModeListener = new MessageHandler() {
		@Override
		public void onMessage(int type, int silent, Object object) {
			refreshViewMode();
		}
	};
	@Override
	public void addMenuItems(final Menu menu, final MenuInflater inflater) {
		// symbols
		MenuItem item;
		item = menu.add(Menu.NONE, R.id.menu_symbols, 1, R.string.menu_add);
		item.setIcon(loadIconDrawable(R.drawable.ic_add));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// select symbols
		item = menu.add(Menu.NONE, R.id.menu_about, 1, R.string.menu_edit);
		// The entry just added uses the menu_about id, and onOptionsItemSelected maps that id to
		// the symbol edit screen.
		item.setIcon(loadIconDrawable(R.drawable.ic_edit));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_selected_symbols, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list may be absent from the layout; listener wiring, context menu registration and
		// view tracking are then skipped.
		market = (MarketWatch) view.findViewById(R.id.selected_list);
		if (market != null) {
			market.setOnItemClickListener(this);
			market.setOnItemLongClickListener(this);
			// The context menu is registered on the inner list, so both a phone tap and a long
			// press can open it through showContextMenuForChild.
			registerForContextMenu(market.getList());
			// track marketwatch view
			AnalyticsEvents.ViewEvent.MARKET_WATCH.track();
		}
		setupRateViews(view);
	}
	@Override
	public void onPause() {
		// Unsubscribing here pairs with the subscribe in onResume, so the listener only reacts
		// while the fragment is resumed.
		super.onPause();
		// unsubscribe
		Publisher.unsubscribe((short) 1000, viewModeListener);
	}
	@Override
	public void onResume() {
		super.onResume();
		// subscribe to updates
		Publisher.subscribe((short) 1000, viewModeListener);
		// Subscribing does not deliver the current mode, so it is applied once directly; this also
		// picks up any change made while paused.
		refreshViewMode();
	}
	@Override
	public void onStart() {
		super.onStart();
		enableDrawer();
		setTitleRes(R.string.tab_quotes);
		if (rateLayout != null) {
			// Each start that shows the banner counts one display in RateDialog. When the banner
			// is hidden, the stage returns to 0, so the next showing starts from the first
			// question.
			if (RateDialog.shouldShowRateDialog()) {
				rateLayout.setVisibility(View.VISIBLE);
				RateDialog.incrementShowCount();
			} else {
				rateLayout.setVisibility(View.GONE);
				rateStage = 0;
			}
		}
	}
	/**
	 * Returns the pixel width of the widest of the four rating labels. It measures with the given
	 * view's own paint, so font and size match, and falls back to a plain Paint for other views.
	 * Each label counts its width plus its left bearing; for example, bounds spanning 3 to 83
	 * count as 80 + 3 = 83.
	 */
	private int measureRateWidth(View view) {
		Paint paint = null;
		if (view instanceof RobotoButton) {
			paint = ((RobotoButton) view).getPaint();
		} else if (view instanceof RobotoTextView) {
			paint = ((RobotoTextView) view).getPaint();
		} else {
			paint = new Paint();
		}
		Rect bounds = new Rect();
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		paint.getTextBounds(getString(R.string.rate_yes) , 0, getString(R.string.rate_yes).length(), bounds);
		int yesSize = bounds.width() + bounds.left;
		paint.getTextBounds(getString(R.string.rate_no) , 0, getString(R.string.rate_no).length(), bounds);
		int noSize = bounds.width() + bounds.left;
		paint.getTextBounds(getString(R.string.rate_not_now) , 0, getString(R.string.rate_not_now).length(), bounds);
		int laterSize = bounds.width() + bounds.left;
		paint.getTextBounds(getString(R.string.rate_it) , 0, getString(R.string.rate_it).length(), bounds);
		int itSize = bounds.width() + bounds.left;
		return Math.max(Math.max(yesSize, noSize), Math.max(laterSize, itSize));
	}
	private void setupRateViews(View view) {
		rateLayout = view.findViewById(R.id.rate_layout);
		textYes = view.findViewById(R.id.text_yes);
		textNo = view.findViewById(R.id.text_no);
		rateText = (TextView)view.findViewById(R.id.rate_text);
		// Labels are picked from rateStage, so a recreated view shows the stage the user had
		// reached.
		if (rateStage == 0) {
			setTextSafely(textYes, R.string.rate_yes);
			setTextSafely(textNo, R.string.rate_no);
			setTextSafely(rateText, R.string.rate_text);
		} else {
			setTextSafely(textYes, R.string.rate_it);
			setTextSafely(textNo, R.string.rate_not_now);
			if (rateStage == 1) {
				setTextSafely(rateText, R.string.rate_hint);
			} else if (rateStage == 2) {
				setTextSafely(rateText, R.string.rate_us);
			}
		}
		CardView viewNo = (CardView)view.findViewById(R.id.cardview_no);
		CardView viewYes = (CardView)view.findViewById(R.id.cardview_yes);
		// Wiring and sizing happen only when all five views exist. Both cards and both labels get
		// the same minimum width, the widest label plus textYes padding, so the buttons stay
		// equally wide whichever stage's labels are showing.
		if (textYes != null && textNo != null && rateText != null && viewNo != null && viewYes != null) {
			textYes.setOnClickListener(this);
			textNo.setOnClickListener(this);
			int size = measureRateWidth(textYes);
			size += textYes.getPaddingLeft() + textYes.getPaddingRight();
			viewNo.setMinimumWidth(size);
			viewYes.setMinimumWidth(size);
			textYes.setMinimumWidth(size);
			textNo.setMinimumWidth(size);
		}
	}
	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		if (v == null || activity == null)
			return;
		// Seconds of the package's last update time, or -1 when package info cannot be read. It is
		// sent with every rating report below.
		long installDate = -1;
		try {
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			installDate = info.lastUpdateTime / 1000;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		switch(v.getId()) {
		case R.id.text_no:
			// No at stage 0 moves to stage 2. No at stage 1 or 2 reports a rejection and hides the
			// prompt through resetRateStage.
			switch(rateStage) {
			case 0:
				setTextSafely(textYes, R.string.rate_it);
				setTextSafely(textNo, R.string.rate_not_now);
				setTextSafely(rateText, R.string.rate_us);
				rateStage = 2;
				break;
			case 1:
			case 2:
				ApiService.trackReviewReject(RateDialog.getTotalDuration(), RateDialog.getSessionCount(), installDate);
				resetRateStage();
				break;
			}
			break;
		case R.id.text_yes:
			// Yes at stage 0 moves to stage 1. Yes at stage 1 opens the store rating, and yes at
			// stage 2 reports a support request and opens the description form.
			switch(rateStage) {
			case 0:
				setTextSafely(textYes, R.string.rate_it);
				setTextSafely(textNo, R.string.rate_not_now);
				setTextSafely(rateText, R.string.rate_hint);
				rateStage = 1;
				break;
			case 1:
				// Adds the current session to the stored totals. With a stored total of 3600 s and
				// a session started 600 s ago, the duration sent is 4200 and the session count
				// sent is one higher than stored.
				final long currentTime = System.currentTimeMillis() / 1000;
				ApiService.trackReviewAppStore(
						RateDialog.getTotalDuration() + currentTime -
						RateDialog.getSessionStart(),
						RateDialog.getSessionCount() + 1,
						installDate);
				// openMarketRating hides the banner itself. rateStage stays 1 until resetRateStage
				// runs or an onStart hides the banner.
				openMarketRating();
				break;
			case 2:
				ApiService.trackReviewTechsupport(RateDialog.getTotalDuration(), RateDialog.getSessionCount(), installDate);
				resetRateStage();
				RateDialog.markNeedUpdate();
				openSendDescription();
				break;
			}
			break;
		}
	}
	/**
	 * Sets a label only when the view is a TextView, so a null view is ignored. The listed
	 * exceptions are swallowed, and a failed update leaves the old text in place.
	 */
	private void setTextSafely(View view, int id) {
		try {
			if (view instanceof TextView) {
				((TextView)view).setText(id);
			}
		} catch (IllegalStateException e) {
		} catch (NullPointerException e) {
		} catch (Resources.NotFoundException e) {
		}
	}
	/**
	 * Returns the prompt to its first-question labels, hides it, and asks RateDialog to postpone
	 * the next showing.
	 */
	private void resetRateStage() {
		rateStage = 0;
		setTextSafely(textNo, R.string.rate_no);
		setTextSafely(textYes, R.string.rate_yes);
		setTextSafely(rateText, R.string.rate_text);
		if (rateLayout != null) {
			rateLayout.setVisibility(View.GONE);
		}
		RateDialog.postponeRate();
	}
	private void openMarketRating() {
		Context context = getActivity();
		if (context == null)
			return;
		String packageName = context.getPackageName();
		if (packageName == null || packageName.length() == 0)
			return;
		try {
			// Tries the store app first through the market scheme. If no activity handles it, the
			// failure is logged and the store's web page is opened instead.
			Uri ref = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, ref);
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(intent);
		} catch(android.content.ActivityNotFoundException e) {
			Journal.add("Android", "Unable to open market application");
			Uri ref = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
			context.startActivity(new Intent(Intent.ACTION_VIEW, ref));
		}
		if (rateLayout != null) {
			rateLayout.setVisibility(View.GONE);
		}
		// After either attempt the banner is hidden and the RateDialog timeout restarts.
		RateDialog.resetTimeout();
	}
	private void openSendDescription() {
		// Tablets show the description form as a dialog over this screen; other devices push it as
		// a full fragment.
		if (DeviceUtils.isTablet()) {
			SendDescriptionFragment dialog = new SendDescriptionFragment();
			dialog.show(getFragmentManager(), null);
		} else {
			startFragment(new SendDescriptionFragment(), null);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		Activity activity = getActivity();
		if (!(activity instanceof SymbolActions))
			return;
		SymbolActions tmp = (SymbolActions)activity;
		// On tablets a tap opens the chart at once; elsewhere it opens the same context menu as a
		// long press. A NullPointerException from the record lookup is ignored, and the tap then
		// does nothing.
		if (DeviceUtils.isTablet()) {
			try {
				SelectedRecord record = market.getRecordAt(position);
				if (record != null)
					tmp.openChart(record.id);
			} catch (NullPointerException e) {
			}
		} else if (view != null) {
			list.showContextMenuForChild(view);
		}
	}
	private boolean longPressActive = false;
	@Override
	public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
		// longPressActive guards against re-entry while showContextMenuForChild runs; a nested
		// call returns false instead of opening a second menu.
		if (longPressActive) {
			return false;
		}
		longPressActive = true;
		if (view != null) {
			list.showContextMenuForChild(view);
		}
		longPressActive = false;
		return true;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Terminal terminal = Terminal.current();
		SelectedRecord record = market.getRecordAt(info.position);
		Activity activity = getActivity();
		// Without a terminal, a record at the pressed position or an attached activity, the menu
		// is left empty.
		if (terminal == null || record == null || activity == null)
			return;
		menu.setHeaderTitle(record.symbol);
		MenuItem item;
		item = menu.add(0, R.id.menu_selected_new_order, 1, R.string.new_order);
		// New order is listed but disabled unless trading is allowed and the symbol is tradable.
		item.setEnabled(terminal.tradeAllowed() && terminal.selectedIsTradable(record.symbol));
		menu.add(0, R.id.menu_chart, 1, R.string.chart);
		menu.add(0, R.id.menu_properties, 1, R.string.info);
		item = menu.add(0, R.id.menu_books, 1, R.string.menu_books);
		// Books needs network status 4, a positive book depth and books enabled on the record.
		item.setEnabled(terminal.networkConnectionStatus() == 4 &&
				record.bookDepth > 0 && record.isBookEnabled());
		menu.add(0, R.id.menu_stats, 1, R.string.stats);
		// The label names the mode the entry would switch to: stored mode 0 offers extended, and
		// any other value offers simple.
		menu.add(0, R.id.menu_mode, 1, Settings.getViewMode() == 0 ?
				R.string.view_mode_extended : R.string.view_mode_simple);
	}
	/**
	 * Maps the context menu's list position back to a record. Callers check the result for null
	 * before using it.
	 */
	private SelectedRecord getSelectedRecord(ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		SelectedRecord record = market.getRecordAt(info.position);
		return record;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item == null) {
			return false;
		}
		Activity activity = getActivity();
		// Every choice needs the activity to implement SymbolActions, even choices that only open
		// screens.
		if (activity == null || !(activity instanceof SymbolActions)) {
			return false;
		}
		SymbolActions tmp = (SymbolActions) activity;
		SelectedRecord record;
		switch (item.getItemId()) {
		case R.id.menu_properties:
			record = getSelectedRecord(item.getMenuInfo());
			if (record != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("symbol_id", record.id);
				openScreenWith(MainScreen.SYMBOL_INFO, bundle);
			}
			return true;
		case R.id.menu_chart:
			record = getSelectedRecord(item.getMenuInfo());
			if (record != null) {
				tmp.openChart(record.id);
			}
			return true;
		case R.id.menu_stats:
			record = getSelectedRecord(item.getMenuInfo());
			if (record != null) {
				Bundle bundle = new Bundle();
				bundle.putString("symbol", record.symbol);
				openScreenWith(MainScreen.MARKET_STATS, bundle);
			}
			return true;
		case R.id.menu_books:
			record = getSelectedRecord(item.getMenuInfo());
			if (record != null) {
				Bundle bundle = new Bundle();
				bundle.putString("symbol", record.symbol);
				openScreenWith(MainScreen.BOOKS, bundle);
			}
			return true;
		case R.id.menu_mode:
			int mode = Settings.getViewMode();
			// Toggles the mode: 1 becomes 0 and any other value becomes 1. The new mode is
			// reported, stored and then applied to the list.
			mode = (mode != 1) ? 1 : 0;
			ApiService.trackSetting("marketwatch_extended",
					(mode == 1) ? "on" : "off", getScreenTitle());
			Settings.putInt("MarketWatch.ViewMode", mode);
			refreshViewMode();
			return true;
		case R.id.menu_selected_new_order:
			record = getSelectedRecord(item.getMenuInfo());
			if (record != null) {
				tmp.openNewOrder(record.symbol);
			}
			return true;
		}
		// Unknown ids return false, so other handlers can process the item.
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item == null)
			return false;
		switch(item.getItemId()) {
		case R.id.menu_about:
			openScreenSimple(MainScreen.SELECTED_EDIT);
			break;
		case R.id.menu_symbols:
			openScreenSimple(MainScreen.SELECTED_ADD_FOLDERS);
			AnalyticsEvents.ViewEvent.SYMBOLS.track();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	public String getScreenTitle() {
		return "symbol";
	}
}
