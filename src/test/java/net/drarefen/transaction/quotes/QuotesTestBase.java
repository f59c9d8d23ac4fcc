/*
 * Base for the quotes tests. It holds the activity that startConnected stores and every other
 * helper reads, so startConnected, or startWithRateBannerDue, which calls it, must run first. It
 * finds market watch rows by symbol through the adapter, clicks them the way the list itself does,
 * records the strings a view draws through a Canvas subclass, finds popup rows by scanning the
 * process's window roots, and calls the terminal directly to open a position. Lookups of data that
 * arrives later go through waitFor before reading.
 */
package net.drarefen.transaction.quotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.ui.selected.MarketWatch;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Drives the quotes screens: the shown screen, the market watch rows, the popup menus. */
abstract class QuotesTestBase extends AppTestBase {

	/**
	 * Null until startConnected runs.
	 */
	protected MainActivity activity;

	/** Starts the app with the demo account connected, on the quotes screen. */
	protected void startConnected() {
		activity = startApp();
		connectDemo();
	}

	protected ListView marketList() {
		// The list sits inside the MarketWatch view, and its rows are laid out later, so this
		// waits for at least one child.
		ListView list = ((MarketWatch) activity.findViewById(R.id.selected_list)).getList();
		waitFor("market watch rows", () -> list.getChildCount() > 0);
		return list;
	}

	/** The symbols of the selected list, in the terminal's order. */
	protected static List<String> selectedSymbols() {
		List<SelectedRecord> records = new ArrayList<>();
		// selectedGet fills the passed list in the terminal's order, and the loop below keeps that
		// order.
		Terminal.current().selectedGet(records);
		List<String> symbols = new ArrayList<>();
		for (SelectedRecord record : records)
			symbols.add(record.symbol);
		return symbols;
	}

	protected static int positionOf(ListView list, String symbol) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (symbol.equals(String.valueOf(list.getAdapter().getItem(i))))
				return i;
		return -1;
	}

	protected static void clickRow(ListView list, int position) {
		// Subtracts the first visible position to turn the adapter position into a child index,
		// for example position 5 with row 3 at the top gives child 2; a row that is not laid out
		// gives a null view.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Taps the symbol's market watch row, which shows its context menu on a phone. */
	protected void openSymbolMenu(String symbol) {
		ListView list = marketList();
		clickRow(list, positionOf(list, symbol));
	}

	/** The texts a view draws. */
	protected static List<String> drawn(View view) {
		List<String> texts = new ArrayList<>();
		// The bitmap is at least 1 by 1, because createBitmap rejects a size of 0, which is what a
		// view not yet laid out reports.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Each string passed to this overload is recorded in call order before being drawn
				// normally.
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		view.draw(canvas);
		return texts;
	}

	/** The row titled title of the popup (action sheet) shown over the activity, or null. */
	protected static TextView popupItem(String title) {
		// Holds the root view of each window added in the process, listed by name.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		String[] names = windows.getViewRootNames();
		// Scans the window names from last to first and skips every window whose name does not
		// start with PopupWindow.
		for (int i = names.length - 1; i >= 0; i--) {
			if (!names[i].startsWith("PopupWindow"))
				continue;
			TextView found = withText(windows.getRootView(names[i]), title);
			if (found != null)
				return found;
		}
		return null;
	}

	protected void clickPopupItem(int title) {
		TextView item = popupItem(activity.getString(title));
		// A title with no matching row gives null, and this call then throws.
		item.performClick();
		idle();
	}

	/** Buys 0.01 lot of symbol through the terminal, so that the account has an open position on it. */
	protected static void openPosition(String symbol) {
		TradeAction action = new TradeAction();
		action.action = TradeAction.TA_MARKET;
		action.symbol = symbol;
		action.type = 0;
		action.volume = 1_000_000L;
		// The request goes straight to the terminal, without any order screen, and idle lets its
		// results reach the UI.
		Terminal.current().tradeRequestSend(action);
		idle();
	}

	/**
	 * Stores what makes the banner due: four earlier sessions of 5 minutes in the last day, two
	 * successful trades and a timeout that has passed; then starts the app.
	 */
	protected void startWithRateBannerDue() throws ReflectiveOperationException {
		storeRateSessions(0);
		// The timeout is in seconds since the epoch, set one minute in the past.
		Settings.putLong("RateDialog.Timeout", System.currentTimeMillis() / 1000 - 60);
		Settings.putLong("Trade.SuccessCounter", 2);
		startConnected();
		// The banner must be showing at this point, so every test built on this starts from it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rate_layout).getVisibility());
	}
}
