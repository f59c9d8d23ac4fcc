/*
 * Draws a depth-of-market ladder on a canvas split into three equal columns. Volume bars and
 * volume texts sit on the left, with the bars reaching into the middle; prices are in the middle;
 * order labels sit between sell and buy icons on the right. setDrawableData supplies the rows,
 * setBooks the OrderTicket for symbol, digits, volume and order sending, and setRowHeight the row
 * pitch. onDraw paints nothing until rows, the gradients from onSizeChanged and a nonzero row
 * height all exist. Pending orders come from the current terminal through a throttled refresh and
 * are matched to rows by price and symbol. A tap that goes down and up on the same row and icon
 * sends an order at that row's price.
 */
package net.drarefen.transaction.ui.books;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.RowBook;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeOrder;

import unnamed.MathUtils;
import unnamed.VolumeConverter;
import unnamed.DeviceUtils;

public class BooksView extends View {
	
	public BooksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}
	
	public BooksView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		initResources(context);
	}
	
	/**
	 * Ratio of screen dpi to the 160 dpi baseline, set by initResources and used as the outline
	 * stroke width; being static, it is shared by every instance.
	 */
	private static float density = 1.0f;
	
	/**
	 * Paints the right third: the pressed-row highlight, the sell and buy icons of each non-null
	 * row, and between them the matching order labels or a short dash. It relies on fillPaint
	 * having no shader, which onDraw clears before calling it.
	 */
	private void drawRowLabels(Canvas canvas) {
		if (source == null) return;
		if (rows == null) return;
		if (sellIcon == null || buyIcon == null) return;
		
		final int minX = getWidth() * 2 / 3;
		{
			final int iconWidth = sellIcon.getIntrinsicWidth();
			final int iconHeight = sellIcon.getIntrinsicHeight();
			
			// Centres an icon of intrinsic width inside its iconSize-wide tap slot; for example, a
			// 90 px slot and a 60 px icon give a 15 px inset.
			final int iconShift = (iconSize - iconWidth) / 2;
			
			// The icons' state set is chosen by whether the ticket's volume is positive;
			// onTouchEvent ignores presses when it is not.
			if (source.getVolume() > 0) {
				sellIcon.setState(enabledStates);
				buyIcon.setState(enabledStates);
			} else {
				sellIcon.setState(enabledStatesCopy);
				buyIcon.setState(enabledStatesCopy);
			}
			
			if (pressedRow != Integer.MIN_VALUE) {
				// pressedRow is kept relative to the middle row, so adding half the row count
				// turns it back into an array index: with 10 rows, a stored -2 is row 3.
				final int row = pressedRow + rows.length / 2;

				fillPaint.setColor(highlightColor);

				canvas.drawRect(minX, row * rowHeight, getWidth(), row * rowHeight + rowHeight, fillPaint);
			}
			
			for (int row = 0; row < rows.length; row++) {
				if (rows[row] == null) continue;
				
				// Icons are drawn only while the view is enabled, matching onTouchEvent, which
				// ignores touches on a disabled view.
				if (isEnabled()) {				
					sellIcon.setBounds(minX + iconShift, row * rowHeight + (rowHeight - iconHeight) / 2, minX + iconWidth + iconShift, row * rowHeight + (rowHeight - iconHeight) / 2 + iconHeight);
					sellIcon.draw(canvas);
					
					buyIcon.setBounds(getWidth() - iconWidth - iconShift, row * rowHeight + (rowHeight - iconHeight) / 2, getWidth() - iconShift, row * rowHeight + (rowHeight - iconHeight) / 2 + iconHeight);
					buyIcon.draw(canvas);
				}
				
				final String preOrderText = orderLabel(rows[row]);
				
				// With no order at this price, a 2 dp high dash is centred in the right third.
				// Each side is inset by half of what remains after the 20 dp gap, so the dash is
				// about 20 dp long.
				if (preOrderText == null) {
					fillPaint.setColor(sltpBackgroundColor);

					final int center = row * rowHeight + rowHeight / 2;
					final int gap = (int)DeviceUtils.dpToPx(20.0f);

					canvas.drawRect(minX + (getWidth() / 3 - gap) / 2, (float)center - DeviceUtils.dpToPx(1),
									getWidth() - (getWidth() / 3 - gap) / 2, (float)center + DeviceUtils.dpToPx(1), fillPaint);
				} else {
					final int w = getWidth() / 3;
					// The label is ellipsized to the column width minus two icon slots, so it
					// stays between the icons.
					final String orderText = TextUtils.ellipsize(preOrderText, new TextPaint(smallTextPaint),
							w - iconSize * 2, TextUtils.TruncateAt.END).toString();

					smallTextPaint.getTextBounds(orderText, 0, orderText.length(), textBounds);
					smallTextPaint.setColor(orderColor(rows[row]));
					canvas.drawText(orderText, 0, orderText.length(),
							minX + (w - textBounds.width()) / 2,
							row * rowHeight + rowHeight - (rowHeight - textBounds.height()) / 2, smallTextPaint);
				}
			}
		}
	}
	
	/**
	 * Writes each row's volume right-aligned 5 dp left of the one-third line and its price centred
	 * across the view, using the ticket's digits for the price.
	 */
	private void drawVolumeTexts(Canvas canvas) {
		if (source == null) return;
		if (rows == null) return;
		
		final int digits = source.getDigits();
		
		for (int row = 0; row < rows.length; row++) {
			if (rows[row] == null) continue;
			
			final String volumeText = formatVolume(rows[row].volume);
			final String priceText = NumberFormatter.formatPrice(rows[row].price, digits, 0);
			
			final int maxWidth = (int)(getWidth() / 3 - DeviceUtils.dpToPx(5) * 2);
			
			textPaint.setTextSize(textSize);
			textPaint.getTextBounds(volumeText, 0, volumeText.length(), textBounds);
			
			final int width = textBounds.width();
			
			// Shrinks the volume text in proportion so it fits the left column less 5 dp on each
			// side; for example, size 42, measured 300 px and a 250 px limit give 35. The bounds
			// are measured again at the new size before drawing.
			if (width > maxWidth) {
				textPaint.setTextSize(textSize * ((float)maxWidth / (float)width));
			} else {
				textPaint.setTextSize(textSize);
			}
			
			textPaint.getTextBounds(volumeText, 0, volumeText.length(), textBounds);
			
			// The baseline is the row bottom minus half the free height, which centres the
			// measured text vertically in the row.
			canvas.drawText(volumeText, getWidth() / 3 - textBounds.width() - DeviceUtils.dpToPx(5), row * rowHeight + rowHeight - (rowHeight - textBounds.height()) / 2, textPaint);
			
			// The size is restored before the price, so a shrunk volume never shrinks the price.
			textPaint.setTextSize(textSize);
			textPaint.getTextBounds(priceText, 0, priceText.length(), textBounds);
			
			canvas.drawText(priceText, (getWidth() - textBounds.width()) / 2, row * rowHeight + rowHeight - (rowHeight - textBounds.height()) / 2, textPaint);
		}
		
	}
	
	/**
	 * Largest row volume, recomputed by setDrawableData; every bar width is a fraction of it.
	 */
	private double maxVolume = 0;
	
	/**
	 * Rows top to bottom; null entries are skipped by every loop. Index rows.length / 2 is the
	 * first row of the lower half.
	 */
	private RowBook rows[];
	
	private float textSize = 1.0f;
	private int rowHeight = 0;
	
	private Rect textBounds = new Rect();
	
	private Paint linePaint;
	private Paint fillPaint;
	private Paint textPaint;
	private Paint smallTextPaint;
	
	private LinearGradient askGradient;
	private LinearGradient bidGradient;
	
	private int askHighlightColor;
	private int bidHighlightColor;
	private int askSeparatorHighlightColor;
	private int bidSeparatorHighlightColor;
	private int askSeparatorColor;
	private int bidSeparatorColor;
	
	private int askGradStart;
	private int askGradEnd;
	private int bidGradStart;
	private int bidGradEnd;
	
	private int slColor;
	private int bsColor;
	private int buyTextColor;
	private int sellTextColor;
	private int sltpBackgroundColor;
	private int separatorColor;
	
	/**
	 * Indexed through orderLabel's switch: types 2, 3, 4 and 5 map to entries 4, 2, 5 and 3, and
	 * entry 6 is the fallback.
	 */
	private static final String []orderTypeLabels = new String [] {"sl", "tp", "SL", "SS", "BL", "BS", "N/A"}; 
	
	// 1: sell icon area, 2: buy icon area, 0: elsewhere
	private int regionAt(int x) {
		// Each region is iconSize wide: the first starts at two thirds of the width and the second
		// ends at the right edge. Only x is tested here; the row comes from y separately.
		final int minX = getWidth() * 2 / 3;
		
		if (minX <= x && x <= minX + iconSize) return 1;
		if (getWidth() - iconSize <= x && x <= getWidth()) return 2;
		return 0;
	}
	
	private int iconSize;
	private Drawable sellIcon;
	private Drawable buyIcon;
	
	private static final int enabledStates[] = new int[] {android.R.attr.state_enabled};
	private static final int enabledStatesCopy[] = new int[] {android.R.attr.state_enabled};
	
	private boolean isAskRow(int row) {
		// True for the lower half, from index rows.length / 2 on; with 10 rows that is rows 5 to
		// 9.
		return (row >= rows.length / 2);
	}
	
	/**
	 * Sends a buy-side order at the row's price for taps on the buy icon; an out-of-range row, a
	 * null row or a missing ticket sends nothing.
	 */
	private void placeAskOrder(int row) {
		if (row < 0 || rows.length <= row || source == null) return;
		if (rows[row] == null) return;
		
		final RowBook book = rows[row];
		// 2: buy limit, 4: buy stop
		final int type = isAskRow(row) ? 2 : 4;
		
		source.sendOrder(getContext(), type, book.price, 0);
	}
	
	/**
	 * Counterpart for taps on the sell icon, with the same guards.
	 */
	private void placeBidOrder(int row) {
		if (row < 0 || rows.length <= row || source == null) return;
		if (rows[row] == null) return;
		
		final RowBook book = rows[row];
		// 5: sell stop, 3: sell limit
		final int type = isAskRow(row) ? 5 : 3;
		
		source.sendOrder(getContext(), type, book.price, 0);
	}
	
	/**
	 * Source of symbol, digits, volume, symbol info and order sending; most drawing and all order
	 * sending stop while it is null.
	 */
	private OrderTicket source;

	/**
	 * Builds paints, colours, icons and sizes. If the context has no resources, it returns after
	 * creating only the line and fill paints.
	 */
	private void initResources(Context context) {
		linePaint = new Paint();
		linePaint.setAntiAlias(false);
		linePaint.setStrokeWidth(1);
		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(false);
		fillPaint.setColor(Color.RED);
		fillPaint.setStyle(Paint.Style.FILL);
		
		final Resources r = context.getResources();
		if (r == null) return;
		
		askSeparatorColor = r.getColor(R.color.books_row_ask_separator);
		bidSeparatorColor = r.getColor(R.color.books_row_bid_separator);
		
		askHighlightColor = r.getColor(R.color.books_row_ask_highlight);
		bidHighlightColor = r.getColor(R.color.books_row_bid_highlight);
		
		askSeparatorHighlightColor = r.getColor(R.color.books_row_ask_separator_highlight);
		bidSeparatorHighlightColor = r.getColor(R.color.books_row_bid_separator_highlight);
		
		slColor = r.getColor(R.color.books_order_SL);
		bsColor = r.getColor(R.color.books_order_BS);
		
		sltpBackgroundColor = r.getColor(R.color.books_sltp_background);
		separatorColor = r.getColor(R.color.books_separator);
		buyTextColor = r.getColor(R.color.books_order_buy_text);
		sellTextColor = r.getColor(R.color.books_order_sell_text);
		
		askGradStart = r.getColor(R.color.books_ask_grad_start);
		askGradEnd = r.getColor(R.color.books_ask_grad_end);
		
		bidGradStart = r.getColor(R.color.books_bid_grad_start);
		bidGradEnd = r.getColor(R.color.books_bid_grad_end);
	
		// For example, a 480 dpi screen gives 3.0, which becomes the line width in pixels.
		density = (float)r.getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 1.0f;
		linePaint.setStrokeWidth(density);
				
		textPaint = new Paint();
		
		final DisplayMetrics m = r.getDisplayMetrics();
		
		if (m != null) {
			// 14 sp in pixels, so a 3.0 scale gives 42 px; drawVolumeTexts returns to this size
			// after any shrinking.
			textSize = m.scaledDensity * 14.0f;
		} else {
			textSize = 14.0f;
		}
		
		textPaint.setTextSize(textSize);
		textPaint.setColor(r.getColor(R.color.books_text));
		textPaint.setAntiAlias(true);
		
		smallTextPaint = new Paint();
		
		if (m != null) {
			smallTextPaint.setTextSize(m.scaledDensity * 12.0f);
		}
		
		smallTextPaint.setAntiAlias(true);
		
		sellIcon = r.getDrawable(R.drawable.ic_dir_down);
		sellIcon.setTint(r.getColor(R.color.book_sell_selector));
		buyIcon = r.getDrawable(R.drawable.ic_dir_up);
		buyIcon.setTint(r.getColor(R.color.book_buy_selector));
		
		// Width of each icon's tap slot; regionAt, the icon placement and the label width all use
		// it.
		iconSize = (int)DeviceUtils.dpToPx(30);
	}
	
	/**
	 * Presses in progress. loadOrders skips its redraw while this is nonzero, and the highlight is
	 * cleared when it falls back to 0.
	 */
	private int pressCount = 0;
	/**
	 * Pressed row relative to the middle row, or Integer.MIN_VALUE when no row is pressed.
	 */
	private int pressedRow = Integer.MIN_VALUE;
	private int pressedRegion = 0;
	private int highlightColor = 0;
	
	/**
	 * For forex symbols outside lot mode, the converted volume is divided by the contract size and
	 * shown with the base currency's digits; otherwise the plain converted volume is shown. A
	 * non-null ticket is required.
	 */
	private String formatVolume(long volume) {
		final StringBuilder sb = new StringBuilder();
		
		final SymbolInfo si = source.getSymbolInfo();
		
		if (si != null && si.isForex()) {
			if (isLotMode()) {
				NumberFormatter.appendVolume(sb, VolumeConverter.toVolume(volume));
			} else {
				NumberFormatter.appendFixed(sb, VolumeConverter.toVolume(volume) / si.tradeContractSize, si.currencyBaseDigits);
			}
		} else {
			NumberFormatter.appendVolume(sb, VolumeConverter.toVolume(volume));
		}
		
		return sb.toString();
	}
	
	/**
	 * Chooses the other way round from formatVolume: for forex in lot mode it shows the amount for
	 * the contract size, otherwise the converted volume.
	 */
	private String formatOrderVolume(long volume) {
		final StringBuilder sb = new StringBuilder();
		
		final SymbolInfo si = source.getSymbolInfo();
		
		if (si != null && si.isForex()) {
			if (isLotMode()) {
				NumberFormatter.appendAmount(sb, VolumeConverter.toAmount(volume, si.tradeContractSize), true);
			} else {
				NumberFormatter.appendVolume(sb, VolumeConverter.toVolume(volume));
			}
		} else {
			NumberFormatter.appendVolume(sb, VolumeConverter.toVolume(volume));
		}
		
		return sb.toString();	
	}
	
	/**
	 * Bit 0 is lot mode; toggleLotMode writes only 0 or 1, so any other bits are cleared on a
	 * toggle.
	 */
	private int flags = 0;
	
	public boolean isLotMode() { return (flags & 1) != 0; }
	public void toggleLotMode() { flags = isLotMode() ? 0 : 1; }
	
	/**
	 * Draws bars and outlines in the left two thirds, then the texts and labels. The canvas is
	 * shifted down to centre the block of rows: height 500, rowHeight 40 and 10 rows give a 50 px
	 * shift.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (rows == null || rows.length == 0) return;
		if (askGradient == null || bidGradient == null) return;
		if (rowHeight == 0) return;
		
		final int count = rows.length;
		final int mid = count / 2;
		final int minX = getWidth() / 3;
		final int maxX = getWidth() * 2 / 3;
		
		canvas.translate(0, (getHeight() - rowHeight * rows.length) / 2);
		
		if (maxVolume > 0) {
			for (int row = 0; row < count; row++) {
				// With an even count, row mid - 1 gets the solid ask highlight and row mid the
				// solid bid highlight; with 10 rows these are rows 4 and 5. An odd count has no
				// such rows.
				if (row * 2 + 2 == count) {
					fillPaint.setColor(askHighlightColor);
					fillPaint.setShader(null);
				} else if (row * 2 == count) {
					fillPaint.setColor(bidHighlightColor);
					fillPaint.setShader(null);
				} else {
					// All other rows take the ask gradient above the middle and the bid gradient
					// below it.
					fillPaint.setShader((row * 2 < count) ? askGradient : bidGradient);
				}
				
				if (rows[row] == null) continue;
				
				// A bar ends at two thirds of the width and grows left as volume rises; for
				// example, width 900 and volume 50 of a maximum 200 put its left edge at 0.75 ×
				// 300 = 225.
				canvas.drawRect((float)((1.0 - rows[row].volume / maxVolume) * minX), row * rowHeight, maxX, rowHeight * (row + 1), fillPaint);
			}
		}
		
		// Outlines the top edge of the first non-null row and the bottom edge of the last; each
		// loop stops at its first match. The bottom line is raised 1 px so it stays inside the
		// last row.
		if (count > 0) {
			for (int row = 0; row < count; row++) {
				if (rows[row] == null) continue;
				
				final double x1 = Math.max((1.0 - rows[row].volume / maxVolume), 0.0);
				
				linePaint.setColor(askSeparatorColor);
				canvas.drawLine((float)(x1 * minX), row * rowHeight, maxX, row * rowHeight, linePaint);
				
				break;
			}
			
			for (int row = 1; row <= count; row++) {
				if (rows[count - row] == null) continue;
				
				final double x1 = 1.0 - rows[count - row].volume / maxVolume;
				
				linePaint.setColor(bidSeparatorColor);
				canvas.drawLine((float)(x1 * minX), (count - row + 1) * rowHeight - 1, maxX, (count - row + 1) * rowHeight - 1, linePaint);
				
				break;
			}
		}
		
		// Upper half: between each row and the one above, it draws a horizontal line from the
		// wider bar's edge. It adds verticals along the previous row at that row's bar edge, at
		// one third and at two thirds.
		for (int row = 1; row < mid; row++) {
			if (rows[row] == null) continue;

			final double x1 = rows[row - 1] == null ? 0.0 : rows[row - 1].volume / maxVolume;
			final double x2 = rows[row].volume / maxVolume;
			
			final double xMid = Math.max(1.0 - Math.max(x1, x2), 0.0);
			
			linePaint.setColor(askSeparatorColor);

			canvas.drawLine((float)(xMid * minX), row * rowHeight, maxX, row * rowHeight, linePaint);
			canvas.drawLine((float)((1.0 - x1) * minX), row * rowHeight, (float)((1.0 - x1) * minX), (row - 1) * rowHeight, linePaint);
			canvas.drawLine(minX, row * rowHeight, minX, (row - 1) * rowHeight, linePaint);
			canvas.drawLine(maxX, row * rowHeight, maxX, (row - 1) * rowHeight, linePaint);
		}
		
		// The lower half mirrors this, but the verticals run along the current row at its own bar
		// edge.
		for (int row = mid + 1; row < count; row++) {
			if (rows[row] == null) continue;
			
			final double x1 = rows[row - 1] == null ? 0.0 : rows[row - 1].volume / maxVolume;
			final double x2 = rows[row].volume / maxVolume;
			
			final double xMid = Math.max(0, 1.0 - Math.max(x1, x2));
			
			linePaint.setColor(bidSeparatorColor);

			canvas.drawLine((float)(xMid * minX), row * rowHeight, maxX, row * rowHeight, linePaint);
			canvas.drawLine((float)((1.0 - x2) * minX), row * rowHeight, (float)((1.0 - x2) * minX), (row + 1) * rowHeight, linePaint);
			canvas.drawLine(minX, row * rowHeight, minX, (row + 1) * rowHeight, linePaint);
			canvas.drawLine(maxX, row * rowHeight, maxX, (row + 1) * rowHeight, linePaint);
		}
		
		// Two rows are needed for mid - 1 to be a valid index; the two middle rows are boxed in
		// the highlight separator colours.
		if (rows.length >= 2) {
			if (rows[mid - 1] != null) {
				final double x1 = Math.max(1.0 - rows[mid - 1].volume / maxVolume, 0.0);
				
				linePaint.setColor(askSeparatorHighlightColor);
				canvas.drawLine((float)(x1 * minX), (mid - 1) * rowHeight, (float)(x1 * minX), mid * rowHeight, linePaint);
				canvas.drawLine(maxX, (mid - 1) * rowHeight, maxX, mid * rowHeight, linePaint);
				
				canvas.drawLine((float)(x1 * minX), (mid - 1) * rowHeight, maxX, (mid - 1) * rowHeight, linePaint);
				canvas.drawLine((float)(x1 * minX), mid * rowHeight, maxX, mid * rowHeight, linePaint);
			}
			
			canvas.drawLine((float)(minX), (mid - 1) * rowHeight, (float)(minX), mid * rowHeight, linePaint);
			
			if (rows[mid] != null) {
				final double x2 = 1.0 - rows[mid].volume / maxVolume;
				
				linePaint.setColor(bidSeparatorHighlightColor);
				canvas.drawLine((float)(x2 * minX), mid * rowHeight, (float)(x2 * minX), (mid + 1) * rowHeight, linePaint);
				canvas.drawLine(maxX, mid * rowHeight, maxX, (mid + 1) * rowHeight, linePaint);
				
				canvas.drawLine((float)(x2 * minX), mid * rowHeight, maxX, mid * rowHeight, linePaint);
				canvas.drawLine((float)(x2 * minX), (mid + 1) * rowHeight, maxX, (mid + 1) * rowHeight, linePaint);
				
				canvas.drawLine((float)(minX), mid * rowHeight, (float)(minX), (mid + 1) * rowHeight, linePaint);
			}
		}
		
		// This line across the right third marks the boundary between the two halves.
		linePaint.setColor(separatorColor);
		
		canvas.drawLine(maxX, mid * rowHeight, getWidth(), mid * rowHeight, linePaint);
		
		// The shader is removed so drawRowLabels paints its fillPaint rectangles in solid colour.
		fillPaint.setShader(null);
		
		drawVolumeTexts(canvas);
		drawRowLabels(canvas);
	}
	
	/**
	 * The gradients span the left two thirds, as far as bars can reach, and are rebuilt on each
	 * size change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		
		askGradient = new LinearGradient(0, 0, w * 2 / 3, 0, askGradStart, askGradEnd, Shader.TileMode.MIRROR);
		bidGradient = new LinearGradient(0, 0, w * 2 / 3, 0, bidGradStart, bidGradEnd, Shader.TileMode.MIRROR);
	}

	/**
	 * Replaces the order list with the current terminal's orders and stamps the refresh time. With
	 * no terminal, it changes nothing, including the pending flag.
	 */
	private void loadOrders() {
		TerminalTrade terminal = Terminal.current();
		
		if (terminal == null) return;
		
		orders.clear();
		terminal.tradeOrdersGet(orders);
		
		if (pressCount == 0) invalidate();
		
		lastRefreshTime = System.currentTimeMillis();
		refreshPending = false;
	}
	
	private long lastRefreshTime = System.currentTimeMillis();
	
	private boolean refreshPending = false;
	
	/**
	 * Bound to the looper of the thread that builds the view, so delayed loads run on that thread.
	 */
	private final Handler handler = new Handler();
	
	// reloads orders at most once per 100 ms
	public void scheduleRefresh() {
		// If 100 ms have passed since the last load, it loads at once. Otherwise one load is
		// posted for 100 ms after the last; a load at 1000 and a call at 1030 give a 70 ms delay.
		// Calls in between see refreshPending and post nothing.
		long time = System.currentTimeMillis();
		
		if (lastRefreshTime + 100 <= time) {
			loadOrders();
		} else if (!refreshPending) {
			refreshPending = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadOrders();
				}
			}, lastRefreshTime + 100 - time);			
		}
	}
	
	private final List<TradeOrder> orders = new ArrayList<TradeOrder>();
	
	/**
	 * Joins a label such as "BL <volume>, SS <volume>" for every order in state 1 or 3 and of type
	 * 2 to 5 on the ticket's symbol. The order's price, rounded to its own digits, must equal the
	 * row price. Returns null when none match.
	 */
	private String orderLabel(RowBook book) {
		if (orders == null) return null;
		
		String orderText = null;
		
		for (int row = 0; row < orders.size(); row++) {
			TradeOrder order = orders.get(row);
			
			if (order.state != 1 && order.state != 3) continue;
			if (order.type != 2 && order.type != 4 &&
					order.type != 3 && order.type != 5) continue;
			
			final int orderType = order.type;
			int index = 6;
			
			switch (orderType) {
				case 2:
					index = 4;
					break;
				case 3:
					index = 2;
					break;
				case 4:
					index = 5;
					break;
				case 5:
					index = 3;
					break;
			}
			
			final double orderPrice = MathUtils.round(order.priceOpen, order.digits);

			if (source != null && orderPrice == book.price && order.symbol.equals(source.getSymbol())) {
				if (orderText == null) {
					orderText = orderTypeLabels[index] + " " + formatOrderVolume(order.volumeCurrent); 
				} else {
					orderText += ", " + orderTypeLabels[index] + " " + formatOrderVolume(order.volumeCurrent); 	
				}
			}
		}
				
		return orderText;
	}
	
	/**
	 * Uses the first order on the symbol whose unrounded open price equals the row price: types 2
	 * and 4 give the buy colour, 3 and 5 the sell colour. Other types are passed over, and black
	 * is the fallback; no state filter applies here.
	 */
	private int orderColor(RowBook book) {
		if (book == null) return Color.BLACK;
		
		for (int row = 0; row < orders.size(); row++) {
			TradeOrder order = orders.get(row);

			if (source != null && order.priceOpen == book.price && order.symbol.equals(source.getSymbol())) {
				switch (order.type) {
					case 2:
					case 4:
						return buyTextColor;
					case 3:
					case 5:
						return sellTextColor;
					default:
				}
			}
		}
		
		return Color.BLACK;
	}
	

	/**
	 * Consumes every event. A press counts only on an icon region of a row inside the centred
	 * block while the ticket volume is positive. It then highlights that row's right third in the
	 * colour for the icon pressed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null) return true;
		if (rows == null) return true;
		if (!isEnabled()) return true;
		
		// The same vertical shift onDraw applies, so y maps to the row drawn under the finger; a
		// shift of 50, rowHeight 40 and y 170 give row 3.
		final float midY = (getHeight() - rowHeight * rows.length) / 2;
		
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if ((pressedRegion = regionAt((int)event.getX())) == 0) return true;
			
			if (source == null || source.getVolume() <= 0) return true;
			
			pressedRow = (int)((event.getY() - midY) / rowHeight);
			
			if (pressedRow < 0) { 
				pressedRow = Integer.MIN_VALUE;
				return true;
			}
			
			if (pressedRow >= rows.length) { 
				pressedRow = Integer.MIN_VALUE;
				return true;
			}
						
			// Stored relative to the middle row; drawRowLabels and the release check add
			// rows.length / 2 back.
			pressedRow -= rows.length / 2;
			
			if (pressedRegion == 1) {
				highlightColor = slColor;
			} else {
				highlightColor = bsColor;
			}
			
			pressCount++;
			invalidate();
		}
		
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				final int releasedRegion = regionAt((int)event.getX());
				final int releasedRow = (int)((event.getY() - midY ) / rowHeight);
				
				// The order is sent only if the release lands on the same region and row as the
				// press. The sell icon sends through placeBidOrder, the buy icon through
				// placeAskOrder.
				if (releasedRegion == pressedRegion && releasedRow == pressedRow + rows.length / 2) {
					if (releasedRegion == 1) {
						placeBidOrder(releasedRow);
					} else {
						placeAskOrder(releasedRow);
					}
				}
			}
			// Up and cancel both end a press; the highlight is cleared and redrawn once no press
			// remains.
			if (pressCount > 0) pressCount--;
			
			if (pressCount == 0) {
				highlightColor = 0;
				pressedRow = Integer.MIN_VALUE;				
				invalidate();
			}
		}
		
		return true;
	}

	public void setBooks(OrderTicket o) {
		source = o;
	}
	
	/**
	 * Keeps the given array, recomputes maxVolume from the non-null rows (0 when there are none),
	 * then refreshes orders and redraws.
	 */
	public void setDrawableData(RowBook []value) {
		rows = value;
		maxVolume = 0;
		if (rows != null) {
			for (int row = 0; row < rows.length; row++) {
				if (rows[row] == null) continue;
				
				if (maxVolume < rows[row].volume) {
					maxVolume = rows[row].volume;
				}
			}
		}
		
		scheduleRefresh();
		invalidate();
	}
	
	/**
	 * Only a changed height triggers an order refresh and a redraw.
	 */
	public void setRowHeight(int value) {
		if (rowHeight != value) {
			rowHeight = value;
			scheduleRefresh();
			invalidate();
		}
	}
}
