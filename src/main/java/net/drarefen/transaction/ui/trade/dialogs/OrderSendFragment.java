/*
 * Shows the progress and outcome of one trade request. onCreate builds a TradeRequest from the
 * "trade_transaction" argument with this fragment as callback, and looks up the related position
 * and order. OnTradeRequestUpdate moves each update onto the UI thread: intermediate states only
 * update the status text, and the final one runs showResult. showResult records success in
 * resultOk, which the copy menu and the delayed done action read; success swaps the icon and
 * offers copying the result text, while failure shows an error icon and goes back after 500 ms.
 * The done button, the content area and the delayed action all leave through handleDoneAction.
 */
package net.drarefen.transaction.ui.trade.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.notification.SoundPlayer;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.types.TradeResult;
import net.drarefen.transaction.ui.common.BaseFragment;

import unnamed.DeviceUtils;
import unnamed.TradeDescriptions;

/**
 * Fragment with progress and result of trade operation
 */

public class OrderSendFragment extends BaseFragment implements View.OnClickListener,
                                                               TradeRequest.Callback {
	/**
	 * Looked up in onCreate; order stays null when the action's order is 0. Both feed the result
	 * description, and order also feeds the title.
	 */
	private TradeOrder order;
	private TradePosition position;
	private TradeRequest orderSender;
	/**
	 * Set by showResult; read by the copy menu item and by the delayed done action.
	 */
	private boolean resultOk = false;
	private Handler handler = new Handler();
	private int titleRes = R.string.new_order;
	/**
	 * Description text of a successful result; the copy menu item puts it on the clipboard and
	 * does nothing while it is null.
	 */
	private CharSequence orderInfo;

	public OrderSendFragment() {
		super(2);
	}

	private void handleDoneAction() {
		// Tablets return to the root screen; phones go to the screen named in "parent_fragment".
		if (DeviceUtils.isTablet()) {
			showRoot();
		} else {
			Bundle arguments = getArguments();
			MainScreen mainScreen;
			String parentName = arguments.getString("parent_fragment");
			try {
				mainScreen = MainScreen.valueOf(parentName);
			} catch (RuntimeException ignored) {
				mainScreen = MainScreen.TRADE;
			}
			runAction(mainScreen);
		}
	}

	private void showResult(int code, TradeResult result) {
		// resultOk is set here, before the menu refresh below, because addMenuItems reads it to
		// decide on the copy item.
		boolean isSuccess = updateRequestState(code, result);
		resultOk = isSuccess;

		final Activity activity = getActivity();
		refreshOptionsMenu();
		View root = getView();
		if (root != null) {
			View spinnerProgress = root.findViewById(R.id.spinner_progress);
			if (spinnerProgress != null) {
				spinnerProgress.setVisibility(View.GONE);
			}
			View statusView = root.findViewById(R.id.icon);
			if (statusView != null && isSuccess) {
				statusView.setBackground(new IconTinter(getMainActivity())
						.tintDrawable(
								R.drawable.ic_order_done,
								R.color.indicator_green));
			}
		}

		if (!isSuccess && root != null) {
			final View statusView = root.findViewById(R.id.icon);
			if (statusView != null) {
				statusView.setBackground(new IconTinter(getMainActivity())
						.tintDrawable(
								R.drawable.ic_order_error,
								R.color.indicator_red));
			}

			// The 500 ms delay leaves the error icon and text visible briefly before handleBack.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handleBack();
				}
			}, 500);
		}
		if (isSuccess && root != null) {
			Button doneButton = root.findViewById(R.id.button_done);
			doneButton.setText(R.string.button_done);
		}
		if (activity != null) {
			SoundPlayer.playSound(isSuccess ? 0 : 1, activity);
		}

		updateTitle();
	}
	private boolean updateRequestState(int code, TradeResult result) {
		View root = getView();
		// Without a view the request counts as failed, so showResult sets resultOk to false and no
		// done action follows.
		if (root == null) {
			return false;
		}

		boolean isSuccess = true;
		TextView codeMessage = root.findViewById(R.id.request_state);
		if (codeMessage != null) {
			// Codes 10008, 10003, 10009, 10010, 10001 and 10002 keep isSuccess true and get their
			// own status text; any other code is a failure.
			switch (code) {
				case 10008:
					codeMessage.setText(R.string.request_placed); break;
				case 10003:
					codeMessage.setText(R.string.request_in_process);
					break;
				case 10009:
					codeMessage.setText(R.string.request_done);
					break;
				case 10010:
					codeMessage.setText(R.string.request_done_partially);
					break;
				case 10001:
					codeMessage.setText(R.string.request_in_way);
					break;

				case 10002:
					codeMessage.setText(R.string.request_accepted); break;
				default:
					isSuccess = false;
					// code 10004 fails without an error text
					if (code != 10004) {
						codeMessage.setText(getString(TradeResult.getError(code)));
					}
			}
		}

		TextView resultInfoMessage = root.findViewById(R.id.request_result_info);
		// Only a successful result with an action fills orderInfo; a failed one hides the info
		// line instead.
		if (resultInfoMessage != null && result != null && result.action != null) {
			if (isSuccess) {
				orderInfo = TradeDescriptions.describeTrade(getActivity(), code, result, position, order);
				resultInfoMessage.setText(orderInfo);
			}
			else {
				resultInfoMessage.setVisibility(View.GONE);
			}
		}

		return isSuccess;
	}
	private void updateTitle() {
		TradeOrder order = this.order;
		if (order != null && !TextUtils.isEmpty(order.symbol)) {
			StringBuilder title = new StringBuilder(order.symbol);
			// A type of Integer.MAX_VALUE leaves the title as the symbol alone; with no order or
			// symbol, the resource title chosen in onCreate is used.
			if (order.type < Integer.MAX_VALUE) {
				title.append(", ").append(TradeOrder.getType(order.type));
			}
			setTitle(title.toString());
		}
		else {
			setTitleRes(titleRes);
		}
	}

	@Override
	public void OnTradeRequestUpdate(TradeRequest request, final boolean done, final int code,
	                          final TradeResult result) {
		// Updates that arrive after the fragment is detached are dropped, since getActivity would
		// then give null.
		if (!isAdded())
			return;

		final Activity activity = getActivity();

		// UI work goes through runOnUiThread so it runs on the main thread whichever thread
		// delivers the update.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (done) {
					showResult(code, result);
				}
				else {
					updateRequestState(code, result);
				}
			}
		});

		// A final result triggers the done action 2000 ms later only when it succeeded. A failure
		// goes back on its own.
		if (done && handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// resultOk is read when the runnable runs, so it sees the value showResult
					// stored.
					if (resultOk) {
						handleDoneAction();
					}
				}
			}, 2000);
		}
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		if (resultOk) {
			MenuItem copyInfo = menu.add(0, R.id.menu_copy,
					1, R.string.copy_to_clipboard);
			copyInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			copyInfo.setIcon(loadIconDrawable(R.drawable.ic_copy));
		}
	}

	@Override
	public String getScreenTitle() {
		return "order_send";
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.button_done) {
			handleDoneAction();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TerminalTrade terminal = Terminal.current();
		Bundle arguments = getArguments();
		if (terminal == null || arguments == null) {
			return;
		}

		TradeAction transactionAction = arguments.getParcelable("trade_transaction");
		if (transactionAction == null) {
			return;
		}

		// If the terminal, arguments or action are missing, this is never reached, orderSender
		// stays null and onStart skips republish.
		orderSender = TradeRequest.create(this, transactionAction);
		// Close actions use position_close and actions 7 and 6 use position_modify; everything
		// else keeps new_order.
		if (transactionAction.isClose()) {
			titleRes = R.string.position_close;
		}
		else if (transactionAction.action == 7
				|| transactionAction.action == 6) {
			titleRes = R.string.position_modify;
		}
		position = terminal.tradePositionGet(transactionAction.symbol, transactionAction.position);
		if (transactionAction.order != 0) {
			order = terminal.tradeOrderGet(transactionAction.order);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order_send, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != R.id.menu_copy) {
			return super.onOptionsItemSelected(item);
		}
		Activity activity = getActivity();
		if (activity == null) return false;
		// orderInfo is only set after a successful result, so copying returns false before then.
		CharSequence copyText = orderInfo;
		if (copyText == null) {
			return false;
		}

		NumberFormatter.copyToClipboard(activity, copyText.toString());
		Toast toast = Toast.makeText(activity, R.string.order_info_was_copied_to_clipboard, Toast.LENGTH_LONG);
		if (toast != null) toast.show();

		return true;
	}
	@Override
	public void onStart() {
		super.onStart();
		unlockDrawerHideBottomBar();
		updateTitle();
		// Asks the request to republish on every start; it is null when onCreate returned early.
		if (orderSender != null) {
			orderSender.republish();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		View button = view.findViewById(R.id.button_done);
		if (button != null) {
			button.setOnClickListener(this);
		}

		View statusView = view.findViewById(R.id.icon);
		if (statusView != null) {
			// Starts with the blue processing icon until showResult replaces it.
			statusView.setBackground(new IconTinter(getMainActivity())
					.tintDrawable(
							R.drawable.ic_processing,
							R.color.blue_4));
		}

		updateTitle();
		// Tapping anywhere in the content also runs the done action, even before a result arrives.
		view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleDoneAction();
			}
		});
	}
}
