/*
 * Helpers for the trade tests that act on the screens as a user would and wait for the results. A
 * typical trade runs startTrade, then newOrder, chooseSymbol, click, sendResult and finally a wait
 * for TradeFragment, and the terminal's lists read by positions and orders are then compared with
 * the rows found by row. Nearly every step ends with idle so that work posted to the main looper
 * runs before the next check, and waits poll through waitFor until a screen appears. All view
 * lookups go through the activity field, which must be set first.
 */
package net.drarefen.transaction.trade;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.trade.OrderFragment;
import net.drarefen.transaction.ui.trade.TradeFragment;
import net.drarefen.transaction.ui.trade.dialogs.OrderSendFragment;

import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Steps a user takes on the trade screens, shared by the trade tests. */
abstract class TradeTestBase extends AppTestBase {

	/**
	 * Set by startTrade or by a test itself; every view helper reads through it, so it must be set
	 * before any of them is called.
	 */
	protected MainActivity activity;

	/** Waits for a screen of this class in the content frame (or, on tablets, the bottom frame). */
	protected <T extends Fragment> T waitShown(Class<T> type) {
		// The wait is satisfied by either frame, so the same test runs on phone and tablet
		// layouts; when both frames match, the content frame wins.
		waitFor(type.getSimpleName() + " shown", () -> type.isInstance(shown()) || type.isInstance(bottom()));
		return type.cast(type.isInstance(shown()) ? shown() : bottom());
	}

	private Fragment bottom() {
		return activity.getFragmentManager().findFragmentById(R.id.content_bottom);
	}

	/** Starts the app with the demo account connected and opens the trade tab. */
	protected TradeFragment startTrade() {
		activity = startApp();
		connectDemo();
		return openTrade();
	}

	/** The bottom bar's trade button, or on tablets (no bottom bar) the side menu's trade row. */
	protected TradeFragment openTrade() {
		View button = activity.findViewById(R.id.bottom_bar_trade);
		// The button can exist but be hidden on tablet layouts, so visibility decides which path
		// opens the tab.
		if (button != null && button.isShown()) {
			button.performClick();
			idle();
		} else {
			openFromMenu(activity, MainScreen.TRADE);
		}
		return waitShown(TradeFragment.class);
	}

