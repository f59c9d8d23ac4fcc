// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// a sent trade request is recorded as a position or an order at the symbol's quote, a closed one
// moves to the history; the account money comes from its opening deposit.
package engine;

import net.drarefen.transaction.types.*;
import net.drarefen.ui.Publisher;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TerminalTrade {
	private static final int LEVERAGE = 100;
	private static final String CURRENCY = "USD";

	private static final class Pos {
		long id;
		String symbol;
		int type;
		long volume;
		double price;
		double sl;
		double tp;
		long time;
	}

	private static final class Ord {
		long ticket;
		String symbol;
		int type;
		int state;
		long volumeInitial;
		long volumeCurrent;
		double price;
		double trigger;
		double sl;
		double tp;
		int timeType;
		long timeValue;
		long setup;
		long done;
	}

	private static final class Deal {
		long ticket;
		long order;
		String symbol;
		int action;
		int entry;
		long volume;
		double price;
		double profit;
		double sl;
		double tp;
		long time;
		String comment = "";
	}

	private static final class Closed {
		Pos pos;
		long volume;
		long time;
		double price;
		double profit;
	}

	private static final List<Pos> _sPositions = new ArrayList<>();
	private static final List<Ord> _sOrders = new ArrayList<>();
	private static final List<Ord> _sHistoryOrders = new ArrayList<>();
	private static final List<Deal> _sDeals = new ArrayList<>();
	private static final List<Closed> _sClosed = new ArrayList<>();
	private static final Map<Integer, TradeResult> _sResults = new HashMap<>();
	private static String _sFolder;
	private static int _sRequests;
	private static long _sTickets = 1000;

	private static int _sPeriod;
	private static long _sPeriodStart;
	private static long _sPeriodEnd;
	private static final int[] _sSortMode = new int[3];
	private static final boolean[] _sSortDirection = new boolean[3];
	private static final String[] _sFilter = {"", "", ""};

	/** The accounts (login@server) whose user accepted the risk warning. */
	private static final Set<String> _sRiskAccepted = new HashSet<>();
	private static boolean _sOneClick;

	static synchronized boolean hasTrades(String symbol) {
		for (Pos p : _sPositions)
			if (p.symbol.equals(symbol))
				return true;
		for (Ord o : _sOrders)
			if (o.symbol.equals(symbol))
				return true;
		return false;
	}

	//--- money

	private static double closePrice(TerminalSymbols.Sym s, int type) {
		return type == 0 ? s.bid : s.ask;
	}

	/** Profit in the account currency; a profit currency other than it is converted only for USD-based pairs. */
	private static double profit(TerminalSymbols.Sym s, int type, long volume, double open, double close) {
		double value = (type == 0 ? close - open : open - close) * volume / 100_000_000.0 * s.contractSize;
		if (!s.currencyProfit.equals(CURRENCY) && s.currencyMargin.equals(CURRENCY))
			value /= close;
		return Math.round(value * 100) / 100.0;
	}

	private static double profit(Pos p) {
		TerminalSymbols.Sym s = TerminalSymbols.find(p.symbol);
		return profit(s, p.type, p.volume, p.price, closePrice(s, p.type));
	}

	private static double margin(Pos p) {
		TerminalSymbols.Sym s = TerminalSymbols.find(p.symbol);
		double rate = s.calcMode == SymbolInfo.TRADE_MODE_FOREX && s.currencyMargin.equals(CURRENCY) ? 1 : p.price;
		return p.volume / 100_000_000.0 * s.contractSize * rate / LEVERAGE;
	}

	private static double balance() {
		double balance = 0;
		for (Deal d : _sDeals)
			balance += d.profit;
		return balance;
	}

	//--- records handed to Java

	private static TradePosition position(Pos p) {
		TerminalSymbols.Sym s = TerminalSymbols.find(p.symbol);
		TradePosition position = TerminalSymbols.construct(TradePosition.class, p.symbol, p.id, (byte) s.digits, (byte) 2, s.point, s.point,
				p.volume, p.price, p.type, p.sl, p.tp, p.time, "", true, true, "");
		TerminalSymbols.invoke(position, "update", closePrice(s, p.type), profit(p), 0.0, p.volume);
		return position;
	}

	private static TradeOrder order(Ord o) {
		TerminalSymbols.Sym s = TerminalSymbols.find(o.symbol);
		TradeOrder order = TerminalSymbols.construct(TradeOrder.class, o.ticket, o.symbol, "", o.type, (byte) s.digits, 2, s.point, s.point,
				o.state, o.volumeInitial, o.volumeCurrent, o.price, o.trigger, o.sl, o.tp, o.timeType, o.timeValue, o.setup, o.done, "", 0, o.state == TradeOrder.ORDER_STATE_PLACED);
		TerminalSymbols.invoke(order, "update", o.type % 2 == 0 ? s.ask : s.bid);
		return order;
	}

	private static TradeDeal deal(Deal d) {
		TerminalSymbols.Sym s = TerminalSymbols.find(d.symbol);
		int digits = s == null ? 2 : s.digits;
		double point = s == null ? 0.01 : s.point;
		TradeDeal deal = TerminalSymbols.construct(TradeDeal.class, d.symbol, "", (byte) digits, (byte) 2, point, point, d.volume, d.price, d.action,
				d.sl, d.tp, d.time, d.comment, d.order, d.ticket, 0.0, d.entry, false, false);
		TerminalSymbols.invoke(deal, "update", d.price, d.profit, 0.0);
		return deal;
	}

	private static HistoryPosition closed(Closed c) {
		TerminalSymbols.Sym s = TerminalSymbols.find(c.pos.symbol);
		return new HistoryPosition(c.pos.id, c.pos.symbol, c.pos.type, 0, c.volume, c.pos.time, c.pos.price, 0, c.volume, c.time, c.price,
				0, 0, c.profit, c.pos.sl, c.pos.tp, s.digits, 2, "");
	}

	private static TradeResult result(int retcode, TradeAction action, long deal, long order, double price, TerminalSymbols.Sym s) {
		return TerminalSymbols.construct(TradeResult.class, retcode, action, deal, order, 0L, price, "", System.currentTimeMillis(),
				s == null ? 0.0 : s.bid, s == null ? 0.0 : s.ask, s == null ? 2 : s.digits, 0L);
	}

	/** The result of a request done by the deal d: its volume is the volume the deal filled. */
	private static TradeResult result(TradeAction action, Deal d, TerminalSymbols.Sym s) {
		return TerminalSymbols.construct(TradeResult.class, TradeAction.RET_REQUEST_DONE, action, d.ticket, d.order, d.volume, d.price, "",
				System.currentTimeMillis(), s.bid, s.ask, s.digits, 0L);
	}

	//--- recording a request

	private static Ord addOrder(String symbol, int type, int state, long volume, double price, long now) {
		Ord o = new Ord();
		o.ticket = ++_sTickets;
		o.symbol = symbol;
		o.type = type;
		o.state = state;
		o.volumeInitial = volume;
		o.volumeCurrent = state == TradeOrder.ORDER_STATE_FILLED ? 0 : volume;
		o.price = price;
		o.setup = now;
		o.done = state == TradeOrder.ORDER_STATE_FILLED ? now : 0;
		if (state == TradeOrder.ORDER_STATE_FILLED)
			_sHistoryOrders.add(o);
		else
			_sOrders.add(o);
		return o;
	}

	/** A pending order takes the request's trigger price, stops and expiry. */
	private static void setPending(Ord o, TradeAction action) {
		o.trigger = action.triggerPrice;
		o.sl = action.sl;
		o.tp = action.tp;
		o.timeType = action.timeType;
		o.timeValue = action.timeValue;
	}

	private static Deal addDeal(Ord o, String symbol, int action, int entry, long volume, double price, double profit, long now) {
		Deal d = new Deal();
		d.ticket = ++_sTickets;
		d.order = o == null ? 0 : o.ticket;
		d.symbol = symbol;
		d.action = action;
		d.entry = entry;
		d.volume = volume;
		d.price = price;
		d.profit = profit;
		d.time = now;
		_sDeals.add(d);
		return d;
	}

	private static Pos findPosition(long id) {
		for (Pos p : _sPositions)
			if (p.id == id)
				return p;
		return null;
	}

	private static Ord findOrder(long ticket) {
		for (Ord o : _sOrders)
			if (o.ticket == ticket)
				return o;
		return null;
	}

	/** Closes volume of p at price (the whole position when volume is 0) and returns the closing deal. */
	private static Deal close(Pos p, long volume, double price, int orderType, int entry, long now) {
		TerminalSymbols.Sym s = TerminalSymbols.find(p.symbol);
		long v = volume <= 0 || volume > p.volume ? p.volume : volume;
		Closed c = new Closed();
		c.pos = p;
		c.volume = v;
		c.time = now;
		c.price = price;
		c.profit = profit(s, p.type, v, p.price, price);
		_sClosed.add(c);
		Ord o = addOrder(p.symbol, orderType, TradeOrder.ORDER_STATE_FILLED, v, price, now);
		Deal d = addDeal(o, p.symbol, 1 - p.type, entry, v, price, c.profit, now);
		p.volume -= v;
		if (p.volume == 0)
			_sPositions.remove(p);
		return d;
	}

	private static TradeResult send(TradeAction action, TerminalSymbols.Sym s) {
		long now = System.currentTimeMillis();
		int check = action.action == TradeAction.TA_PRICE ? 0 : tradeCheckAction(null, action, false);
		if (check != 0)
			return result(check, action, 0, 0, 0, s);
		// an instant order whose price is off the quote by more than its deviation gets the current prices
		if (action.action == TradeAction.TA_INSTANT && !action.isClose() && action.position == 0
				&& Math.round(Math.abs(action.price - (action.type == 0 ? s.ask : s.bid)) / s.point) > action.deviation)
			return result(TradeAction.RET_REQUEST_REQUOTE, action, 0, 0, 0, s);
		switch (action.action) {
			case TradeAction.TA_PRICE:
				return result(TradeAction.RET_REQUEST_PRICES, action, 0, 0, 0, s);
			case TradeAction.TA_REQUEST:
			case TradeAction.TA_INSTANT:
			case TradeAction.TA_MARKET:
			case TradeAction.TA_EXCHANGE: {
				if (action.isClose() || action.position != 0) {
					Pos p = findPosition(action.position);
					if (p == null)
						return result(TradeAction.RET_REQUEST_POSITION_CLOSED, action, 0, 0, 0, s);
					double price = closePrice(s, p.type);
					Deal d = close(p, action.volume, price, 1 - p.type, TradeDeal.ENTRY_OUT, now);
					return result(action, d, s);
				}
				if (action.volume <= 0 || (action.type != 0 && action.type != 1))
					return result(TradeAction.RET_REQUEST_INVALID_VOLUME, action, 0, 0, 0, s);
				double price = action.type == 0 ? s.ask : s.bid;
				Ord o = addOrder(s.name, action.type, TradeOrder.ORDER_STATE_FILLED, action.volume, price, now);
				o.sl = action.sl;
				o.tp = action.tp;
				Deal d = addDeal(o, s.name, action.type, TradeDeal.ENTRY_IN, action.volume, price, 0, now);
				d.sl = action.sl;
				d.tp = action.tp;
				Pos p = new Pos();
				p.id = o.ticket;
				p.symbol = s.name;
				p.type = action.type;
				p.volume = action.volume;
				p.price = price;
				p.sl = action.sl;
				p.tp = action.tp;
				p.time = now;
				_sPositions.add(p);
				return result(action, d, s);
			}
			case TradeAction.TA_PENDING: {
				if (action.volume <= 0 || action.type < 2 || action.type > 7)
					return result(TradeAction.RET_REQUEST_INVALID, action, 0, 0, 0, s);
				Ord o = addOrder(s.name, action.type, TradeOrder.ORDER_STATE_PLACED, action.volume, action.price, now);
				setPending(o, action);
				return result(TradeAction.RET_REQUEST_PLACED, action, 0, o.ticket, action.price, s);
			}
			case TradeAction.TA_SLTP: {
				Pos p = findPosition(action.position);
				if (p == null)
					return result(TradeAction.RET_REQUEST_POSITION_CLOSED, action, 0, 0, 0, s);
				p.sl = action.sl;
				p.tp = action.tp;
				return result(TradeAction.RET_REQUEST_DONE, action, 0, 0, 0, s);
			}
			case TradeAction.TA_MODIFY: {
				Ord o = findOrder(action.order);
				if (o == null)
					return result(TradeAction.RET_REQUEST_INVALID_ORDER, action, 0, 0, 0, s);
				o.price = action.price;
				setPending(o, action);
				return result(TradeAction.RET_REQUEST_DONE, action, 0, o.ticket, o.price, s);
			}
			case TradeAction.TA_REMOVE: {
				Ord o = findOrder(action.order);
				if (o == null)
					return result(TradeAction.RET_REQUEST_INVALID_ORDER, action, 0, 0, 0, s);
				_sOrders.remove(o);
				o.state = TradeOrder.ORDER_STATE_CANCELED;
				o.done = now;
				_sHistoryOrders.add(o);
				return result(TradeAction.RET_REQUEST_DONE, action, 0, o.ticket, o.price, s);
			}
			case TradeAction.TA_CLOSE_BY: {
				Pos p = findPosition(action.position);
				Pos by = findPosition(action.position_by);
				if (p == null || by == null || p.type == by.type || !p.symbol.equals(by.symbol))
					return result(TradeAction.RET_REQUEST_POSITION_CLOSED, action, 0, 0, 0, s);
				long volume = Math.min(p.volume, by.volume);
				double price = by.price;
				Deal d = close(p, volume, price, TradeOrder.OP_CLOSE_BY, TradeDeal.ENTRY_OUT_BY, now);
				close(by, volume, price, TradeOrder.OP_CLOSE_BY, TradeDeal.ENTRY_OUT_BY, now);
				return result(action, d, s);
			}
			default:
				return result(TradeAction.RET_REQUEST_INVALID, action, 0, 0, 0, s);
		}
	}

	//--- natives: positions, orders, requests

	public static synchronized TradePosition tradePositionGet(Object self, String symbol, long ticket) {
		for (Pos p : _sPositions)
			if (p.symbol.equals(symbol) && (p.id == ticket || ticket < 0))
				return position(p);
		return null;
	}

	public static synchronized boolean tradePositionsGet(Object self, List<TradePosition> positionsArray) {
		for (Pos p : _sPositions)
			positionsArray.add(position(p));
		return true;
	}

	public static synchronized boolean tradePositionUpdate(Object self, TradePosition position) {
		Pos p = findPosition(position.id);
		if (p == null)
			return false;
		TerminalSymbols.invoke(position, "update", closePrice(TerminalSymbols.find(p.symbol), p.type), profit(p), 0.0, p.volume);
		return true;
	}

	public static synchronized boolean tradeGetInfo(Object self, TradeInfoRecord info) {
		double profit = 0;
		double margin = 0;
		for (Pos p : _sPositions) {
			profit += profit(p);
			margin += margin(p);
		}
		double balance = balance();
		double equity = balance + profit;
		margin = TerminalSymbols.round(margin, 2);
		equity = TerminalSymbols.round(equity, 2);
		double level = margin > 0 ? TerminalSymbols.round(equity / margin * 100, 2) : 0;
		TerminalSymbols.invoke(info, "update", 2, balance, 0.0, margin, TerminalSymbols.round(equity - margin, 2), level, TerminalSymbols.round(profit, 2), equity,
				0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false);
		return true;
	}

	public static synchronized boolean tradeGetProfit(Object self, SelectedInfo info, String symbol) {
		double profit = 0;
		int positions = 0;
		int pending = 0;
		for (Pos p : _sPositions) {
			if (p.symbol.equals(symbol)) {
				profit += profit(p);
				positions++;
			}
		}
		for (Ord o : _sOrders)
			if (o.symbol.equals(symbol))
				pending++;
		info.update(profit, positions, pending, true);
		return true;
	}

	public static synchronized TradeOrder tradeOrderGet(Object self, long ticket) {
		Ord o = findOrder(ticket);
		return o == null ? null : order(o);
	}

	public static synchronized boolean tradeOrderUpdate(Object self, TradeOrder order) {
		Ord o = findOrder(order.order);
		if (o == null)
			return false;
		TerminalSymbols.Sym s = TerminalSymbols.find(o.symbol);
		TerminalSymbols.invoke(order, "update", o.type % 2 == 0 ? s.ask : s.bid);
		return true;
	}

	public static synchronized boolean tradeOrdersGet(Object self, List<TradeOrder> orderArray) {
		for (Ord o : _sOrders)
			orderArray.add(order(o));
		return true;
	}

	/**
	 * Returns the request id (or -10013 for an unknown symbol); then, on the main looper, records the
	 * request and publishes 27 (code retcode, param request id, extra TradeResult),
	 * then 1013 with the same final result (not for a placed pending order: the app then follows the
	 * order through 29 and tradeOrderGet), then 29 (code 0) and 1027 when positions, orders or
	 * history changed.
	 */
	public static int tradeRequestSend(Object self, TradeAction action) {
		TerminalSymbols.Sym s = action.symbol == null ? null : TerminalSymbols.find(action.symbol);
		if (s == null)
			return -TradeAction.RET_REQUEST_INVALID;
		int id;
		synchronized (TerminalTrade.class) {
			id = ++_sRequests;
		}
		// the server answers after the call returns, as a real one does
		TradeAction request = (TradeAction) action.clone();
		new Handler(Looper.getMainLooper()).post(() -> answer(id, request, s));
		return id;
	}

	private static void answer(int id, TradeAction action, TerminalSymbols.Sym s) {
		TradeResult result;
		synchronized (TerminalTrade.class) {
			result = send(action, s);
			_sResults.put(id, result);
		}
		Publisher.pumpMessage(27, result.retcode, id, result);
		TerminalSymbols.invoke(net.drarefen.transaction.terminal.TerminalTrade.class, "tradeDealsCounter", result.retcode);
		if (result.retcode == TradeAction.RET_REQUEST_PRICES || result.retcode == TradeAction.RET_REQUEST_REQUOTE)
			return;
		if (result.retcode != TradeAction.RET_REQUEST_PLACED)
			Publisher.pumpMessage(1013, result.retcode, id, result);
		if (result.retcode == TradeAction.RET_REQUEST_DONE || result.retcode == TradeAction.RET_REQUEST_PLACED) {
			Publisher.pumpMessage(29, 0, 0, null);
			Publisher.pumpMessage(1027, 0, 0, null);
		}
	}

	public static synchronized TradeResult tradeResultGet(Object self, long ticket) {
		return _sResults.get((int) ticket);
	}

	public static boolean tradeAllowed(Object self) {
		return !State.investor;
	}

	public static boolean tradeAllowedHedge(Object self) {
		return true;
	}

	public static synchronized boolean tradePositionExists(Object self, TradePosition position) {
		return position != null && findPosition(position.id) != null;
	}

	/**
	 * 0 when the request is within the symbol's limits, else the retcode the server would give:
	 * 10014 for a volume below the minimum, above the maximum or off the step (a new deal or order),
	 * 10015 for a pending order or order change without a price (or a stop limit without its trigger)
	 * or with a price on the wrong side of the quote or within the stops level of it,
	 * 10016 for an SL or TP on the wrong side of the price (a pending order's own, else the closing
	 * side of the quote) or within the stops level of it.
	 */
	public static synchronized int tradeCheckAction(Object self, TradeAction action, boolean closeMode) {
		TerminalSymbols.Sym s = action.symbol == null ? null : TerminalSymbols.find(action.symbol);
		if (s == null)
			return TradeAction.RET_REQUEST_INVALID;
		boolean deal = action.action >= TradeAction.TA_REQUEST && action.action <= TradeAction.TA_PENDING;
		if (deal && !action.isClose() && action.position == 0
				&& (action.volume < s.volumeMin || action.volume > s.volumeMax || action.volume % s.volumeStep != 0))
			return TradeAction.RET_REQUEST_INVALID_VOLUME;
		if ((action.action == TradeAction.TA_PENDING || action.action == TradeAction.TA_MODIFY)
				&& (action.price <= 0 || (action.type >= TradeOrder.OP_BUY_STOP_LIMIT && action.triggerPrice <= 0)))
			return TradeAction.RET_REQUEST_INVALID_PRICE;
		boolean pending = action.action == TradeAction.TA_PENDING || action.action == TradeAction.TA_MODIFY;
		boolean buy = action.type % 2 == 0;
		int gap = Math.max(s.stopsLevel, 1);
		// a buy limit (2), a sell stop (5) and a sell stop limit (7) lie below the quote, the others above it
		if (pending && points(s, (action.type == 2 || action.type == 5 || action.type == 7 ? -1 : 1) * (action.price - (buy ? s.ask : s.bid))) < gap)
			return TradeAction.RET_REQUEST_INVALID_PRICE;
		double price = pending ? action.price : buy ? s.bid : s.ask;
		if (!action.isClose() && (action.position == 0 || action.action == TradeAction.TA_SLTP)
				&& (action.sl > 0 && points(s, buy ? price - action.sl : action.sl - price) < gap
				|| action.tp > 0 && points(s, buy ? action.tp - price : price - action.tp) < gap))
			return TradeAction.RET_REQUEST_INVALID_STOPS;
		return 0;
	}

	private static long points(TerminalSymbols.Sym s, double distance) {
		return Math.round(distance / s.point);
	}

	/** A close of the position within its volume. */
	public static synchronized boolean tradeCheckActionVolume(Object self, TradeAction action) {
		Pos p = findPosition(action.position);
		return p != null && action.volume > 0 && action.volume <= p.volume;
	}

	public static synchronized boolean tradeIsCloseByEnabled(Object self, String symbol, long ticket1) {
		Pos p = findPosition(ticket1);
		if (p == null)
			return false;
		for (Pos other : _sPositions)
			if (other.symbol.equals(symbol) && other.type != p.type)
				return true;
		return false;
	}

	public static boolean tradeRegulationProtect(Object self) {
		return false;
	}

	public static synchronized boolean tradePositionExist(Object self) {
		return !_sPositions.isEmpty();
	}

	/**
	 * A trade folder (.../<server>/trades/<login>/) other than the last one (another account) starts
	 * from that account's deposit on its server (the server's default deposit for a login it does not know yet).
	 */
	public static synchronized boolean tradeLoad(Object self, String userFolder) {
		if (userFolder.equals(_sFolder))
			return true;
		clear();
		_sFolder = userFolder;
		String[] path = userFolder.split("/");
		AccountsBase.User user = AccountsBase.user(Long.parseLong(path[path.length - 1]), ServersBase.hashOf(path[path.length - 3]));
		ServersBase.Server server = ServersBase.server(path[path.length - 3]);
		double deposit = user != null ? user.balance : server != null ? server.deposit : 0;
		Deal d = addDeal(null, "", TradeDeal.DEAL_BALANCE, TradeDeal.ENTRY_IN, 0, 0, deposit, System.currentTimeMillis());
		d.comment = "Deposit";
		return true;
	}

	private static void clear() {
		_sPositions.clear();
		_sOrders.clear();
		_sHistoryOrders.clear();
		_sDeals.clear();
		_sClosed.clear();
		_sResults.clear();
		_sFolder = null;
	}

	public static synchronized void tradeBaseShutdown(Object self, boolean delete) {
		if (delete)
			clear();
	}

	/** The connected account, as _sRiskAccepted keeps it. */
	private static String account() {
		return State.login + "@" + State.serverName;
	}

	public static synchronized void riskAccept(Object self, boolean accept) {
		if (accept)
			_sRiskAccepted.add(account());
		else
			_sRiskAccepted.remove(account());
	}

	public static synchronized boolean isRiskAccepted(Object self) {
		return _sRiskAccepted.contains(account());
	}

	public static synchronized void oneClickTradingEnable(Object self, boolean enable) {
		_sOneClick = enable;
	}

	public static synchronized boolean isOneClickTradingEnable(Object self) {
		return _sOneClick;
	}

	public static synchronized boolean isOneClickTradingAccepted(Object self) {
		return _sOneClick;
	}

	//--- natives: history (tables 0 positions, 1 orders, 2 deals)

	private static boolean passes(int table, String symbol, long time) {
		return (_sFilter[table].isEmpty() || _sFilter[table].equals(symbol)) && inPeriod(time);
	}

	private static boolean inPeriod(long time) {
		return time >= periodStart() && time <= periodEnd();
	}

	private static final int[] SPAN_DAYS = {0, 7, 30, 90};
	private static final long DAY = 86_400_000L;

	/** A span counts back whole UTC days from today's midnight; the custom period is kept as given. */
	private static long periodStart() {
		return _sPeriod == 4 ? _sPeriodStart : System.currentTimeMillis() / DAY * DAY - SPAN_DAYS[_sPeriod] * DAY;
	}

	/** The end of today (UTC) for a span. */
	private static long periodEnd() {
		return _sPeriod == 4 ? _sPeriodEnd : System.currentTimeMillis() / DAY * DAY + DAY - 1;
	}

	/** Sorts by the table's sort key (the app's keys; any other sorts by ticket), ticket breaking ties; direction true is ascending. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> sorted(List<T> list, int table, java.util.function.BiFunction<T, Integer, Object> key) {
		java.util.Comparator<T> order = (a, b) -> ((Comparable<Object>) key.apply(a, _sSortMode[table])).compareTo(key.apply(b, _sSortMode[table]));
		order = order.thenComparing((a, b) -> ((Comparable<Object>) key.apply(a, 1)).compareTo(key.apply(b, 1)));
		list.sort(_sSortDirection[table] ? order : order.reversed());
		return list;
	}

	private static Object closedKey(Closed c, int mode) {
		switch (mode) {
			case 2: return c.pos.time;
			case 3: return (long) c.pos.type;
			case 4: return c.volume;
			case 5: return c.pos.symbol;
			case 6: return c.pos.price;
			case 9: return c.price;
			case 12: return c.profit;
			case 15: return c.time;
			default: return c.pos.id;
		}
	}

	private static Object orderKey(Ord o, int mode) {
		switch (mode) {
			case 2: return o.setup;
			case 3: return (long) o.type;
			case 4: return o.volumeInitial;
			case 5: return o.symbol;
			case 6: return o.price;
			case 7: return o.sl;
			case 8: return o.tp;
			case 12: return (long) o.state;
			case 15: return o.done;
			default: return o.ticket;
		}
	}

	private static Object dealKey(Deal d, int mode) {
		switch (mode) {
			case 1: return d.order;
			case 2: return d.time;
			case 3: return (long) d.action;
			case 4: return d.volume;
			case 5: return d.symbol;
			case 6: return d.price;
			case 12: return d.profit;
			case 14: return (long) d.entry;
			default: return d.ticket;
		}
	}

	private static List<Closed> closedShown() {
		List<Closed> list = new ArrayList<>();
		for (Closed c : _sClosed)
			if (passes(0, c.pos.symbol, c.time))
				list.add(c);
		return sorted(list, 0, TerminalTrade::closedKey);
	}

	private static List<Ord> ordersShown() {
		List<Ord> list = new ArrayList<>();
		for (Ord o : _sHistoryOrders)
			if (passes(1, o.symbol, o.setup))
				list.add(o);
		return sorted(list, 1, TerminalTrade::orderKey);
	}

	private static List<Deal> dealsShown() {
		List<Deal> list = new ArrayList<>();
		for (Deal d : _sDeals)
			if (passes(2, d.symbol, d.time))
				list.add(d);
		return sorted(list, 2, TerminalTrade::dealKey);
	}

	private static List<String> symbolsOf(int table) {
		List<String> symbols = new ArrayList<>();
		if (table == 0)
			for (Closed c : _sClosed)
				symbols.add(c.pos.symbol);
		else if (table == 1)
			for (Ord o : _sHistoryOrders)
				symbols.add(o.symbol);
		else
			for (Deal d : _sDeals)
				symbols.add(d.symbol);
		List<String> distinct = new ArrayList<>();
		for (String symbol : symbols)
			if (!symbol.isEmpty() && !distinct.contains(symbol))
				distinct.add(symbol);
		return distinct;
	}

	public static synchronized int tradeHistoryFilterSymbolCount(Object self, int time) {
		return symbolsOf(time).size();
	}

	public static synchronized String tradeHistoryFilterSymbolAt(Object self, int time, int index) {
		List<String> symbols = symbolsOf(time);
		return index < 0 || index >= symbols.size() ? null : symbols.get(index);
	}

	public static synchronized int tradeHistoryPositionsCount(Object self) {
		return closedShown().size();
	}

	public static synchronized HistoryPosition tradeHistoryPositionAt(Object self, int pos) {
		List<Closed> list = closedShown();
		return pos < 0 || pos >= list.size() ? null : closed(list.get(pos));
	}

	public static synchronized TradeOrder tradeHistoryOrderAt(Object self, int pos) {
		List<Ord> list = ordersShown();
		return pos < 0 || pos >= list.size() ? null : order(list.get(pos));
	}

	public static synchronized TradeDeal tradeHistoryDealAt(Object self, int deal) {
		List<Deal> list = dealsShown();
		return deal < 0 || deal >= list.size() ? null : deal(list.get(deal));
	}

	public static synchronized int tradeHistoryDealsCount(Object self) {
		return dealsShown().size();
	}

	public static synchronized TradeOrder tradeHistoryOrder(Object self, long order) {
		for (Ord o : _sHistoryOrders)
			if (o.ticket == order)
				return order(o);
		return null;
	}

	public static synchronized long tradeHistoryPeriodStart(Object self) {
		return periodStart();
	}

	public static boolean tradeHistoryPeriod(Object self, long start, long end) {
		synchronized (TerminalTrade.class) {
			_sPeriod = 4;
			_sPeriodStart = start;
			_sPeriodEnd = end;
		}
		Publisher.pumpMessage(1027, 0, 0, null);
		return true;
	}

	public static synchronized long tradeHistoryPeriodEnd(Object self) {
		return periodEnd();
	}

	public static boolean tradeHistoryPeriod(Object self, int span) {
		synchronized (TerminalTrade.class) {
			_sPeriod = span;
		}
		Publisher.pumpMessage(1027, 0, 0, null);
		return true;
	}

	public static synchronized int tradeHistoryPeriod(Object self) {
		return _sPeriod;
	}

	/** Clears the table's symbol filter, as the app builds a new filter list (on "all symbols") for it. */
	public static int tradeHistoryFilter(Object self, int filter) {
		synchronized (TerminalTrade.class) {
			_sFilter[filter] = "";
		}
		return 0;
	}

	public static void tradeHistoryFilter(Object self, int filter, String value) {
		synchronized (TerminalTrade.class) {
			_sFilter[filter] = value == null ? "" : value;
		}
		Publisher.pumpMessage(1027, 0, 0, null);
	}

	public static boolean tradeHistorySort(Object self, int sort, int sortMode, boolean sortDirection) {
		synchronized (TerminalTrade.class) {
			_sSortMode[sort] = sortMode;
			_sSortDirection[sort] = sortDirection;
		}
		Publisher.pumpMessage(1027, 0, 0, null);
		return true;
	}

	public static synchronized int tradeHistorySortMode(Object self, int sort) {
		return _sSortMode[sort];
	}

	public static synchronized boolean tradeHistorySortDirection(Object self, int sort) {
		return _sSortDirection[sort];
	}

	public static boolean tradeHistoryIsReady(Object self) {
		return true;
	}

	public static synchronized int tradeHistoryOrdersCount(Object self) {
		return ordersShown().size();
	}

	public static synchronized boolean tradeHistoryOrdersSummary(Object self, HistoryInfoRecord pInfo) {
		List<Ord> list = ordersShown();
		pInfo.total = list.size();
		pInfo.canceled = 0;
		pInfo.filled = 0;
		for (Ord o : list) {
			if (o.state == TradeOrder.ORDER_STATE_CANCELED)
				pInfo.canceled++;
			else if (o.state == TradeOrder.ORDER_STATE_FILLED)
				pInfo.filled++;
		}
		return true;
	}

	public static synchronized boolean tradeHistoryPositionsSummary(Object self, PositionViewInfo pInfo) {
		double profit = 0;
		for (Closed c : closedShown())
			profit += c.profit;
		double deposit = 0;
		double withdrawal = 0;
		for (Deal d : _sDeals) {
			if (d.action == TradeDeal.DEAL_BALANCE && inPeriod(d.time)) {
				if (d.profit > 0)
					deposit += d.profit;
				else
					withdrawal += d.profit;
			}
		}
		pInfo.update(balance(), profit, 0, 0, profit, 0, deposit, withdrawal, 2);
		return true;
	}

	public static synchronized boolean tradeHistoryDealsSummary(Object self, DealsInfoRecord pInfo) {
		pInfo.deposit = 0;
		pInfo.withdrawal = 0;
		pInfo.profit = 0;
		for (Deal d : dealsShown()) {
			if (d.action == TradeDeal.DEAL_BALANCE) {
				if (d.profit > 0)
					pInfo.deposit += d.profit;
				else
					pInfo.withdrawal += d.profit;
			} else {
				pInfo.profit += d.profit;
			}
		}
		pInfo.balance = balance();
		pInfo.credit = 0;
		pInfo.buysell = pInfo.profit;
		pInfo.commission = 0;
		pInfo.swap = 0;
		pInfo.digits = 2;
		return true;
	}
}
