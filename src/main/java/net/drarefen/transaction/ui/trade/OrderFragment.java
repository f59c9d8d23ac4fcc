/*
 * Drives an order-entry screen that fills the inherited tradeTransaction from spinners and buttons
 * and hands it to submitOrder, or for action 1 to a two-step quote request. Behaviour depends on
 * mode, read from the "action" argument in onCreateView, and on tradeTransaction.action, which
 * selectOrderType sets from the chosen order-type item and which decides row visibility and click
 * handling. Each input change goes through onAmountChanged or onItemSelected into onRecordUpdated,
 * which enables each button only when terminal.tradeCheckAction accepts a probed copy of the
 * transaction. Quote requests are matched by lastRequestId in tradeEventListener and expire
 * through quoteTimeout posted on handler; the listener is subscribed in onResume and removed in
 * onPause together with any pending timeout.
 */
package net.drarefen.transaction.ui.trade;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.tools.Journal;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.terminal.TerminalSymbols;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.types.TradeResult;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.transaction.ui.trade.dialogs.ExpirationAdapter;
import net.drarefen.transaction.ui.trade.dialogs.FillPolicyAdapter;
import net.drarefen.transaction.ui.trade.dialogs.OrderTypeAdapter;
import net.drarefen.transaction.ui.trade.dialogs.SymbolAdapter;
import net.drarefen.transaction.ui.trade.widgets.AmountEdit;
import net.drarefen.transaction.ui.trade.widgets.AmountSpinner;
import net.drarefen.transaction.ui.trade.widgets.PriceSpinner;
import net.drarefen.transaction.ui.widgets.DateTimePicker;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;
import unnamed.ListPopup;
import unnamed.VolumeConverter;

/**
 * Registers itself as the listener for its spinners, buttons, amount edits and the date picker, so
 * every callback below routes back into the shared tradeTransaction and previewAction state.
 */