	/** The bottom menu's "New order" of the trade tab; the order screen shows the last traded symbol. */
	protected OrderFragment newOrder() {
		// The fragment's handler is called directly with a fake item, so only the id matters and
		// no real menu has to be shown.
		shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_order));
		idle();
		return waitShown(OrderFragment.class);
	}

	/** Picks a symbol through the order screen's symbol menu. */
	protected void chooseSymbol(OrderFragment order, String symbol) {
		order.onOptionsItemSelected(new RoboMenuItem(R.id.order_symbol));
		idle();
		ListView list = (ListView) latestPopup().getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The first item whose text contains the symbol, or whose SymbolInfo symbol equals it,
			// is chosen, so list order decides between similar names.
			if (list.getAdapter().getItem(i).toString().contains(symbol) || symbol.equals(symbolOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// A missing symbol fails the test instead of leaving the previous symbol selected.
		throw new AssertionError("no symbol " + symbol);
	}

	private static String symbolOf(Object item) {
		return item instanceof net.drarefen.transaction.types.SymbolInfo ? ((net.drarefen.transaction.types.SymbolInfo) item).symbol : null;
	}

	protected String title() {
		return ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString();
	}

	protected String subtitle() {
		return ((TextView) activity.findViewById(R.id.actionbar_subtitle)).getText().toString();
	}

	protected View view(int id) {
		// Searches only the fragment in the content frame, never the bottom frame.
		return shown().getView().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Types into the edit field of a volume or price spinner. */
	protected void type(int spinnerId, String value) {
		// Price and volume fields are compound views whose text input has the id amount_edit.
		EditText edit = view(spinnerId).findViewById(R.id.amount_edit);
		edit.setText(value);
		idle();
	}

	protected String typed(int spinnerId) {
		return ((EditText) view(spinnerId).findViewById(R.id.amount_edit)).getText().toString();
	}

	protected void click(int id) {
		View button = view(id);
		// performClick still runs the listener of a disabled view, so this check makes the test
		// fail where a user could not tap.
		if (!button.isEnabled())
			throw new AssertionError("disabled: " + activity.getResources().getResourceEntryName(id));
		button.performClick();
		idle();
	}

	/** Waits for the final text of the result screen, which then goes back by itself. */
	protected String sendResult() {
		waitShown(OrderSendFragment.class);
		// The result screen goes back by itself, so the wait also ends as soon as another screen
		// is shown, and not only once the progress spinner is gone.
		waitFor("result", () -> !(shown() instanceof OrderSendFragment) || view(R.id.spinner_progress).getVisibility() == View.GONE);
		return text(R.id.request_state);
	}

	/** Buys one lot at market from the trade tab and returns to it. */
	protected TradePosition buy(String symbol) {
		return trade(symbol, R.id.button_buy);
	}

	/** Opens a position at market with the order screen's buy or sell button from the trade tab. */
	protected TradePosition trade(String symbol, int button) {
		OrderFragment order = newOrder();
		chooseSymbol(order, symbol);
		// Counted after the symbol is picked and before the click, so the new position is read at
		// index before, which assumes the terminal appends it at the end.
		int before = positions().size();
		nextTick(symbol);
		click(button);
		sendResult();
		waitShown(TradeFragment.class);
		return positions().get(before);
	}

	protected static List<TradePosition> positions() {
		List<TradePosition> list = new ArrayList<>();
		// A new list on every call, so a snapshot a test keeps does not change later.
		Terminal.current().tradePositionsGet(list);
		return list;
	}

	protected static List<TradeOrder> orders() {
		List<TradeOrder> list = new ArrayList<>();
		Terminal.current().tradeOrdersGet(list);
		return list;
	}

	/** The trade list row showing record (its header is at list position 0). */
	protected View row(Object record) {
		idle();
		ListView list = (ListView) view(R.id.trades);
		// A ListView only has child views for visible rows, so every matching item is first
		// scrolled into view and laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (same(list.getAdapter().getItem(i), record)) {
				list.setSelection(i);
				idle();
			}
		}
		// Children are searched by the tag of their record view, since child indexes do not equal
		// adapter positions once the list has scrolled.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			View record2 = child.findViewById(R.id.trade_record);
			if (record2 != null && same(record2.getTag(), record))
				return child;
		}
		throw new AssertionError("no row for " + record);
	}

	/**
	 * Positions are compared by id and orders by order number; a position and an order are never
	 * the same.
	 */
	private static boolean same(Object tag, Object record) {
		if (tag instanceof TradePosition && record instanceof TradePosition)
			return ((TradePosition) tag).id == ((TradePosition) record).id;
		if (tag instanceof TradeOrder && record instanceof TradeOrder)
			return ((TradeOrder) tag).order == ((TradeOrder) record).order;
		return false;
	}

	/** Swipes the row to the left and taps the button with the given id on its panel. */
	protected void swipeAndTap(Object record, int buttonId) {
		View row = row(record);
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		// The swipe runs along the row's vertical middle from 20 px inside its right edge to 300
		// px inside it; on a row at x 0 that is 1080 px wide, that means a press at 1060 and a
		// release at 780.
		float y = at[1] + row.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, at[0] + row.getWidth() - 20, y);
		touch(MotionEvent.ACTION_MOVE, at[0] + row.getWidth() - 300, y);
		touch(MotionEvent.ACTION_UP, at[0] + row.getWidth() - 300, y);
		View button = row.findViewById(buttonId);
		// The panel button must already be visible right after the swipe, before the looper runs.
		if (button.getVisibility() != View.VISIBLE)
			throw new AssertionError("button hidden");
		idle();
		button.getLocationOnScreen(at);
		touch(MotionEvent.ACTION_DOWN, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
		idle();
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are equal, and the event goes through the decor view so it
		// passes the whole view tree as real input does; it is recycled after dispatch.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}
}
