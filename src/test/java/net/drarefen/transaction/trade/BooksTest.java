package net.drarefen.transaction.trade;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.books.BooksFragment;
import net.drarefen.transaction.ui.books.BooksView;
import net.drarefen.transaction.ui.trade.OneClickDisclaimerDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exercises the depth-of-market screen, opened from a position's swipe menu. One test checks that
 * the first one-click buy waits for the accepted disclaimer and then buys at the current ask. The
 * other finds the top row of the book by its geometry, draws the view onto a canvas that records
 * its texts, and releases a touch on that row's sell icon to place a sell limit. tap builds and
 * recycles single motion events at given coordinates.
 */
public class BooksTest extends TradeTestBase {

	@Test
	public void oneClickBuyFromTheBookNeedsTheDisclaimerAcceptedThenBuysAtMarket() {
		startTrade();
		TradePosition position = buy("EURUSD");
		swipeAndTap(position, R.id.to_book);
		waitShown(BooksFragment.class);
		// The position count before the buy, so the tests can find the new position at that index.
		int before = positions().size();
		click(R.id.buy);
		waitFor("disclaimer", () -> added(activity, OneClickDisclaimerDialog.class) != null);
		// The first buy tap only opens the disclaimer; no position is opened yet.
		assertEquals(before, positions().size());
		View disclaimer = added(activity, OneClickDisclaimerDialog.class).getView();
		// OK stays disabled until the accept box is ticked.
		assertFalse(disclaimer.findViewById(R.id.button_ok).isEnabled());
		((CheckBox) disclaimer.findViewById(R.id.accept_check)).performClick();
		assertTrue(disclaimer.findViewById(R.id.button_ok).isEnabled());
		disclaimer.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue(Terminal.current().isOneClickTradingEnable());
		waitShown(BooksFragment.class);
		// A fresh tick just before the second tap, so the ask read next is the price the buy uses.
		nextTick("EURUSD");
		double ask = Terminal.current().selectedGet("EURUSD").getAsk();
		click(R.id.buy);
		waitFor("bought", () -> positions().size() == before + 1);
		assertEquals(ask, positions().get(before).priceOpen, 1e-9);
	}

	@Test
	public void releasingOnTheSellIconOfTheTopRowPlacesASellLimitAtItsPrice() {
		startTrade();
		Terminal.current().oneClickTradingEnable(true);
		swipeAndTap(buy("GBPUSD"), R.id.to_book);
		waitShown(BooksFragment.class);
		BooksView book = (BooksView) view(R.id.booksListBackground);
		waitFor("book laid out", () -> book.getHeight() > 0);
		int rowCount = 20;
		// The book is taken to have 20 rows of equal height: a 600 px view gives 30 px rows.
		int rowHeight = (book.getHeight()) / rowCount;
		// Two thirds of the width plus 2 px, where the sell icon of a row is taken to begin.
		float x = book.getWidth() * 2 / 3 + 2;
		// The middle of the top row, allowing for the rounding left over by integer division: with
		// height 610 and 30 px rows, (610 − 600) / 2 + 15 = 20.
		float y = (book.getHeight() - rowHeight * rowCount) / 2f + rowHeight / 2f;
		List<String> texts = new ArrayList<>();
		// A canvas that records every text drawn instead of painting it, so the book's labels can
		// be checked without reading pixels.
		book.draw(new Canvas(Bitmap.createBitmap(book.getWidth(), book.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		// A volume of 1.00 must be drawn, and 0.00 must not.
		assertTrue(texts.toString(), texts.contains("1.00") && !texts.contains("0.00"));
		int before = orders().size();
		// A down and an up at the same point make a release on the sell icon.
		tap(book, MotionEvent.ACTION_DOWN, x, y);
		tap(book, MotionEvent.ACTION_UP, x, y);
		waitFor("order", () -> orders().size() == before + 1);
		TradeOrder order = orders().get(before);
		assertEquals(TradeOrder.OP_SELL_LIMIT, order.type);
		// A sell limit sits above the current bid.
		assertTrue(order.priceOpen > Terminal.current().selectedGet("GBPUSD").getBid());
	}

	private static void tap(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event came from MotionEvent's pool, so it is returned there after dispatch.
		event.recycle();
	}
}
