/*
 * Builds display text for trade requests and their results. getStopLossPoints and
 * getTakeProfitPoints turn a position's price distance to its stop or target into a tick or point
 * count. describeTrade first writes a request line chosen by action code. Action 6 with a position
 * and action 7 with an order show old and new values with arrow images between them. Action 10
 * shows a coloured type and volume, and any other action gives a generic line. The transaction
 * type then keeps, prefixes, replaces or empties that text, and any result comment is appended
 * last.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.types.TradeResult;

public final class TradeDescriptions {
	
	/**
	 * Returns Long.MAX_VALUE when there is no volume or no stop. Example: action 0, priceClose
	 * 1.2050, sl 1.2000, tick size 0.0001 gives 0.0050 / 0.0001 = 50. Actions other than 0 and 1
	 * leave diff at 0.
	 */
	public static long getStopLossPoints(TradePosition value) {
		if (value.volume==0 || value.sl==0)
			return Long.MAX_VALUE;
		double diff = 0.0;
		switch (value.action) {
			case 0:
				diff = value.priceClose - value.sl;
				break;
			case 1:
				diff = value.sl - value.priceClose;
				break;
		}
		// Tick size is used when it is non-zero, otherwise the point size. The ratio goes to
		// MathUtils.round with 0 digits and is then cast to long.
		return (long) ((value.tradeTickSize != 0.0) ? MathUtils.round(diff / value.tradeTickSize, 0) : MathUtils.round(diff / value.point, 0));
	}
	
	/**
	 * Same as getStopLossPoints with the signs swapped, so a target on the profitable side gives a
	 * positive count for both action 0 and action 1.
	 */
	public static long getTakeProfitPoints(TradePosition value) {
		if (value.volume==0 || value.tp==0)
			return Long.MAX_VALUE;
		double diff = 0.0;
		switch (value.action) {
			case 0:
				diff = value.tp - value.priceClose;
				break;
			case 1:
				diff = value.priceClose - value.tp;
				break;
		}
		return (long) ((value.tradeTickSize != 0.0) ? MathUtils.round(diff / value.tradeTickSize, 0) : MathUtils.round(diff / value.point, 0));
	}
	
	/**
	 * Returns an empty builder when the result carries no request. The later switch may swap in
	 * descriptionBuilder, so the object returned need not be the one written here.
	 */
	public static SpannableStringBuilder describeTrade(Context context, int transactionType, TradeResult result, TradePosition position, TradeOrder order) {
		SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (result.action == null)
			return builder;
		int addStart;
		final String arrow = " -> ";
		// the arrow image covers the "->" characters of the arrow text
		if (result.action.action == 6 && position != null) {
			builder.append(TradeAction.getAction(result.action.action)).
				append((result.action.position != 0) ? " #"+String.valueOf(result.action.position) : "").
				append(" ").
				append(TradeOrder.getType(result.action.type)).
				append(" ");
			builder.append(NumberFormatter.formatVolume(position.volume, true)).
				append(' ').
				append(result.action.symbol).
				append(' ');
			builder.append("\nsl: ").
				append(NumberFormatter.formatPrice(position.sl, position.digits, 0)).
				append(arrow);
			// length()-3 to length()-1 covers "->" in " -> " and leaves the trailing space. The
			// span must therefore be set right after the arrow is appended and before the new
			// value.
			builder.setSpan(new ImageSpan(context, R.drawable.ic_text_arrow, DynamicDrawableSpan.ALIGN_BASELINE), builder.length()-3, builder.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(NumberFormatter.formatPrice(result.action.sl, position.digits, 0));
			builder.append("\ntp: ").
				append(NumberFormatter.formatPrice(position.tp, position.digits, 0)).
				append(arrow);
			builder.setSpan(new ImageSpan(context, R.drawable.ic_text_arrow, DynamicDrawableSpan.ALIGN_BASELINE), builder.length()-3, builder.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(NumberFormatter.formatPrice(result.action.tp, position.digits, 0)).
				append("\n");
		}
		else if (result.action.action == 7 && order != null) {
			builder.append(TradeAction.getAction(result.action.action)).
				append(" order #").
				append(String.valueOf(order.order)).
				append(" ").
				append(NumberFormatter.formatVolume(order.volumeCurrent, true)).
				append(' ').
				append(result.action.symbol).
				append('\n');
			builder.append("\nprice: ").
				append(NumberFormatter.formatPrice(order.priceOpen, order.digits, 0)).
				append(arrow);
			builder.setSpan(new ImageSpan(context, R.drawable.ic_text_arrow, DynamicDrawableSpan.ALIGN_BASELINE), builder.length()-3, builder.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(NumberFormatter.formatPrice(result.action.price, order.digits, 0));
			// Only order types 6 and 7 get a trigger price line.
			switch (order.type) {
				case 6:
				case 7:
					builder.append("\ntrigger price: ").
						append(NumberFormatter.formatPrice(order.priceTrigger, order.digits, 0)).
						append(arrow);
					builder.setSpan(new ImageSpan(context, R.drawable.ic_text_arrow, DynamicDrawableSpan.ALIGN_BASELINE), builder.length()-3, builder.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.append(NumberFormatter.formatPrice(result.action.triggerPrice, order.digits, 0));
				break;
			}
			builder.append("\nsl: ").
				append(NumberFormatter.formatPrice(order.sl, order.digits, 0)).
				append(arrow);
			builder.setSpan(new ImageSpan(context, R.drawable.ic_text_arrow, DynamicDrawableSpan.ALIGN_BASELINE), builder.length()-3, builder.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(NumberFormatter.formatPrice(result.action.sl, order.digits, 0));
			builder.append("\ntp: ").
				append(NumberFormatter.formatPrice(order.tp, order.digits, 0)).
				append(arrow);
			builder.setSpan(new ImageSpan(context, R.drawable.ic_text_arrow, DynamicDrawableSpan.ALIGN_BASELINE), builder.length()-3, builder.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(NumberFormatter.formatPrice(result.action.tp, order.digits, 0)).
				append("\n");
		}
		else if (result.action.action == 10) {
			// addStart marks where the type text begins, so the colour span covers the type alone.
			addStart = builder.length();
			builder.append(TradeOrder.getType(result.action.type).toUpperCase());
			Resources r = context.getResources();
			if (r != null) {
				// types 0, 2, 4 and 6 get the buy colour
				switch (result.action.type) {
					case 0:
					case 2:
					case 4:
					case 6:
						builder.setSpan(new ForegroundColorSpan(r.getColor(R.color.buy_text)), addStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
						
					default:
						builder.setSpan(new ForegroundColorSpan(r.getColor(R.color.sell_text)), addStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
				}
			}
			// The second volume argument is requested minus result volume: 1.0 requested with
			// result.volume 0.4 passes 1.0 and 0.6.
			builder.append(" ").
				append(NumberFormatter.formatFilledVolume(result.action.volume, result.action.volume - result.volume)).
				append("\n").
				append(result.action.symbol);
			if (result.action.action == 5)
				builder.append(" at ").append(NumberFormatter.formatPrice(result.action.price, result.digits, 0));
			else if (result.price == 0.0)
				builder.append(" by market");
			else
				builder.append(" at ").append(NumberFormatter.formatPrice(result.price, result.digits, 0));
		}
		else {
			// A zero request price prints "market" instead of a number.
			builder.append(TradeAction.getAction(result.action.action)).
				append((result.action.position != 0) ? " #" + String.valueOf(result.action.position) : "").
				append(" ").
				append(TradeOrder.getType(result.action.type).toUpperCase()).
				append(" ");
			builder.append(result.action.symbol).
				append(" at ");
			if (result.action.price != 0.0)
				builder.append(NumberFormatter.formatPrice(result.action.price, result.digits, 0));
			else
				builder.append("market");
		}
		// Types 10001, 10002, 10003 and 10008 keep the request text as built. Any type not listed
		// falls to default and switches to the still-empty descriptionBuilder, so only the comment
		// can appear.
		switch (transactionType) {
			case 10001:
			case 10002:
			case 10003:
			case 10008:
				break;
				
			case 10006:
				descriptionBuilder.append("rejected ").
					append(builder);
				// The prefixed copy becomes the builder, so the comment below is appended after
				// "rejected ...".
				builder = descriptionBuilder;
				break;
			
			case 10009:
			case 10010:
				if ((result.action.action == 6) || (result.action.action == 7))
					builder.append(" done");
				else if (result.action.action == 10) {
					// For action 10 the request text is dropped and replaced by the formatted
					// string built from both position ids.
					descriptionBuilder.append(context.getString(R.string.request_close_by, result.action.position, result.action.position_by));
					builder = descriptionBuilder;
				}
				else {
					// Other completed actions are rebuilt from the result's fill data, using the
					// same colouring rule as the action 10 request line.
					addStart = descriptionBuilder.length();
					descriptionBuilder.append(TradeOrder.getType(result.action.type).toUpperCase());
					Resources r = context.getResources();
					if (r != null) {
						switch (result.action.type) {
							case 0:
							case 2:
							case 4:
							case 6:
								descriptionBuilder.setSpan(new ForegroundColorSpan(r.getColor(R.color.buy_text)), addStart, descriptionBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
								
							default:
								descriptionBuilder.setSpan(new ForegroundColorSpan(r.getColor(R.color.sell_text)), addStart, descriptionBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
						}
					}
					descriptionBuilder.append(" ").
						append(NumberFormatter.formatFilledVolume(result.action.volume, result.action.volume - result.volume)).
						append("\n").
						append(result.action.symbol).
						append(" at ");
					if (result.action.action == 5)
						descriptionBuilder.append(NumberFormatter.formatPrice(result.action.price, result.digits, 0));
					else if (result.price == 0.0)
						descriptionBuilder.append("market");
					else
						descriptionBuilder.append(NumberFormatter.formatPrice(result.price, result.digits, 0));
					// The order number from the result ends the text, before any comment.
					descriptionBuilder.append("\n#").
						append(String.valueOf(result.order)).
						append(" ")
						;
					builder = descriptionBuilder;
				}
				break;
				
			default:
				builder = descriptionBuilder;
				break;
		}
		// Goes on whichever builder was chosen above; for an unlisted transaction type the output
		// can be just "\n(comment)".
		if (!TextUtils.isEmpty(result.comment))
			builder.append("\n(").append(result.comment).append(")");
		return builder;
	}
}
