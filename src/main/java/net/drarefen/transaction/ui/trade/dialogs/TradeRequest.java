/*
 * Follows one trade request sent to the current terminal and reports its progress to a weakly held
 * Callback. The constructor subscribes resultListener to topic 27 and updateListener to topic
 * 1013, then sends the action. A non-positive id from the send finishes the request at once. Both
 * listeners drop messages whose flags differ from requestId. resultListener passes results to the
 * onResult override chosen by create, while updateListener always finishes the request. finish
 * stores the state, notifies the callback, and, once finished, unsubscribes and drops the
 * callback. The instant and pending subclasses also watch topic 29 to inspect the placed order's
 * state.
 */
package net.drarefen.transaction.ui.trade.dialogs;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradeResult;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

public class TradeRequest
{
	/**
	 * Trade Request callback interface.
	 */
	public interface Callback
	{
		/**
		 * Callback for {@link TradeRequest} class.
		 * 
		 * @param request
		 *            The caller.
		 * @param finished
		 *            {@code true} when the trade request finished, {@code false} otherwise.
		 * @param code
		 *            Trade Server return code.
		 * @param result
		 *            Trade Response.
		 */
		void OnTradeRequestUpdate(TradeRequest request, boolean finished, int code, TradeResult result);
	}

	/**
	 * Stays -1 until tradeRequestSend returns. Message 1000000 can replace it later, and every
	 * listener matches incoming flags against its current value.
	 */
	protected int requestId = -1;
	/**
	 * The initial -1 makes republish do nothing until some code above zero has been recorded.
	 */
	protected int resultCode = -1;
	protected TradeResult result = null;

	private boolean finished = false;
	protected WeakReference<Callback> listener;
	
	/**
	 * Bound to the main looper, so every delayed runnable posted by the subclasses runs on the UI
	 * thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	protected MessageHandler resultListener = new MessageHandler()
	{
		@Override
		public void onMessage(int messageId, int flags, Object object)
		{
			if (object == null || requestId != flags)
				return;

			// This message carries a boxed int that becomes the new requestId. All later messages
			// must carry that new id as their flags.
			if (messageId == 1000000) // sent id
			{
				requestId = (int) object;
				return;
			}

			// Payloads that are not a TradeResult are silently ignored through the caught
			// ClassCastException.
			try
			{
				result = (TradeResult) object;
				onResult(messageId, result);
			}
			catch (ClassCastException e)
			{
			}
		}
	};

	protected MessageHandler updateListener = new MessageHandler()
	{
		@Override
		public void onMessage(int messageId, int flags, Object object)
		{
			// Once resultCode is 10004, update messages are ignored as well.
			if (object == null || requestId != flags || resultCode == 10004)
				return;

			try
			{
				// Passes the current resultCode, which onResult may have just set. In
				// DefaultTradeRequest the callback therefore fires twice with the same code: first
				// not finished, then finished.
				finished = true;
				result = (TradeResult) object;
				onResult(messageId, result);
				finish(true, resultCode, result);

			}
			catch (ClassCastException e)
			{
			}
		}
	};

	/**
	 * Creating TradeRequest instance.
	 * 
	 * @param listener
	 *            Listener for being notified for trade request status and result.
	 * @param action
	 *            See {@link TradeAction} class.
	 */
	public TradeRequest(Callback listener, TradeAction action)
	{
		TerminalTrade terminal = Terminal.current();
		// With no terminal, the callback stays null, nothing is subscribed and requestId stays -1.
		if (terminal == null)
			return;

		this.listener = new WeakReference<Callback>(listener);

		Publisher.subscribe((short) 27, resultListener);
		Publisher.subscribe((short) 1013, updateListener);

		requestId = terminal.tradeRequestSend(action);

		// The negated send value becomes the reported code. For example, a return of -5 reports
		// code 5 as finished, and a return of 0 reports code 0.
		if (requestId <= 0)
		{
			finished = true;
			resultCode = -requestId;
			result = null;
			finish(true, resultCode, null);
		}
	}
	
	/**
	 * Factory method.
	 * 
	 * @param listener
	 *            Listener for notifying trade results.
	 * @param action
	 *            See {@link TradeAction}.
	 * 
	 * @return Instance of {@link TradeRequest} created according to the type of {@link TradeAction}.
	 */
	public static TradeRequest create(Callback listener, TradeAction action)
	{
		// action must not be null. Action 5 gives a polling request, 4 an instant one, anything
		// else the default.
		int action_id = action.action;
		switch( action_id)
		{
		case 5 : return new PendingTradeRequest(listener, action); 
		case 4 : return new InstantTradeRequest(listener, action);
		default: return new DefaultTradeRequest(listener, action);
		}
	}

