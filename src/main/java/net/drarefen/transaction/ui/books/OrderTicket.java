/*
 * Builds trade requests for one selected symbol and hands them on for execution. The constructor
 * looks up the selected record and symbol info from the current Terminal. sendOrder and
 * sendMarketOrder turn the static volume and the point-based stop loss and take profit into a
 * filled TradeAction, and closePosition builds an opposite-direction action from an open position.
 * Every action goes through submitAction: when the callback says trading is not allowed, the
 * action is passed to the callback; otherwise a TradeRequest is created and kept in pendingDialogs
 * until OnTradeRequestUpdate reports it completed. Volume, stop loss and take profit are static,
 * so the setters on one ticket change the values every ticket uses.
 */
package net.drarefen.transaction.ui.books;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalBooks;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeAction;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.types.TradeResult;
import net.drarefen.transaction.ui.trade.dialogs.TradeRequest;

import unnamed.MathUtils;
import unnamed.PriceNormalizer;
import unnamed.VolumeConverter;

public class OrderTicket implements TradeRequest.Callback {
   /**
    * Held weakly so this ticket does not keep the listener alive; updates are forwarded only while
    * the listener is still reachable.
    */
   private WeakReference<TradeRequest.Callback> listener = null;
   /**
    * Volume in lots, shared across all instances and converted to the long form by VolumeConverter
    * when an action is built; setVolume stores non-positive input as 0.
    */
   private static double volume = 1.0;
   /**
    * Distance in points rather than a price, shared across all instances and clamped by
    * setTakeProfit to 0..1,000,000,000.
    */
   private static long takeProfit;
   private static long stopLoss;
   /**
    * Requests created but not yet reported complete; every access locks on this list, both in
    * submitAction and in OnTradeRequestUpdate.
    */
   private final ArrayList<TradeRequest> pendingDialogs = new ArrayList();
   private SymbolInfo symbolInfo = null;
   private OrderCallback callback = null;
   private SelectedRecord record;

   /**
    * If there is no current terminal or the symbol is null, the constructor returns without error
    * and leaves record, symbolInfo, listener and callback null, so the later send and close
    * methods return false. It throws InvalidParameterException when the symbol is not selected or
    * has no symbol info.
    */
   public OrderTicket(String symbol, TradeRequest.Callback listener, OrderCallback callback) {
      Terminal terminal = Terminal.current();
      if (terminal != null && symbol != null) {
         this.record = terminal.selectedGet(symbol);
         if (this.record == null) {
            throw new InvalidParameterException("get selected symbol failed");
         } else {
            this.symbolInfo = terminal.symbolsInfo(symbol);
            if (this.symbolInfo == null) {
               throw new InvalidParameterException("get symbol's info failed");
            } else {
               this.listener = new WeakReference(listener);
               this.callback = callback;
            }
         }
      }
   }

   /**
    * The order type decides the direction of the price offsets: types 2 and 4 put sl below price
    * and tp above it, types 3 and 5 do the reverse, and any other type passes sl and tp on
    * unconverted. For example, with type 2, price 1.1000, points 0.0001, digits 4, sl 50 and tp
    * 100, sl becomes 1.0950 and tp becomes 1.1100. It returns false when there is no terminal or
    * no symbol info.
    */
   private boolean fillTradeAction(String symbol, double volume, int type, double price, double triggerPrice, double sl, double tp, TradeAction action) {
      SymbolInfo info = this.symbolInfo;
      TerminalBooks books = Terminal.current();
      if (books == null) {
         return false;
      } else {
         double points = books.booksGetPoints(this.symbolInfo.id);
         if (info == null) {
            return false;
         } else {
            // sl and tp come in as distances in points and are turned into prices here
            if (type == 2 || type == 4) {
               if (sl > 0.0D) {
                  sl = MathUtils.round(price - sl * points, info.digits);
               }

               if (tp > 0.0D) {
                  tp = MathUtils.round(points * tp + price, info.digits);
               }
            } else if (type == 3 || type == 5) {
               if (sl > 0.0D) {
                  sl = MathUtils.round(sl * points + price, info.digits);
               }

               if (tp > 0.0D) {
                  tp = MathUtils.round(price - points * tp, info.digits);
               }
            }

            action.symbol = symbol;
            // Action code 5 is fixed on this path, whereas the close and market paths pick the
            // code from the symbol's execution mode.
            action.action = 5;
            action.volume = VolumeConverter.toLong(volume);
            action.order = 0L;
            action.price = PriceNormalizer.normalize(price, info.tradeTickSize, info.digits);
            action.triggerPrice = PriceNormalizer.normalize(triggerPrice, info.tradeTickSize, info.digits);
            action.sl = sl;
            action.tp = tp;
            action.timeType = 0;
            action.timeValue = 0L;
            action.type = type;
            // Bit 1 of the flags keeps timeType 0, and bit 2 alone selects 1; when neither bit is
            // set, timeType stays at the 0 assigned above.
            int tradeTimeFlags = info.tradeTimeFlags;
            if ((tradeTimeFlags & 1) != 0) {
               action.timeType = 0;
            } else if ((tradeTimeFlags & 2) != 0) {
               action.timeType = 1;
            }

            // The fill type is fixed to 2 here no matter what tradeFillFlags holds.
            action.fillType = 2;
            return true;
         }
      }
   }