public class OrderFragment extends BaseOrderFragment implements
		AdapterView.OnItemSelectedListener, MessageHandler,
		AmountEdit.OnAmountChangeListener,
		PriceSpinner.InitValueProvider,
		View.OnClickListener, DateTimePicker.OnDateTimeSetListener {
	/**
	 * Set only in onCreateView and fixed for the life of the view. Mode 1 swaps buy/sell for the
	 * close button and caps volume at the transaction volume. Mode 4 locks volume and forces
	 * action 6 or 7. Modes 0 and 5 keep the order-type row visible.
	 */
	private int mode = 0;// 0=create, 1=close, 4=modify, 5=copy
	private DateTimePicker expirationPicker = null;
	/**
	 * Zero means no expiry has been picked yet. onItemSelected opens the picker only while this is
	 * zero, and onDateTimeSet ignores a zero once a time is held.
	 */
	private long expirationTime = 0;// expiration time
	private MetaTraderSpinner orderTypeSpinner = null;
	private AmountSpinner volumeSpinner = null;
	private PriceSpinner stopLossSpinner = null;
	private PriceSpinner takeProfitSpinner = null;
	private PriceSpinner deviationSpinner = null;
	private PriceSpinner priceSpinner = null;
	private PriceSpinner triggerPriceSpinner = null;
	private MetaTraderSpinner expirationSpinner = null;
	private MetaTraderSpinner fillPolicySpinner = null;
	/**
	 * Scratch clone rebuilt by each onRecordUpdated call, so type and price can be probed per
	 * button without touching tradeTransaction; updateCloseButton reads only its action.
	 */
	private TradeAction previewAction;
	/**
	 * Seconds, copied from info.tradeInstantTimeout in applySymbolInfo; onTradeResult multiplies
	 * it by 1000, so 5 becomes a 5000 ms delay.
	 */
	private int instantTimeout = 0;
	private Button buyButton = null;
	private Button sellButton = null;
	private Button closeButton = null;
	private View placeButton = null;
	private View requestButton = null;
	private View modifyButton = null;
	private SymbolAdapter symbolAdapter;
	private OrderTypeAdapter orderTypeAdapter;
	private ExpirationAdapter expirationAdapter;
	private FillPolicyAdapter fillPolicyAdapter;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment; it only
	 * carries quoteTimeout.
	 */
	private final Handler handler = new Handler();
	/**
	 * Id returned by tradeRequestSend for the latest quote request; events carrying any other id
	 * are dropped, and it is reset to 0 when the send returns a negative value.
	 */
	private int lastRequestId;
	/**
	 * Expires a received quote: clears it, unlocks volume and type and shows error 10020 if the
	 * view still exists, clears requestPending and brings the request bar back. It is posted by
	 * onTradeResult, and selectOrderType and onResume also call run() directly when a quote is
	 * held, which expires it at once.
	 */
	private final Runnable quoteTimeout = new Runnable() {
		@Override
		public void run() {
			setQuotes(0, 0, false);
			if (getView() != null) {
				requestButton.setEnabled(true);
				volumeSpinner.setEnabled(true);
				orderTypeSpinner.setEnabled(true);
				showRequestError(10020);
			}
			// With requestPending false, sendDeal returns early, so buy or sell after expiry does
			// nothing until a new request is sent.
			requestPending = false;
			refreshOptionsMenu();
			setRequestVisible(true);
		}
	};
	private double bidPrice;
	private double askPrice;
	private boolean requestPending = false;
	/**
	 * Receives events published on channel 27 while resumed. tradeResultGet is called for every
	 * matching id before the code is examined, and its result is not used here.
	 */
	private final MessageHandler tradeEventListener = new MessageHandler() {

		@Override
		public void onMessage(int code, int requestId, Object param) {
			if (requestId != lastRequestId) {
				return;
			}
			TerminalTrade terminal = Terminal.current();
			if (terminal != null) {
				terminal.tradeResultGet(requestId);
			}
			// Code 10005 carries the TradeResult with the quote. 10002 and 10003 only change the
			// status text. 10001 and 10008 are ignored. Any other code is shown as an error text
			// through TradeAction.getError.
			switch (code) {
			case 10005:
				onTradeResult((TradeResult) param);
				break;
			case 10002:
				showRequestPending();
				break;
			case 10003:
				showRequestProcessing();
				break;
			case 10001:
			case 10008:
				break;
			default:
				showRequestError(code);
				break;
			}
		}
	};

	/**
	 * Applies the corrections that applySymbolInfo deferred with setDeferCorrectEnabled, so the
	 * stop values are settled before a click turns them into an order.
	 */
	private void resetStopSpinners() {
		stopLossSpinner.applyDeferredCorrection();
		takeProfitSpinner.applyDeferredCorrection();
	}

	private void showRequestPending() {
		View root = getView();
		if (root == null) {
			return;
		}
		TextView requestState;
		requestState = (TextView) root.findViewById(R.id.request_state);
		if (requestState != null) {
			requestState.setText(R.string.request_in_way);
		}
		setViewVisible(R.id.request_status_row, true);
	}

	/**
	 * Restores the inputs after a failed or expired request and puts the error text in place of
	 * the request row. The status row stays visible and the nav bar is hidden only for action 1.
	 * requestPending is cleared here too, so the menu refresh at the end re-enables the symbol
	 * item.
	 */
	private void showRequestError(int code) {
		View root = getView();
		if (root == null) {
			return;
		}
		boolean instant = tradeTransaction.action == 1;
		volumeSpinner.setEnabled(true);
		orderTypeSpinner.setEnabled(true);
		TextView requestState = (TextView) root.findViewById(R.id.request_state);
		if (requestState != null) {
			requestState.setText(TradeAction.getError(getActivity(), code));
			requestState.setGravity(Gravity.CENTER);
			requestState.setVisibility(View.VISIBLE);
			setViewVisible(R.id.request_row, false);
			setViewVisible(R.id.request_status_row, instant);
		}
		View view = root.findViewById(R.id.spinner_progress);
		if (view != null)
			view.setVisibility(View.GONE);
		requestPending = false;
		requestButton.setEnabled(true);
		if (instant) {
			setViewVisible(R.id.nav_bar, false);
		}
		refreshOptionsMenu();
	}

	private void showRequestWaiting() {
		TextView requestState;
		View root = getView();
		if (root == null) {
			return;
		}
		requestState = (TextView) root.findViewById(R.id.request_state);
		if (requestState != null)
			requestState.setText(R.string.request_in_way);
	}

	/**
	 * Stores and shows the quoted bid and ask, then locks volume and type so the deal matches what
	 * was quoted. The request bar is swapped for the nav bar holding buy and sell.
	 */
	private void onTradeResult(TradeResult result) {
		View root = getView();
		if (root == null) {
			return;
		}
		bidPrice = result.bid;
		askPrice = result.ask;
		setQuotes(result.bid, result.ask, true);
		View view = root.findViewById(R.id.spinner_progress);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		setViewVisible(R.id.request_status_row, false);
		volumeSpinner.setEnabled(false);
		orderTypeSpinner.setEnabled(false);
		setRequestVisible(false);
		// Removing first keeps a second result from leaving two timers; with instantTimeout 0 the
		// timeout fires on the next loop pass.
		handler.removeCallbacks(quoteTimeout);
		handler.postDelayed(quoteTimeout, instantTimeout * 1000);
	}

	private void showRequestProcessing() {
		View root = getView();
		if (root == null) {
			return;
		}
		TextView requestState = (TextView) root.findViewById(R.id.request_state);
		if (requestState != null) {
			requestState.setText(R.string.request_in_process);
		}
	}

	/**
	 * First step of action 1: sends a fresh TradeAction holding only symbol, volume, action 0 and
	 * a type of 0 for buy or 1 for sell. onClick passes buy as type != 0.
	 */
	private void sendRequest(boolean buy) {
		View root = getView();
		TerminalTrade terminal = Terminal.current();
		if (terminal == null || root == null) {
			return;
		}
		// Drops the old quote so onResume and selectOrderType do not expire or reuse it while the
		// new request is in flight.
		bidPrice = 0;
		askPrice = 0;
		TradeAction request = new TradeAction();
		request.symbol = tradeTransaction.symbol;
		request.volume = tradeTransaction.volume;
		request.action = 0;
		request.type = buy ? 0 : 1;
		lastRequestId = terminal.tradeRequestSend(request);
		// A negative return carries an error code, so a return of -N is shown as error N and no
		// request is treated as pending.
		if (lastRequestId < 0) {
			showRequestError(-lastRequestId);
			lastRequestId = 0;
		} else {
			// Set before refreshOptionsMenu so addMenuItems disables the symbol item while the
			// request runs.
			requestPending = true;
			setViewVisible(R.id.request_status_row, true);
			setViewVisible(R.id.request_row, false);
			volumeSpinner.setEnabled(false);
			orderTypeSpinner.setEnabled(false);
			requestButton.setEnabled(false);
			View view = root.findViewById(R.id.request_status);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			view = root.findViewById(R.id.spinner_progress);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			view = root.findViewById(R.id.hint);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			showRequestWaiting();
			refreshOptionsMenu();
		}
	}

	/**
	 * Builds an action 4 order: in close mode stops are cleared, type is 0 for buy and 1 for sell,
	 * and the price is the ask for type 0 and the bid for type 1, all before submitOrder.
	 */
	private void prepareCloseOrder(boolean buy) {
		if (this.tradeTransaction == null){
			return;
		}
		this.tradeTransaction.action = 4;
		// reset stop loss and take profit
		if (mode == 1) {// close
			this.tradeTransaction.sl = 0;
			this.tradeTransaction.tp = 0;
		}
		if (buy) {
			this.tradeTransaction.type = 0;
		} else {
			this.tradeTransaction.type = 1;
		}
		this.tradeTransaction.price = this.tradeTransaction.type == 0 ? selectedRecord
				.getAsk() : selectedRecord.getBid();
		submitOrder();
	}

	/**
	 * Builds an action 2 deal with the same type and price rule as prepareCloseOrder, then calls
	 * resetStopsForAction, the same step onRecordUpdated applies when probing, so the submitted
	 * deal matches the one the button was enabled for.
	 */
	private void prepareInstantDeal(boolean buy) {
		if (tradeTransaction == null || selectedRecord == null)
			return;
		tradeTransaction.action = 2;
		// reset stop loss and take profit
		if (mode == 1) {// close
			tradeTransaction.sl = 0;
			tradeTransaction.tp = 0;
		}
		if (buy) {
			tradeTransaction.type = 0;
		} else {
			tradeTransaction.type = 1;
		}
		tradeTransaction.price = tradeTransaction.type == 0 ? selectedRecord
				.getAsk() : selectedRecord.getBid();
		resetStopsForAction(tradeTransaction);
		submitOrder();
	}

	/**
	 * Builds an action 3 order; unlike prepareInstantDeal it does not call resetStopsForAction
	 * before submitting.
	 */
	private void preparePendingOrder(boolean buy) {
		if (this.tradeTransaction == null){
			return;
		}
		this.tradeTransaction.action = 3;
		// reset stop loss and take profit
		if (mode == 1) {// close
			this.tradeTransaction.sl = 0;
			this.tradeTransaction.tp = 0;
		}
		if (buy) {
			this.tradeTransaction.type = 0;
		} else {
			this.tradeTransaction.type = 1;
		}
		this.tradeTransaction.price = this.tradeTransaction.type == 0 ? selectedRecord.getBid()
				: selectedRecord.getAsk();
		submitOrder();
	}

	/**
	 * Second step of action 1, using the bid and ask stored by onTradeResult. The timeout is
	 * removed first so it cannot fire during submission, and nothing is sent unless a request is
	 * pending.
	 */
	private void sendDeal(boolean up) {
		handler.removeCallbacks(quoteTimeout);
		if (!requestPending) {
			return;
		}
		// In close mode the direction is flipped: up true gives type 1 at bidPrice, up false gives
		// type 0 at askPrice, so the deal runs opposite the position.
		if (mode == 1) {// close
			this.tradeTransaction.sl = 0;
			this.tradeTransaction.tp = 0;
			this.tradeTransaction.action = 1;
			this.tradeTransaction.type = up ? 1 : 0;
			this.tradeTransaction.price = up ? bidPrice: askPrice;
		} else {
			this.tradeTransaction.action = 1;
			if (up) {
				this.tradeTransaction.type = 0;
				this.tradeTransaction.price = askPrice;
			} else {
				this.tradeTransaction.type = 1;
				this.tradeTransaction.price = bidPrice;
			}
		}
		submitOrder();
	}

	/**
	 * Maps an order-type spinner position to action and type, then rebuilds visibility, fill
	 * policy, quotes, warnings and buttons. Positions outside the adapter or a null item are
	 * ignored.
	 */
	private void selectOrderType(int position, boolean forceUpdate) {
		if (position < 0 || position >= orderTypeAdapter.getCount()) {
			return;
		}
		OrderTypeAdapter.OrderTypeItem item = (OrderTypeAdapter.OrderTypeItem) orderTypeAdapter.getItem(position);
		if (item == null){
			return;
		}
		// The item's type field is compared with action and its volume field with type; a matching
		// item is skipped unless forceUpdate is set, so repeated selection events leave state
		// alone.
		if (!(tradeTransaction.action == item.type && tradeTransaction.type == item.volume) || forceUpdate) {
			// Mode 4 ignores the item's action: 6 when no order number is set, otherwise 7. Modes
			// 1 and 4 also keep the existing type.
			if (this.mode == 4) {
				if (this.tradeTransaction.order == 0)
					this.tradeTransaction.action = 6;
				else
					this.tradeTransaction.action = 7;
			} else
				this.tradeTransaction.action = item.type;
			if (mode != 1 && mode != 4)
				this.tradeTransaction.type = item.volume;
			TerminalSymbols terminal = Terminal.current();
			SymbolInfo info = terminal == null ? null : terminal.symbolsInfo(this.selectedRecord.symbol);

			boolean instantDeal = this.tradeTransaction.action == 5;
			boolean withDeviation = this.tradeTransaction.action == 2;
			boolean pendingOrder = this.tradeTransaction.action == 3;
			boolean isCloseBy = this.tradeTransaction.action == 4;
			boolean isRequest = this.tradeTransaction.action == 1;
			boolean isModify = (this.tradeTransaction.action == 7 || this.tradeTransaction.action == 6);
			// Types 2 through 7 count as pending; types 0 and 1 do not.
			boolean isPending = this.tradeTransaction.type > 1
					&& this.tradeTransaction.type <= 7;

			// The expression reduces to (instantDeal and not pendingOrder) or (isPending and
			// isModify), the same test the expiration row uses. Action 5 shows the price row, and
			// so does a modify of a type in 2..7.
			setViewVisible(R.id.price_row,
					(!instantDeal || pendingOrder) && (!isPending || !isModify) ? false
							: true);
			setViewVisible(R.id.trigger_price_row,
					this.tradeTransaction.type == 6
							|| this.tradeTransaction.type == 7);
			setViewVisible(R.id.expiration_row,
					(instantDeal && !pendingOrder) || (isPending && isModify));
			// For actions 3 and 4 the fill row is shown and defaults to the first policy, or 0
			// when the adapter is empty.
			if (pendingOrder || isCloseBy)
			{
				setViewVisible(R.id.fill_policy, true);
				if (fillPolicySpinner.getCount() > 0) {
					this.tradeTransaction.fillType = ((Integer) fillPolicySpinner
							.getItemAtPosition(0)).intValue();
				} else {
					this.tradeTransaction.fillType = 0;
				}
			} else if (isPending) // pending order
			{
				if (isModify) {
					setViewVisible(R.id.fill_policy, false);
				} else {
					if (this.tradeTransaction.type == 2
							|| this.tradeTransaction.type == 3
							|| this.tradeTransaction.type == 6
							|| this.tradeTransaction.type == 7) {
						// With tradeExecMode 3 and more than one policy the user chooses; with a
						// single policy the row is hidden and that policy is applied directly.
						if (info != null
								&& info.tradeExecMode == 3) {
							if (fillPolicySpinner.getCount() > 1) {
								setViewVisible(R.id.fill_policy, true);
							} else {
								// hide this spinner and use the only
								// available policy
								setViewVisible(R.id.fill_policy, false);
								this.tradeTransaction.fillType = ((Integer) fillPolicySpinner
										.getItemAtPosition(0)).intValue();
							}
						} else {
							// hide this spinner for other execution modes
							setViewVisible(R.id.fill_policy, false);
						}
					} else {
						// Pending types 4 and 5 take fillType 2 with the row hidden.
						this.tradeTransaction.fillType = 2;
						setViewVisible(R.id.fill_policy, false);
					}
				}
			} else if (isModify) // order modification
			{
				setViewVisible(R.id.fill_policy, false);
			} else {
				this.tradeTransaction.fillType = 0;
				setViewVisible(R.id.fill_policy, false);
			}
			// Action 5 shows the place bar. Action 2 shows deviation. Action 1 shows the request
			// bar and row and hides quotes. Actions 6 and 7 show only the modify bar; the nav bar
			// is hidden for those and for 5.
			setViewVisible(R.id.place_bar, instantDeal && !pendingOrder);
			setViewVisible(R.id.deviation_row, withDeviation);
			setViewVisible(R.id.nav_bar, !instantDeal && !isModify);
			setViewVisible(R.id.request_bar, isRequest);
			setViewVisible(R.id.request_row, isRequest);
			setViewVisible(R.id.quotes, !isRequest);
			setViewVisible(R.id.modify_bar, isModify);
			// update price request layout
			if (isRequest) {
				setViewVisible(R.id.request_row, true);
				setRequestVisible(true);
				// A quote held from an earlier request is expired at once through quoteTimeout, so
				// it is never reused after the type changes.
				if (quoteTimeout != null
						&& bidPrice != 0 && askPrice != 0) {
					quoteTimeout.run();
				}
				requestButton.setEnabled(true);
			} else {
				// Outside action 1 the quotes follow the live record and any pending request is
				// dropped.
				setQuotesRecord(selectedRecord);
				requestPending = false;
			}
			// Warnings come before onRecordUpdated, and updateActionButtons runs after the action
			// has been settled.
			setViewVisible(R.id.request_status_row, false);
			updateWarnings(info);
			onRecordUpdated();
			refreshOptionsMenu();
			updateActionButtons();
		}
	}

	/**
	 * Only acts in action 1. When visible it builds a record holding just digits, bid and ask, so
	 * the quotes view shows the quoted prices instead of the live stream; otherwise it reverts to
	 * selectedRecord.
	 */
	private void setQuotes(double bid, double ask, boolean visible) {
		boolean request = tradeTransaction.action == 1;
		if (!request) {
			return;
		}
		View simpleOrderControls = getView();
		if (simpleOrderControls == null)
			return;
		bidPrice = bid;
		askPrice = ask;
		if (visible) {
			setQuotesRecord(new SelectedRecord(0L, "", "", selectedRecord.digits,
					bid, ask, (byte) 0, (byte) 0, 0.0, 0.0, 0, 0L, 0, 0.0, 0, 0, 0));
		} else {
			setQuotesRecord(selectedRecord);
		}
		setViewVisible(R.id.quotes, visible);
	}

	/**
	 * Out-of-range positions and a missing adapter are ignored silently.
	 */
	private void selectSymbol(int position) {
		if (symbolAdapter != null && position >= 0
				&& position < symbolAdapter.getCount()) {
			SymbolInfo info = (SymbolInfo) symbolAdapter.getItem(position);
			applySymbolInfo(info);
		}
	}

	/**
	 * Linear search by symbol string; a null record or no match falls back to the first symbol.
	 */
	private void selectSymbolFor(SelectedRecord record) {
		SymbolInfo info;
		if (record == null) {
			selectSymbol(0);
			return;
		}
		int count = symbolAdapter.getCount();
		for (int i = 0; i < count; i++) {
			info = (SymbolInfo) symbolAdapter.getItem(i);
			if (info == null)
				continue;
			if (info.symbol.equals(record.symbol)) {
				selectSymbol(i);
				return;
			}
		}
		selectSymbol(0);
	}

	/**
	 * Replaces selectedRecord with the terminal's record for the symbol and stops if there is
	 * none. It then reconfigures adapters, volume limits, digits and tick sizes, and resets prices
	 * when the symbol changes.
	 */
	private void applySymbolInfo(SymbolInfo info) {
		Terminal terminal = Terminal.current();
		if (terminal == null || info == null)
			return;
		SelectedRecord selected = terminal.selectedGet(info.symbol);
		if (selected != null) {
			selectedRecord = selected;
		}
		if (selected == null)
			return;
		// Flag bit 0x10 enables the stop-loss spinner and bit 0x20 enables take-profit.
		stopLossSpinner
				.setEnabled((info.tradeOrderFlags & 0x10) != 0);
		takeProfitSpinner
				.setEnabled((info.tradeOrderFlags & 0x20) != 0);
		expirationAdapter = new ExpirationAdapter(getActivity(), info, this);
		fillPolicyAdapter = new FillPolicyAdapter(getActivity(), info);
		expirationSpinner.setAdapter(expirationAdapter);
		fillPolicySpinner.setAdapter(fillPolicyAdapter);
		instantTimeout = info.tradeInstantTimeout;
		// change volume spinner parameters
		long volumeMinValue;
		// The minimum is the larger of volumeMin and volumeStep; for example min 0 and step 100
		// give 100.
		volumeMinValue = (info.volumeMin < info.volumeStep) ? info.volumeStep
				: info.volumeMin;
		if (mode == 0) {
			volumeSpinner.setMaxValue(info.volumeMax);
			volumeSpinner.setMinValue(volumeMinValue);
		} else if (mode == 1) {
			volumeSpinner.setMaxValue(tradeTransaction.volume);
			// In close mode the maximum is the position volume and the minimum is clamped to it;
			// for example volume 50 with minimum 100 gives a range of 50..50 rather than an
			// inverted one.
			if (volumeMinValue > tradeTransaction.volume) {
				volumeSpinner.setMinValue(tradeTransaction.volume);
			} else {
				volumeSpinner.setMinValue(volumeMinValue);
			}
		} else if (mode == 4 || mode == 5) {
			volumeSpinner.setMaxValue(info.volumeMax);
			volumeSpinner.setMinValue(volumeMinValue);
		}
		volumeSpinner.setStep(info.volumeStep);
		// change spinners tick sizes
		stopLossSpinner.setDigits(info.digits);
		takeProfitSpinner.setDigits(info.digits);
		priceSpinner.setDigits(info.digits);
		triggerPriceSpinner.setDigits(info.digits);
		double ts = info.tradeTickSize;
		stopLossSpinner.setDeferCorrectEnabled(true);
		takeProfitSpinner.setDeferCorrectEnabled(true);
		stopLossSpinner.setTickSize(ts, info.digits);
		takeProfitSpinner.setTickSize(ts, info.digits);
		priceSpinner.setTickSize(ts, info.digits);
		// Only a change of symbol clears sl, tp and price. When hedging is not allowed, stops are
		// seeded from the symbol's existing position, looked up with position id -1.
		if (tradeTransaction.symbol == null
				|| !tradeTransaction.symbol.equals(selectedRecord.symbol)) {
			tradeTransaction.symbol = selectedRecord.symbol;
			tradeTransaction.sl = 0;
			tradeTransaction.tp = 0;
			tradeTransaction.price = 0;
			TradePosition position = terminal
					.tradeAllowedHedge() ? null : terminal.tradePositionGet(
					tradeTransaction.symbol, -1L);
			if (position != null) {
				stopLossSpinner.setPriceValue(position.sl, position.digits);
				takeProfitSpinner.setPriceValue(position.tp, position.digits);
			} else {
				stopLossSpinner.setValue(0);
				takeProfitSpinner.setValue(0);
			}
			priceSpinner.setValue(0);
			triggerPriceSpinner.setValue(0);
		}
		orderTypeAdapter.updateFromSymbol(info);
		setQuotesRecord(selectedRecord);
		updateChartSymbol(info);
		// Forced so the layout is rebuilt even though the type is unchanged, because the new
		// symbol's policies and limits may differ.
		selectOrderType(orderTypeSpinner.getSelectedItemPosition(), true);
		updateTitle();
		onRecordUpdated();
	}

	/**
	 * For action 3 the sell and buy labels get a second line with the by_market text in the
	 * lighter font at 12 dp, and the first line in the regular font; the close label switches the
	 * same way.
	 */
	private void updateActionButtons() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Resources res = activity.getResources();
		Typeface regularFont = FontLoader.getTypeface(3, activity);
		Typeface lightFont = FontLoader.getTypeface(2, activity);
		boolean byMarket = tradeTransaction.action == 3;
		int fontSize = (int) DeviceUtils.dpToPx(12.0F, res);
		int start;
		SpannableStringBuilder b;
		b = new SpannableStringBuilder("SELL");
		if (byMarket) {
			b.append('\n');
			start = b.length();
			b.setSpan(new MetaTraderBaseActivity.FontSpan(regularFont), 0,
					b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			b.append(res.getString(R.string.by_market));
			b.setSpan(
					new MetaTraderBaseActivity.FontSpan(lightFont, fontSize),
					start, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		sellButton.setText(b);
		b = new SpannableStringBuilder("BUY");
		if (byMarket) {
			b.append('\n');
			start = b.length();
			b.setSpan(new MetaTraderBaseActivity.FontSpan(regularFont), 0,
					b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			b.append(res.getString(R.string.by_market));
			b.setSpan(
					new MetaTraderBaseActivity.FontSpan(lightFont, fontSize),
					start, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		buyButton.setText(b);
		closeButton
				.setText(byMarket ? R.string.close_buy_by_market : R.string.close);
	}

	/**
	 * Swaps the request bar and nav bar; does nothing outside action 1.
	 */
	private void setRequestVisible(boolean visible) {
		boolean request = tradeTransaction.action == 1;
		if (!request) {
			return;
		}
		setViewVisible(R.id.request_bar, visible);
		setViewVisible(R.id.nav_bar, !visible);
	}

	/**
	 * Update orders warnings.
	 * 
	 * @param info
	 *            Symbol info. Used for the stops level hint
	 */
	private void updateWarnings(SymbolInfo info) {
		// The warnings row is shown if the stops-level hint applies on modify, if action is 3, or
		// if regulation protection is on. The protection flag counts even in modify or close mode,
		// where the leverage hint itself stays hidden.
		TerminalTrade terminal = Terminal.current();
		View root = getView();
		if (root == null || tradeTransaction == null) {
			return;
		}
		boolean modify = tradeTransaction.action == 7
				|| tradeTransaction.action == 6;
		boolean close = mode == 1;
		boolean market = tradeTransaction.action == 3;
		boolean restrictions = terminal != null && terminal.tradeRegulationProtect();
		boolean visible = false;
		TextView modifyHint = (TextView) root.findViewById(R.id.modify_hint);
		if (modifyHint != null) {
			if (info != null && info.tradeStopsLevel != 0 && modify) {
				modifyHint.setText(getString(R.string.sltp_mode_hint,
						info.tradeStopsLevel));
				visible = true;
				setViewVisible(R.id.modify_hint, true);
			} else {
				setViewVisible(R.id.modify_hint, false);
			}
		}
		setViewVisible(R.id.market_hint, market);
		visible |= market;
		visible |= restrictions;
		TextView levHint = (TextView) root
				.findViewById(R.id.leverage_hint);
		if (levHint != null && selectedRecord != null && restrictions && !modify && !close) {
			levHint.setText(getString(R.string.trade_leverage_regulation,
					selectedRecord.symbol));
			visible = true;
			setViewVisible(R.id.leverage_hint, true);
		} else {
			setViewVisible(R.id.leverage_hint, false);
		}
		setViewVisible(R.id.warnings_row, visible);
	}

	/**
	 * Anchors a popup on the symbol menu item's view in the activity; a pick flows through
	 * selectSymbol into applySymbolInfo.
	 */
	private void showSymbolMenu() {
		Activity activity = getActivity();
		if (symbolAdapter == null || activity == null)
			return;
		View anchor = activity.findViewById(R.id.order_symbol);
		ListPopup popup;
		popup = new ListPopup(activity);
		popup.setAdapter(symbolAdapter);
		popup.setOnItemSelectListener(new ListPopup.ItemSelectListener() {
			@Override
			public void onItemSelected(int position) {
				selectSymbol(position);
			}
		});
		showPopupAt(popup, anchor);
	}

	/**
	 * GONE rather than INVISIBLE so hidden rows take no space; a missing root or id is skipped
	 * without error.
	 */
	private void setViewVisible(int id, boolean visible) {
		View view = getView();
		if (view == null) {
			return;
		}
		view = view.findViewById(id);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Runs only when previewAction's action is 2 or 3 and a position exists. The profit is scaled
	 * to the selected volume; for example a profit of 40 on a volume of 200 with 50 selected gives
	 * 10.
	 */
	private void updateCloseButton() {
		Activity activity = getActivity();
		Resources res = null;
		if (activity != null)
			res = activity.getResources();
		TerminalTrade terminal = Terminal.current();
		if (closeButton == null || terminal == null || res == null) {
			return;
		}
		if (previewAction.action == 2
				|| previewAction.action == 3) {
			TradePosition position = terminal.tradePositionGet(
					tradeTransaction.symbol, tradeTransaction.position);
			if (position == null)
				return;
			try {
				double profit;
				SpannableStringBuilder b;
				String format, value;
				int pos;
				int color;
				profit = (position.volume == volumeSpinner.getValue()) ? position.profit
						: (position.profit * volumeSpinner.getValue() / position.volume);
				b = new SpannableStringBuilder();
				// Colour and wording follow the sign of the full position profit; zero counts as a
				// loss.
				if (position.profit > 0) {
					format = res.getString(R.string.close_with_profit);
					color = res.getColor(R.color.trade_blue);
				} else {
					format = res.getString(R.string.close_with_loss);
					color = res.getColor(R.color.trade_red);
				}
				// The value replaces the three-character "%1f" marker by hand and only that span
				// is coloured; without the marker the plain close text is used.
				pos = format.indexOf("%1f");
				if (pos >= 0) {
					value = NumberFormatter.formatValue(profit,
							position.digitsCurrency);
					b.append(format.substring(0, pos));
					b.append(value);
					b.append(format.substring(pos + 3));
					b.setSpan(new ForegroundColorSpan(color), pos, pos
							+ value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					closeButton.setText(b);
				} else {
					closeButton.setText(R.string.close);
				}
			} catch (NullPointerException e) {
				closeButton.setText(R.string.close);
			}
		}
	}

	/**
	 * Mode 0 or 5 titles with the symbol. Mode 4 uses the position text for types 0 and 1,
	 * otherwise the order text, and mode 1 the close text, each with " #id" when the id is
	 * positive. Without resources the title is just the id part.
	 */
	private void updateTitle() {
		if (tradeTransaction == null || this.selectedRecord == null) {
			return;
		}
		Activity activity = getActivity();
		Resources res = null;
		StringBuilder b;
		if (activity != null){
			res = activity.getResources();
		}
		b = new StringBuilder();
		switch (mode) {
		case 0:
		case 5:
			setTitle(selectedRecord.symbol);
			break;
		case 4:
			if (this.tradeTransaction.type == 0
					|| this.tradeTransaction.type == 1) {
				if (res != null)
					b.append(res.getString(R.string.position_modify));
				if (this.tradeTransaction.position > 0) {
					b.append(" #");
					b.append(this.tradeTransaction.position);
				}
			} else {
				if (res != null)
					b.append(res.getString(R.string.order_modify));
				if (this.tradeTransaction.order > 0) {
					b.append(" #");
					b.append(this.tradeTransaction.order);
				}
			}
			setTitle(b.toString());
			break;
		case 1:
			if (res != null)
				b.append(res.getString(R.string.position_close));
			if (this.tradeTransaction.position > 0) {
				b.append(" #");
				b.append(this.tradeTransaction.position);
			}
			setTitle(b.toString());
			break;
		}
		// In modes 1 and 4 the subtitle reads type, volume, symbol "at" price, using the order
		// price when an order number is set and otherwise the position's open price. Other modes
		// use the description.
		if (mode == 1 || mode == 4) {
			b.setLength(0);
			b.append(TradeOrder.getType(this.tradeTransaction.type));
			b.append(" ");
			NumberFormatter.appendVolume(b, this.tradeTransaction.volume, true);
			b.append(' ');
			b.append(this.tradeTransaction.symbol);
			b.append(" at ");
			if (this.tradeTransaction.order != 0) {
				b.append(NumberFormatter.formatPrice(
						this.tradeTransaction.price, selectedRecord.digits,
						0));
			} else {
				TerminalTrade terminal = Terminal.current();
				TradePosition position = null;
				if (terminal != null)
					position = terminal.tradePositionGet(
							this.selectedRecord.symbol,
							this.tradeTransaction.position);
				if (position != null) {
					b.append(NumberFormatter.formatPrice(position.priceOpen,
							selectedRecord.digits, 3));
				}
			}
			setSubtitle(b.toString());
		} else {
			setSubtitle(selectedRecord.description);
		}
	}

	/**
	 * Each check runs on the clone with the side's own type and price: for actions 2 and 4 buy is
	 * probed at the ask and sell at the bid, and for action 3 at price 0. A button is enabled only
	 * when tradeCheckAction returns 0 and a terminal exists.
	 */
	@Override
	protected void onRecordUpdated() {
		TerminalTrade terminal = Terminal.current();
		previewAction = (TradeAction) tradeTransaction.clone();
		if (previewAction.action == 5){
			placeButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
		}
		if (previewAction.action == 2) {
			previewAction.type = 0;
			previewAction.price = selectedRecord.getAsk();
			BaseOrderFragment.resetStopsForAction(previewAction);
			buyButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
			previewAction.type = 1;
			previewAction.price = selectedRecord.getBid();
			BaseOrderFragment.resetStopsForAction(previewAction);
			sellButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
		}
		if (previewAction.action == 3) {
			previewAction.price = 0;
			previewAction.type = 1;
			BaseOrderFragment.resetStopsForAction(previewAction);
			sellButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
			previewAction.type = 0;
			BaseOrderFragment.resetStopsForAction(previewAction);
			buyButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
		}
		if (previewAction.action == 4) {
			previewAction.price = selectedRecord.getBid();
			previewAction.type = 1;
			BaseOrderFragment.resetStopsForAction(previewAction);
			sellButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
			previewAction.price = selectedRecord.getAsk();
			previewAction.type = 0;
			BaseOrderFragment.resetStopsForAction(previewAction);
			buyButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
		}
		// In action 1 buy and sell stay enabled without a check, because sendDeal only proceeds
		// with a pending request.
		if (previewAction.action == 1){
			BaseOrderFragment.resetStopsForAction(previewAction);
			this.previewAction.type = 0;
			placeButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
			buyButton.setEnabled(true);
			sellButton.setEnabled(true);
		}
		if (previewAction.action == 7){
			modifyButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
		}
		if (previewAction.action == 6){
			modifyButton.setEnabled(terminal != null && terminal.tradeCheckAction(previewAction, false) == 0);
		}
		// In close mode only the volume is validated, through tradeCheckActionVolume.
		if (mode == 1) {
			closeButton.setEnabled(terminal != null && terminal.tradeCheckActionVolume(previewAction));
		}
		updateCloseButton();
	}

	/**
	 * A zero arriving while a time is held is ignored, so the chosen expiry stays. A zero with no
	 * time set resets the expiration spinner to its first entry.
	 */
	@Override
	public void onDateTimeSet(long milliseconds) {
		if (expirationTime > 0 && milliseconds == 0)
			return;
		tradeTransaction.timeValue = milliseconds;
		expirationTime = milliseconds;
		expirationAdapter.setExpirationTime(milliseconds);
		if (milliseconds == 0) {
			expirationSpinner.setSelection(0);
		}
		onRecordUpdated();
	}

	/**
	 * The symbol-change item appears only in mode 0 and is disabled while a quote request is
	 * pending.
	 */
	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		MenuItem item;
		super.addMenuItems(menu, inflater);
		if (mode == 0) {
			item = menu.add(0, R.id.order_symbol, 0, R.string.symbol);
			item.setIcon(loadIconDrawable(R.drawable.ic_change_symbol));
			item.setEnabled(!requestPending);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * When the base class does not consume back, the quotes screen is opened instead.
	 */
	@Override
	protected boolean handleBack() {
		boolean handled = super.handleBack();
		if (handled) {
			return true;
		}
		return openScreenSimple(MainScreen.QUOTES);
	}

	/**
	 * Fires every time amount edit text (lots, stop loss, take profit, price,
	 * stop price) was changed by spinner,
	 * 
	 * @param src
	 *            AmountEdit view, which value was changed
	 * @param value
	 *            Edit value
	 */
	@Override
	public void onAmountChanged(View src, double value) {
		if (selectedRecord == null) {
			Journal.add("Orders", "selected symbol not found");
			return;
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		switch (src.getId()) {
		case R.id.volume:
			tradeTransaction.volume = VolumeConverter.toLong(value);
			orderTypeAdapter.updateByPrice(value);
			selectOrderType(orderTypeSpinner.getSelectedItemPosition(), false);
			updateCloseButton();
			break;
		case R.id.deviation:
			tradeTransaction.deviation = (long) value;
			break;
		case R.id.price:
			tradeTransaction.price = value;
			break;
		case R.id.sl:
			tradeTransaction.sl = value;
			break;
		case R.id.tp:
			tradeTransaction.tp = value;
			break;
		case R.id.trigger_price:
			tradeTransaction.triggerPrice = value;
			break;
		default:
			break;
		}
		invalidateChart();
		onRecordUpdated();
	}

	/**
	 * Reads the "action" argument on its own rather than mode; unknown values map to order_open.
	 */
	@Override
	public String getScreenTitle() {
		Bundle arguments = getArguments();
		int action = 0;// open
		if (arguments != null) {
			action = arguments.getInt("action", 0);
		}
		if (action == 0) {
			return "order_open";
		} else if (action == 5) {
			return "order_copy";
		} else if (action == 4) {
			return "order_modify";
		} else if (action == 1) {
			return "order_close";
		}
		return "order_open";
	}

	/**
	 * Pushes selectedRecord to the terminal before any action. Buy and sell dispatch on the
	 * current action, and actions without a case do nothing.
	 */
	@Override
	public void onClick(View view) {
		TerminalSelected selected = Terminal.current();
		if (selected != null && selectedRecord != null)
			selected.selectedUpdate(selectedRecord);
		switch (view.getId()) {
		case R.id.button_buy:
		case R.id.button_sell: {
			resetStopSpinners();
			switch (this.tradeTransaction.action) {
			case 1:
				sendDeal(view.getId() == R.id.button_buy);
				break;
			case 2:
				prepareInstantDeal(view.getId() == R.id.button_buy);
				break;
			case 3:
				preparePendingOrder(view.getId() == R.id.button_buy);
				break;
			case 4:
				prepareCloseOrder(view.getId() == R.id.button_buy);
				break;
			}
			break;
		}
		// Close always trades the opposite side: type 0 gives prepareX(false), a sell, or
		// sendDeal(true), which close mode turns into type 1.
		case R.id.button_close: {
			this.tradeTransaction.setFlag(1L);
			switch (this.tradeTransaction.action) {
			case 1:
				sendDeal(this.tradeTransaction.type == 0);
				break;
			case 2:
				prepareInstantDeal(this.tradeTransaction.type != 0);
				break;
			case 3:
				preparePendingOrder(this.tradeTransaction.type != 0);
				break;
			case 4:
				prepareCloseOrder(this.tradeTransaction.type != 0);
				break;
			}
			break;
		}
		case R.id.button_place: {
			resetStopSpinners();
			this.tradeTransaction.action = 5;
			submitOrder();
			break;
		}
		// Requests the side opposite the current type: type 0 sends buy false, so the request
		// carries type 1.
		case R.id.button_request: {
			boolean buy = this.tradeTransaction.type != 0;
			sendRequest(buy);
			break;
		}
		case R.id.button_modify: {
			// Same rule as selectOrderType in mode 4: 6 without an order number, otherwise 7.
			resetStopSpinners();
			if (this.tradeTransaction.order == 0)
				this.tradeTransaction.action = 6;
			else
				this.tradeTransaction.action = 7;
			submitOrder();
			break;
		}
		case R.id.expiration_time_change: {
			if (expirationPicker != null) {
				boolean timeVisible;
				// The picker shows its time part only for timeType 2.
				timeVisible = (this.tradeTransaction.timeType == 2);
				expirationPicker.setTimeVisible(timeVisible);
				expirationPicker.show();
			}
			break;
		}
		}
	}

	/**
	 * Builds adapters before the view exists. An empty symbol list calls handleBack but inflation
	 * still continues. The expiration and fill adapters are built only when symbol info is
	 * available, and mode is read last; missing arguments also go back and fall to mode 0.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		symbolAdapter = new SymbolAdapter(getActivity());
		symbolAdapter.reload();
		if (symbolAdapter.getCount() == 0) {
			handleBack();
		}
		orderTypeAdapter = new OrderTypeAdapter(getActivity());
		TerminalSymbols terminal = Terminal.current();
		if (terminal != null && selectedRecord != null) {
			SymbolInfo info = terminal
					.symbolsInfo(selectedRecord.symbol);
			if (info != null) {
				expirationAdapter = new ExpirationAdapter(getActivity(), info,
						this);
				fillPolicyAdapter = new FillPolicyAdapter(getActivity(), info);
			}
		}
		expirationPicker = DateTimePicker.create(getActivity());
		if (expirationPicker != null) {
			expirationPicker.setCallback(this);
			expirationPicker
					.setPendingTime(tradeTransaction == null ? 0
							: tradeTransaction.timeValue);
		}
		Bundle arguments = this.getArguments();
		if (arguments == null)
			handleBack();
		mode = arguments == null ? 0 : arguments.getInt("action", 0);
		return inflater.inflate(R.layout.fragment_order, container, false);
	}

	/**
	 * Fill policy stores the chosen integer. Expiration types 0 and 1 are not time-editable; other
	 * types take expirationTime, and in mode 4 types 0 and 1 keep the existing timeValue.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.order_type:
			selectOrderType(position, false);
			break;
		case R.id.fill_policy:
			if (fillPolicyAdapter != null) {
				int policy = ((Integer) fillPolicyAdapter.getItem(position))
						.intValue();
				this.tradeTransaction.fillType = policy;
			}
			break;
		case R.id.expiration:
			if (expirationAdapter != null) {
				int timeType = ((Integer) expirationAdapter.getItem(position))
						.intValue();
				this.expirationAdapter
						.setTimeEditable(timeType != 0
								&& timeType != 1);
				this.expirationAdapter
						.setExpirationTime(this.expirationTime);
				this.tradeTransaction.timeType = timeType;
				if (timeType != 0 && timeType != 1) {
					this.tradeTransaction.timeValue = this.expirationTime;
				} else if (mode != 4) {
					this.tradeTransaction.timeValue = 0;
				}

				// A timed type chosen without a stored time opens the picker at once so a value is
				// supplied.
				if (timeType != 0 && timeType != 1) {
					if (this.expirationTime == 0) {
						if (expirationPicker != null) {
							expirationPicker
									.setTimeVisible(timeType == 2);
							expirationPicker.show();
						}
					}
				}
			}
			onRecordUpdated();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.order_symbol) {
			showSymbolMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removing the callback keeps the timeout from firing while paused; onResume decides again
	 * what to do with a held quote.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Publisher.unsubscribe((short) 27, tradeEventListener);
		handler.removeCallbacks(quoteTimeout);
	}

	@Override
	public void onResume() {
		super.onResume();
		Publisher.subscribe((short) 27, tradeEventListener);
		updateTitle();
		// restart the quote timeout if a quote was received
		if (quoteTimeout != null && bidPrice != 0 && askPrice != 0) {
			quoteTimeout.run();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no symbols, handleBack was already called in onCreateView, so drawer and title are
		// left alone.
		if (symbolAdapter.getCount() == 0) {
			return;
		}
		disableDrawer();
		updateTitle();
	}

	/**
	 * Binds every control and calls handleBack if any is missing, no symbols exist, or record or
	 * transaction is null. selectSymbolFor then runs applySymbolInfo before the order-type spinner
	 * has its adapter.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		orderTypeSpinner = (MetaTraderSpinner) view
				.findViewById(R.id.order_type);
		volumeSpinner = (AmountSpinner) view.findViewById(R.id.volume);
		stopLossSpinner = (PriceSpinner) view.findViewById(R.id.sl);
		takeProfitSpinner = (PriceSpinner) view
				.findViewById(R.id.tp);
		deviationSpinner = (PriceSpinner) view
				.findViewById(R.id.deviation);
		priceSpinner = (PriceSpinner) view.findViewById(R.id.price);
		triggerPriceSpinner = (PriceSpinner) view.findViewById(R.id.trigger_price);
		buyButton = (Button) view.findViewById(R.id.button_buy);
		sellButton = (Button) view.findViewById(R.id.button_sell);
		closeButton = (Button) view.findViewById(R.id.button_close);
		placeButton = view.findViewById(R.id.button_place);
		modifyButton = view.findViewById(R.id.button_modify);
		requestButton = view.findViewById(R.id.button_request);
		expirationSpinner = (MetaTraderSpinner) view
				.findViewById(R.id.expiration);
		fillPolicySpinner = (MetaTraderSpinner) view
				.findViewById(R.id.fill_policy);
		if (volumeSpinner == null || stopLossSpinner == null
				|| takeProfitSpinner == null || deviationSpinner == null
				|| priceSpinner == null || triggerPriceSpinner == null
				|| buyButton == null || sellButton == null
				|| closeButton == null
				|| expirationSpinner == null || placeButton == null
				|| orderTypeSpinner == null || requestButton == null
				|| modifyButton == null || fillPolicySpinner == null) {
			handleBack();
			return;
		}
		if (symbolAdapter.getCount() == 0) {
			handleBack();
			return;
		}
		if (selectedRecord == null || tradeTransaction == null) {
			handleBack();
			return;
		}
		selectSymbolFor(selectedRecord);
		volumeSpinner.setValue(tradeTransaction.volume);
		if (orderTypeSpinner != null) {
			orderTypeSpinner.setAdapter(orderTypeAdapter);
			int index = orderTypeAdapter.indexOf(tradeTransaction.action,
					tradeTransaction.type);
			if (index >= 0) {
				orderTypeSpinner.setSelection(index);
			}
			orderTypeSpinner.setOnItemSelectedListener(this);
			// hide order type row for positions close and
			// orders modification
			setViewVisible(R.id.order_type, mode == 0 || mode == 5);
			// Position 0 is applied without force; if it matches the current action and type
			// nothing is rebuilt.
			selectOrderType(0, false);
		}
		// Caps both stop spinners just under 1e9 at the symbol's digits.
		stopLossSpinner.setMaxPrice(9.99999999999999E08, selectedRecord.digits);
		takeProfitSpinner.setMaxPrice(9.99999999999999E08, selectedRecord.digits);
		// Close mode disables stops, and a zero stop is shown as formatted static text instead of
		// an editable value.
		if (mode == 1) {
			volumeSpinner.setMaxValue(tradeTransaction.volume);
			stopLossSpinner.setEnabled(false);
			takeProfitSpinner.setEnabled(false);
			// show unset stops as static text
			if (tradeTransaction.sl == 0) {
				stopLossSpinner.setStaticText(NumberFormatter.formatPrice(0,
						selectedRecord.digits, 0));
			}
			if (tradeTransaction.tp == 0) {
				takeProfitSpinner.setStaticText(NumberFormatter.formatPrice(0,
						selectedRecord.digits, 0));
			}
		} else if (mode == 4 || mode == 5) {
			// Modes 4 and 5 restore price, trigger and expiry; a timeType missing from the adapter
			// selects the first entry.
			priceSpinner.setPriceValue(tradeTransaction.price,
					selectedRecord.digits);
			triggerPriceSpinner.setPriceValue(tradeTransaction.triggerPrice,
					selectedRecord.digits);
			expirationTime = tradeTransaction.timeValue;
			int pos = expirationAdapter.positionOf(tradeTransaction.timeType);
			if (pos == AdapterView.INVALID_POSITION) {
				pos = 0;
			}
			expirationSpinner.setSelection(pos);
			expirationAdapter.setExpirationTime(tradeTransaction.timeValue);
		}
		// stop loss and take profit should be set regardless of the mode
		stopLossSpinner.setPriceValue(tradeTransaction.sl,
				selectedRecord.digits);
		takeProfitSpinner.setPriceValue(tradeTransaction.tp,
				selectedRecord.digits);
		deviationSpinner.setValue((int) tradeTransaction.deviation);
		deviationSpinner.setMaxValue(999999999);// maximum deviation

		// No change listener is attached until the initial values are in place, so the setValue
		// calls above do not reach onAmountChanged.
		buyButton.setOnClickListener(this);
		sellButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		placeButton.setOnClickListener(this);
		requestButton.setOnClickListener(this);
		modifyButton.setOnClickListener(this);
		stopLossSpinner.setOnAmountChangeListener(this);
		stopLossSpinner.setInitValueProvider(this);
		takeProfitSpinner.setOnAmountChangeListener(this);
		takeProfitSpinner.setInitValueProvider(this);
		priceSpinner.setOnAmountChangeListener(this);
		priceSpinner.setInitValueProvider(this);
		triggerPriceSpinner.setOnAmountChangeListener(this);
		triggerPriceSpinner.setInitValueProvider(this);
		deviationSpinner.setOnAmountChangeListener(this);
		volumeSpinner.setOnAmountChangeListener(this);
		expirationSpinner.setOnItemSelectedListener(this);
		fillPolicySpinner.setOnItemSelectedListener(this);
		// Close mode shows only the close button and hides the separator; other modes show buy and
		// sell.
		if (mode == 1) {
			buyButton.setVisibility(View.GONE);
			sellButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			View v = view.findViewById(R.id.button_sep);
			if (v != null)
				v.setVisibility(View.GONE);
		} else {
			buyButton.setVisibility(View.VISIBLE);
			sellButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		}
		if (mode == 4) {
			volumeSpinner.setEnabled(false);
		}
		updateActionButtons();
	}

	/**
	 * Supplies the current bid, or 0 when no record is set, to the price spinners that use this
	 * fragment as their InitValueProvider.
	 */
	@Override
	public double getInitValue() {
		return selectedRecord == null ? 0 : selectedRecord.getBid();
	}
}