	/**
	 * Default request: reports every result without finishing.
	 */
	private static class DefaultTradeRequest extends TradeRequest
	{
		public DefaultTradeRequest(Callback listener, TradeAction action)
		{
			super(listener, action);

		}

		/**
		 * Reports every result as not finished. Such a request ends only through updateListener or
		 * a failed send.
		 */
		@Override
		protected void onResult(int messageId, TradeResult result)
		{
			resultCode = messageId;
			this.result = result;
			finish(false, messageId, result);
		}
	}

	/**
	 * Request that checks the order state on transaction updates once the order is placed.
	 */
	private static class InstantTradeRequest extends TradeRequest
	{
		/**
		 * The delay, in milliseconds, before the scheduled finish with code 1.
		 */
		private static long retryDelay = 150;
		
		public InstantTradeRequest(Callback listener, TradeAction action)
		{
			super(listener, action);
			// A failed send has already finished in the base constructor, so no topic-29 listener
			// is added.
			if (requestId <= 0)
				return;

			Publisher.subscribe((short) 29, listener2);

		}

		/**
		 * Runs the base finish first, then also drops the topic-29 subscription once the request
		 * is finished.
		 */
		@Override
		protected void finish(boolean finished, int resultCode, TradeResult result)
		{
			super.finish(finished, resultCode, result);
			if (finished)
				Publisher.unsubscribe((short) 29, listener2);
		}

		@Override
		protected void onResult(int messageId, TradeResult result)
		{
			switch (messageId)
			{
				// 10008 only stops listening to topic 27 and sends no callback. The request stays
				// open and waits for topic 29 or 1013.
				case 10008:		
				{										
					Publisher.unsubscribe((short) 27, this.resultListener);
				}break;
				
				case 10001:
				case 10002:
				case 10003:
				{
					this.resultCode = messageId;
					this.result = result;
					finish(false, messageId, result);
				}break;
				
				// Any code other than 10001, 10002, 10003 and 10008 ends the request.
				default:				
				{
					this.resultCode = messageId;
					this.result = result;
					finish(true, messageId, result);
				}break;
			}
		}

		/**
		 * On each topic-29 message, refreshes result from the terminal by requestId. It continues
		 * only when the order number is non-zero and retcode is 10008. It then looks up the live
		 * order, and falls back to the order history when the order is not live. States that match
		 * no case leave the request waiting for the next message.
		 */
		private MessageHandler listener2 = new MessageHandler()
		{
			@Override
			public void onMessage(int messageId, int flags, Object obj)
			{
				TerminalTrade terminal = Terminal.current();
				if (terminal == null)
					return;

				TradeResult res = terminal.tradeResultGet(requestId);
				if(res != null)
					InstantTradeRequest.this.result = res;

				if (InstantTradeRequest.this.result == null || InstantTradeRequest.this.result.order == 0)
					return;
				
				if( InstantTradeRequest.this.result.retcode != 10008)
					return;

				TradeOrder order = terminal.tradeOrderGet(InstantTradeRequest.this.result.order);
				if (order != null)
				{
					int status = 0;
					switch (order.state)
					{
						case 3:
						case 4:
							status = 10008;
						break;

						case 1:
						{
							// Each message that finds state 1 posts its own runnable. That
							// runnable finishes with code 1 after retryDelay, using whatever
							// result holds when it runs.
							handler.postDelayed(new Runnable()
	    					{
	    						public void run()
	    						{
	    							finish( true,  1, result);
	    			    		}
	    					}, retryDelay );
						}break;
					}
					if (status > 0)
						finish(true, status, result);
				}
				else
				{
					TradeOrder h_order = terminal.tradeHistoryOrder(InstantTradeRequest.this.result.order);
					if (h_order != null)
					{
						int code = 0;
						switch (h_order.state)
						{
							case 3:
							case 4:
								code = 10008;
							break;

							case 5:
								code = 10006;
							break;

							case 2:
								// Compares the initial and current volumes. For example, initial
								// 10 and current 10 gives 10007, while initial 10 and current 4
								// gives 11001.
								if (h_order.volumeInitial == h_order.volumeCurrent)
									code = 10007;
								else
									code = 11001;

							break;
						}
						if (code > 0)
							finish(true, code, result);
					}
				}
			}
		};
	}