   /**
    * Returns false when no close action could be built or the terminal is gone; otherwise it
    * returns submitAction's result with isClose set.
    */
   private boolean closeTrade(String symbol, long positionId) {
      TradeAction action = this.buildCloseAction(symbol, positionId);
      if (action == null) {
         return false;
      } else {
         return Terminal.current() == null ? false : this.submitAction(action, true);
      }
   }

   /**
    * Returns null when the symbol, terminal or symbol info is missing, or when the symbol has no
    * position with that id. The action copies the position's full volume and its priceClose.
    */
   private TradeAction buildCloseAction(String symbol, long positionId) {
      SymbolInfo info = this.symbolInfo;
      TerminalTrade trade = Terminal.current();
      if (symbol != null && trade != null && info != null) {
         TradePosition position = trade.tradePositionGet(symbol, positionId);
         if (position == null) {
            return null;
         } else {
            TradeAction action = new TradeAction();
            action.symbol = info.symbol;
            action.volume = position.volume;
            action.order = 0L;
            action.setFlag(1L);
            action.price = position.priceClose;
            action.triggerPrice = 0.0D;
            action.sl = 0.0D;
            action.tp = 0.0D;
            action.timeType = 0;
            action.timeValue = 0L;
            // a position is closed by a deal in the opposite direction
            short closeType;
            if (position.isBuy()) {
               closeType = 1;
            } else {
               closeType = 0;
            }

            action.type = closeType;
            action.position = position.id;
            // Maps the execution mode to an action code: 0 gives 0, 2 gives 3 and 3 gives 4. Mode
            // 1 gives 2 with the configured deviation only when instantValue is 0 or the volume
            // does not exceed it; otherwise it gives 0. For example, instantValue 100 and volume
            // 150 yields 0. Any other mode leaves the action field unset here.
            switch(info.tradeExecMode) {
            case 0:
               action.action = 0;
               break;
            case 1:
               if (info.instantValue == 0L || action.volume <= info.instantValue) {
                  action.action = 2;
                  action.fillType = 0;
                  action.deviation = Settings.getInt("Trade.Deviation", 0);
                  break;
               }

               action.action = 0;
               break;
            case 2:
               action.action = 3;
               break;
            case 3:
               action.action = 4;
            }

            // Runs after the switch, so it overrides the fillType 0 set in the mode 1 branch: bit
            // 2 gives 1, otherwise bit 1 gives 0, otherwise 2.
            int tradeFillFlags = info.tradeFillFlags;
            if ((tradeFillFlags & 2) != 0) {
               action.fillType = 1;
            } else if ((tradeFillFlags & 1) != 0) {
               action.fillType = 0;
            } else {
               action.fillType = 2;
            }

            return action;
         }
      } else {
         return null;
      }
   }

   /**
    * Called by sendMarketOrder; the action is submitted only when fillPendingAction succeeded.
    */
   private boolean sendPendingOrder(String symbol, long volume, int type, double price, double sl, double tp) {
      TradeAction action = new TradeAction();
      return !this.fillPendingAction(symbol, volume, type, price, sl, tp, action) ? false : this.submitAction(action, false);
   }

