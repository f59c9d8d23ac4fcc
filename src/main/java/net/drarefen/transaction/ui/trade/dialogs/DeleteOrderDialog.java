/*
 * Asks the user to confirm deleting the order described by the TradeAction in the "transaction"
 * argument. onCreateDialog builds the message from that action and, when the current terminal
 * still returns the order, from its initial volume and open price. The positive button calls
 * onClick, which sends the action as a TradeRequest with this dialog as callback.
 * OnTradeRequestUpdate then plays a sound for success codes, or shows the error text as a toast
 * and plays the other sound.
 */
package net.drarefen.transaction.ui.trade.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.notification.SoundPlayer;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradeResult;

/**
 * Delete trade order confirmation dialog
 */

public class DeleteOrderDialog extends DialogFragment implements DialogInterface.OnClickListener,
                                                                 TradeRequest.Callback {
	/**
	 * Set in onClick from the activity and held weakly, so a late result does not keep the
	 * activity alive; the callback does nothing once it is cleared.
	 */
	private WeakReference<Context> contextRef;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Bundle arguments = getArguments();
		Terminal terminal = Terminal.current();
		if (!arguments.containsKey("transaction")) {
			throw new IllegalArgumentException();
		}
		if (terminal == null) {
			return;
		}

		contextRef = new WeakReference<Context>(getActivity());

		// The request is not kept here. Its result comes back through OnTradeRequestUpdate.
		TradeRequest.create(this, (TradeAction) arguments.getParcelable("transaction"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();

		Bundle arguments = getArguments();
		// Both this method and onClick throw when the argument is absent, so the dialog must be
		// created with it.
		if (!arguments.containsKey("transaction")) {
			throw new IllegalArgumentException();
		}

		TradeAction transaction = (TradeAction) arguments.getParcelable("transaction");

		TerminalTrade terminal = Terminal.current();
		TradeOrder order = terminal != null ? terminal.tradeOrderGet(transaction.order) : null;
		// Builds "#<order> <type> <volume> <symbol>"; the volume and its trailing space are left
		// out when the terminal does not return the order.
		StringBuilder orderInfo = new StringBuilder();
		orderInfo.append('#').append(transaction.order).append(' ')
			.append(TradeOrder.getType(transaction.type))
			.append(' ');
		if (order != null) {
			NumberFormatter.appendVolume(orderInfo, order.volumeInitial, false);
			orderInfo.append(' ');
		}
		orderInfo.append(transaction.symbol);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The price argument is a formatted string, or 0.0 when the order is unknown.
		builder.setMessage(getString(R.string.delete_order_prompt,
			orderInfo.toString(),
			order != null ? NumberFormatter.formatPrice(order.priceOpen, order.digits, 0) : 0.0));
		builder.setTitle(R.string.order_delete);
		builder.setPositiveButton(R.string.delete, this);
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void OnTradeRequestUpdate(TradeRequest request, boolean done, int code, TradeResult result) {
		// Intermediate updates are ignored; only the final result gets feedback.
		if (!done) {
			return;
		}

		Context context = contextRef == null ? null : contextRef.get();
		if (context == null) {
			return;
		}

		switch (code) {
		// These six codes count as success, the same set OrderSendFragment treats as accepted
		// states; any other code shows its error text as a toast.
		case 10001:
		case 10002:
		case 10003:
		case 10008:
		case 10009:
		case 10010:
			SoundPlayer.playSound(0, context);
			break;
		default:
			Resources resources = context.getResources();
			if (resources == null) {
				return;
			}

			String message = resources.getString(TradeResult.getError(code));
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			SoundPlayer.playSound(1, context);
		}
	}
}