	/**
	 * Request that polls the order state once the order is placed.
	 */
	private static class PendingTradeRequest extends TradeRequest
	{
		private static long POLL_DELAY = 150;
		/**
		 * The first time state 1 is seen, one delayed re-check is scheduled. If state 1 is seen
		 * again afterwards, the request finishes with 10008.
		 */
		private boolean pollScheduled = false;
		public PendingTradeRequest(Callback listener, TradeAction action)
		{
			super(listener, action);

			if (requestId > 0)
				Publisher.subscribe((short) 29, pollListener);
		}

		@Override
		protected void finish(boolean finished, int resultCode, TradeResult result)
		{
			super.finish(finished, resultCode, result);
			if (finished)
				Publisher.unsubscribe((short) 29, pollListener);
		}

		@Override
		protected void onResult(int messageId, TradeResult result)
		{
			switch (messageId)
			{
				case 10008:
				{					
					Publisher.unsubscribe((short) 27, this.resultListener);
				}			
				break;

				// Unlike the instant request, every other code is reported as not finished.
				default:
				{
					this.resultCode = messageId;
					this.result = result;
					finish(false, messageId, result);
				}break;
			}
		}

		private MessageHandler pollListener = new MessageHandler()
		{
			@Override
			public void onMessage(int messageId, int flags, Object obj)
			{
				TerminalTrade terminal = Terminal.current();
				if (terminal == null)
					return;

				TradeResult res = terminal.tradeResultGet(requestId);
				if(res != null)
					PendingTradeRequest.this.result = res;

				if (PendingTradeRequest.this.result == null || PendingTradeRequest.this.result.order == 0)
					return;
				
				if( PendingTradeRequest.this.result.retcode != 10008)
					return;

				TradeOrder order = terminal.tradeOrderGet(PendingTradeRequest.this.result.order);

				if (order != null)
				{
					int status = 0;
					switch (order.state)
					{
						case 1:
						{						
							if( !pollScheduled)
							{
								pollScheduled = true;
								
								// Re-runs pollListener after POLL_DELAY. Its arguments are unused,
								// because the handler reads everything from the terminal again.
								handler.postDelayed(new Runnable()
								{
									public void run()
									{
										if (pollListener != null)
											pollListener.onMessage(0, 0, null);
									}
								}, POLL_DELAY);
							}
							else
								finish( true, 10008, result);														
						}break;

						case 3:
						case 4:
							status = 10008;
						break;

						default:
						break;
					}
					if (status > 0)
						finish( true, status, result);
				}
				else
				{
					TradeOrder h_order = terminal.tradeHistoryOrder(PendingTradeRequest.this.result.order);
					if (h_order != null)
					{
						int err = 0;

						switch (h_order.state)
						{
							case 3:
							case 4:
								err = 10008;
							break;

							case 5:
								err = 10006;
							break;

							case 2:
								if (h_order.volumeInitial == h_order.volumeCurrent)
									err = 10007;
								else
									err = 11001;

							break;
						}
						if (err > 0)
							finish( true, err, result);
					}
				}
			}
		};
	}

	/**
	 * Repeats the last callback with the stored state, but only when resultCode is above zero and
	 * the callback is still alive. After a finished request the callback reference is null, so
	 * this does nothing.
	 */
	public void republish()
	{
			if(resultCode > 0)
			{			
				Callback listener = this.listener == null? null : this.listener.get();
				if(listener== null)
					return;
				
				listener.OnTradeRequestUpdate(this, finished, resultCode, this.result);				
			}
	}
	
	protected void finish(boolean finished, int resultCode, TradeResult result)
	{
		// The OR keeps the request finished, so a later finish(false, ...) still reports finished
		// as true.
		this.finished |= finished;
		this.resultCode = resultCode;
		this.result = result;

		Callback listener = this.listener == null? null : this.listener.get();
		if(listener!= null)
			listener.OnTradeRequestUpdate(this, this.finished, resultCode, result);

		// After finishing, later finish calls still update the fields but notify nobody, because
		// the callback reference is cleared.
		if (this.finished)
		{			
			Publisher.unsubscribe((short) 27, resultListener);
			Publisher.unsubscribe((short) 1013, updateListener);
			this.listener = null;
		}
	}

	/**
	 * This base version ignores results. create always returns a subclass that overrides it.
	 */
	protected void onResult(int messageId, TradeResult result)
	{
	}
}