   /**
    * Returns false when the callback is null, which happens after the constructor's early return.
    * When trading is not allowed, the action goes to the callback only if one-click trading is
    * accepted or regulation protection is on, and false is returned in both cases. A true result
    * means a request was created, not that the trade executed; the submitted volume is also saved
    * under Trade.Volume.
    */
   private boolean submitAction(TradeAction action, boolean isClose) {
      if (this.pendingDialogs != null && this.callback != null) {
         if (!this.callback.isTradeAllowed()) {
            TerminalTrade trade = Terminal.current();
            if (trade != null && (trade.isOneClickTradingAccepted() || trade.tradeRegulationProtect())) {
               this.callback.onActionRequested(action, isClose);
            }

            return false;
         } else {
            // Shares the lock with the removal in OnTradeRequestUpdate.
            synchronized(this.pendingDialogs) {
               Settings.putLong("Trade.Volume", action.volume);
               this.pendingDialogs.add(TradeRequest.create(this, action));
               return true;
            }
         }
      } else {
         return false;
      }
   }

   @Override
   public void OnTradeRequestUpdate(TradeRequest request, boolean completed, int code, TradeResult result) {
      TradeRequest.Callback target;
      if (this.listener == null) {
         target = null;
      } else {
         target = (TradeRequest.Callback)this.listener.get();
      }

      if (target != null) {
         target.OnTradeRequestUpdate(request, completed, code, result);
      }

      if (completed) {
         synchronized(this.pendingDialogs) {
            int index = 0;

            TradeRequest pending;
            while(true) {
               if (index >= this.pendingDialogs.size()) {
                  return;
               }

               pending = (TradeRequest)this.pendingDialogs.get(index);
               if (pending == request) {
                  break;
               }

               ++index;
            }

            // move the last entry into the freed slot, then drop the tail
            this.pendingDialogs.set(index, this.pendingDialogs.get(this.pendingDialogs.size() - 1));
            this.pendingDialogs.remove(this.pendingDialogs.size() - 1);
         }
      }
   }

   /**
    * Falls back to 5 digits when no record was found.
    */
   public int getDigits() {
      int digits;
      if (this.record != null) {
         digits = (int)this.record.digits;
      } else {
         digits = 5;
      }

      return digits;
   }

   public long getStopLoss() {
      return stopLoss;
   }

   public SelectedRecord getRecord() {
      return this.record;
   }

   public SymbolInfo getSymbolInfo() {
      return this.symbolInfo;
   }

   public String getSymbol() {
      String symbol;
      if (this.record != null) {
         symbol = this.record.symbol;
      } else {
         symbol = "";
      }

      return symbol;
   }

   public long getTakeProfit() {
      return takeProfit;
   }

   public double getVolume() {
      return volume;
   }

   /**
    * Returns false when there is no terminal or record. When the terminal disallows trading, it
    * shows a toast (skipped if context is null) and returns false. The shared point distances are
    * passed as sl and tp and turned into prices in fillTradeAction.
    */
   public boolean sendOrder(Context context, int type, double price, double triggerPrice) {
      TerminalTrade trade = Terminal.current();
      if (trade != null && this.record != null) {
         if (!trade.tradeAllowed()) {
            if (context != null) {
               Toast.makeText(context, R.string.request_tarde_disabled, Toast.LENGTH_LONG).show();
            }

            return false;
         } else {
            TradeAction action = new TradeAction();
            return !this.fillTradeAction(this.record.symbol, volume, type, price, triggerPrice, (double)stopLoss, (double)takeProfit, action) ? false : this.submitAction(action, false);
         }
      } else {
         return false;
      }
   }

   public boolean closePosition(long positionId) {
      return this.record == null ? false : this.closeTrade(this.record.symbol, positionId);
   }

