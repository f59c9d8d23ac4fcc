/*
 * Renders market watch rows with native graphics so that pixel colours are real. After a buy of
 * EURUSD, the test checks the pixel at (2, 2) of each row, inside the corner mark: EURUSD's is the
 * down colour, and GBPUSD's is 0.
 */
package net.drarefen.transaction.quotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import net.drarefen.transaction.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Draws market watch rows into real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowCornerTest extends QuotesTestBase {

	/** The corner triangle of a row marks a symbol with an open position, in the colour of its profit. */
	@Test
	public void cornerMarksOnlyTheSymbolWithAnOpenPosition() {
		startConnected();
		openPosition("EURUSD");
		ListView list = marketList();
		// The test expects the down colour, that is, the newly opened position is shown at a loss.
		int loss = activity.getResources().getColor(R.color.color_direction_down);
		assertEquals(loss, cornerPixel(list.getChildAt(positionOf(list, "EURUSD"))));
		// 0 is a fully transparent pixel, so nothing is drawn at that point of a row for a symbol
		// without a position.
		assertEquals(0, cornerPixel(list.getChildAt(positionOf(list, "GBPUSD"))));
	}

	private static int cornerPixel(View row) {
		// The row must already be laid out, since a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		return bitmap.getPixel(2, 2);
	}
}