   /**
    * Returns false only when the symbol or symbol info is null. In execution mode 1 within the
    * instant limit, it returns early with the given price, fill type 0 and the configured
    * deviation. Every other path leaves the price at 0. Modes 0 and over-limit mode 1 leave
    * fillType unset, mode 2 picks it from the fill flags, and mode 3 uses 2.
    */
   boolean fillPendingAction(String symbol, long volume, int type, double price, double sl, double tp, TradeAction action) {
      SymbolInfo info = this.symbolInfo;
      if (symbol != null && info != null) {
         action.symbol = info.symbol;
         action.volume = volume;
         action.order = 0L;
         action.price = 0.0D;
         action.triggerPrice = 0.0D;
         action.sl = sl;
         action.tp = tp;
         action.timeType = 0;
         action.timeValue = 0L;
         action.type = type;
         switch(info.tradeExecMode) {
         case 0:
            action.action = 0;
            break;
         case 1:
            if (info.instantValue == 0L || volume <= info.instantValue) {
               action.action = 2;
               action.fillType = 0;
               action.price = price;
               action.deviation = Settings.getInt("Trade.Deviation", 0);
               return true;
            }

            action.action = 0;
            break;
         case 2:
            action.action = 3;
            int tradeFillFlags = info.tradeFillFlags;
            if ((tradeFillFlags & 2) != 0) {
               action.fillType = 1;
            } else if ((tradeFillFlags & 1) != 0) {
               action.fillType = 0;
            } else {
               action.fillType = 2;
            }
            break;
         case 3:
            action.action = 4;
            action.fillType = 2;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A buy prices from the ask and a sell from the bid, and sl and tp are placed on the loss and
    * profit side of that quote. For example, a buy with ask 1.2000, points 0.0001, digits 4,
    * stopLoss 30 and takeProfit 0 gives sl 1.1970 and tp 0. When the quote for the chosen side is
    * not positive, sl and tp stay 0.
    */
   public boolean sendMarketOrder(boolean buy) {
      Terminal terminal = Terminal.current();
      if (terminal == null || this.record == null) {
         return false;
      } else {
         SelectedRecord selected = terminal.selectedGet(this.record.symbol);
         if (selected == null) {
            return false;
         } else {
            double points = terminal.booksGetPoints(this.symbolInfo.id);
            double sl;
            double tp;
            if (buy && selected.getAsk() > 0.0D) {
               sl = stopLoss > 0L ? MathUtils.round(selected.getAsk() - (double)stopLoss * points, selected.digits) : 0.0D;
               tp = takeProfit > 0L ? MathUtils.round(selected.getAsk() + (double)takeProfit * points, selected.digits) : 0.0D;
            } else {
               sl = 0.0D;
               tp = 0.0D;
            }

            if (!buy && selected.getBid() > 0.0D) {
               if (stopLoss > 0L) {
                  sl = MathUtils.round(selected.getBid() + (double)stopLoss * points, selected.digits);
               }

               if (takeProfit > 0L) {
                  tp = MathUtils.round(selected.getBid() - (double)takeProfit * points, selected.digits);
               }
            }

            // The shared double volume is converted to the long lot form that fillPendingAction
            // stores directly.
            long lots = VolumeConverter.toLong(volume);
            double price;
            if (buy) {
               price = selected.getAsk();
            } else {
               price = selected.getBid();
            }

            byte type;
            if (buy) {
               type = 0;
            } else {
               type = 1;
            }

            return this.sendPendingOrder(selected.symbol, lots, type, price, sl, tp);
         }
      }
   }

   /**
    * Clamps to 0..1,000,000,000 points; for example, -5 is stored as 0. The value is shared by all
    * tickets.
    */
   public void setStopLoss(long points) {
      if (points < 0L) {
         stopLoss = 0L;
      } else if (points > 1000000000L) {
         stopLoss = 1000000000L;
      } else {
         stopLoss = points;
      }

   }

   public void setTakeProfit(long points) {
      if (points < 0L) {
         takeProfit = 0L;
      } else if (points > 1000000000L) {
         takeProfit = 1000000000L;
      } else {
         takeProfit = points;
      }

   }

   /**
    * Anything not greater than 0, including NaN, is stored as 0.
    */
   public void setVolume(double value) {
      if (value > 0.0D) {
         volume = value;
      } else {
         volume = 0.0D;
      }

   }

   /**
    * Supplied by the owner of the ticket. isTradeAllowed gates submitAction, and onActionRequested
    * receives the action only when trading is blocked but one-click trading is accepted or
    * regulation protection is on.
    */
   interface OrderCallback {
      void onActionRequested(TradeAction action, boolean isClose);

      boolean isTradeAllowed();
   }
}
