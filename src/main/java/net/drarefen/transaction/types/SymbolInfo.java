/*
 * Holds one trading symbol's fixed specification and turns its coded fields into display text.
 * Every field is final and set once by the private constructor, so an instance never changes after
 * creation. The getters compare int codes, or test bit masks, against the constants at the end of
 * the class. Some return Android string resource ids for the caller to resolve; others resolve the
 * text themselves through the Context they are given. getVolumeWrapper and its VolumeWrapper
 * result turn an integer volume into a digit count and a power-of-ten multiplier, and
 * getVolumeDigits applies this to volumeStep.
 */
package net.drarefen.transaction.types;

import android.content.Context;

import net.drarefen.transaction.R;
import net.drarefen.tools.Keep;

@Keep
public class SymbolInfo {
    public final long id;
    public final String symbol;
    public final String isin;
    public final String category;
    public final String exchange;
    public final String description;
    public final String basis;
    public final int sector;
    public final int industry;
    public final String country;
    public final int bookDepth;

    public final String page;
    public final int tradeSpread;
    public final int tradeStopsLevel;
    public final int digits;
    /**
     * Holds one of the OPTION_MODE_* codes 0 to 3, which getOptionMode splits into European or
     * American and getOptionType splits into call or put.
     */
    public final int tradeOptionMode;
    public final int marginFlags;
    /**
     * Holds one of the TRADE_DISABLED to TRADE_FULL codes for getTradeMode; isClientTradeEnabled
     * treats only 0 as switched off, so close-only still counts as enabled.
     */
    public final int tradeMode;
    /**
     * Holds one of the ORDERS_* codes, which getGTCMode turns into text.
     */
    public final int tradeGtcMode;
    /**
     * Holds one of the EXECUTION_* codes, which getExecution turns into text.
     */
    public final int tradeExecMode;
    /**
     * getFillMode compares this as a whole value rather than testing single bits, so a value with
     * both FILL_FLAGS_FOK and FILL_FLAGS_IOC set falls to its default branch.
     */
    public final int tradeFillFlags;
    /**
     * A bit mask of TIME_FLAGS_* values, which getExpiration expands into a comma-separated list.
     */
    public final int tradeTimeFlags;
    public final long instantValue;
    /**
     * A bit mask of ORDER_FLAGS_* values, read by getOrders for display and by isOrderEnabled for
     * checks.
     */
    public final int tradeOrderFlags;
    //  Symbol permissions.
    public final int permissionFlags;
    public final double tradeContractSize;
    public final String currencyMargin;
    public final String currencyProfit;
    public final int currencyBaseDigits;
    /**
     * Holds one of the TRADE_MODE_* codes, not the TRADE_* codes that tradeMode uses; getCalcMode,
     * isCollateral, isForex, isFuture, isOption and isClientTradeEnabled all branch on it.
     */
    public final int tradeCalcMode;
    public final double tradeTickSize;
    public final double tradeTickValue;
    public final int tradeInstantTimeout;
    public final double marginInitial;
    public final double marginMaintenance;
    public final double marginLiquidity;
    public final double marginHedged;
    //  Minimum allowed volume for deal operations.
    public final long volumeMin;
    //  Maximum allowed volume for deal operations.
    public final long volumeMax;
    //  Minimum volume change step for deal operations.
    public final long volumeStep;
    public final long volumeLimit;
    /**
     * Holds one of the SWAP_* codes; getSwapMode turns it into text.
     */
    public final int swapMode;
    public final double swapLong;
    public final double swapShort;
    public final int swapRollover3Days;

    public final long timeStart;
    public final long timeExpiration;
    public final double tradePriceStrike;
    public final double tradeFaceValue;
    public final double tradeAccruedInterest;
    /**
     * getSwapMode returns this string unchanged for the three currency-based swap modes.
     */
    public final String swapCurrency;
    /**
     * The constructor stores these arrays as given, without copying, and final fixes only the
     * reference, so whoever holds the array can still change its elements.
     */
    public final String[] quotesSessions;
    public final String[] tradeSessions;
    public final double[] marginRatesInitial;
    public final double[] marginRatesMaintenance;

    /**
     * Parameters come in an order that differs from the field declarations: tradeStopsLevel
     * follows tradeOptionMode, swapCurrency sits among the swap values, and tradePriceStrike comes
     * last. Any caller must match this exact order. The constructor is private and nothing in this
     * class calls it, so it can only be reached through reflection or native code.
     */
    @Keep
    private SymbolInfo(final long id, final String symbol, final String isin, final String category, final String exchange, final String description, final String basis, final int sector, final int industry, final String country, final int bookDepth,
                          final String page, final int tradeSpread, final int digits, final int tradeOptionMode, final int tradeStopsLevel, final double tradeContractSize, final String currencyMargin, final String currencyProfit,
                          final int currencyBaseDigits, final int tradeCalcMode, final double tradeTickSize, final double tradeTickValue, final int tradeInstantTimeout, final double marginInitial, final double marginMaintenance, final double marginLiquidity, final double marginHedged,
                          final int marginFlags, final int tradeMode, final int tradeGtcMode, final long volumeMin, final long volumeMax, final long volumeStep, final long volumeLimit, final int swapMode, final String swapCurrency, final double swapLong, final double swapShort,
                          final int swapRollover3Days, final long timeStart, final long timeExpiration, final double tradeFaceValue, final double tradeAccruedInterest, final int tradeExecMode, final int tradeFillFlags, final int tradeTimeFlags, final long instantValue,
                          final int tradeOrderFlags, final int permissionFlags, final String[] quotesSessions, final String[] tradeSessions, final double[] marginRatesInitial, final double[] marginRatesMaintenance, final double tradePriceStrike) {
        this.id = id;
        this.symbol = symbol;
        this.isin = isin;
        this.category = category;
        this.exchange = exchange;
        this.description = description;
        this.basis = basis;
        this.sector = sector;
        this.industry = industry;
        this.country = country;
        this.bookDepth = bookDepth;
        this.page = page;
        this.tradeSpread = tradeSpread;
        this.digits = digits;
        this.tradeOptionMode = tradeOptionMode;
        this.tradeStopsLevel = tradeStopsLevel;
        this.tradeContractSize = tradeContractSize;
        this.currencyMargin = currencyMargin;
        this.currencyProfit = currencyProfit;
        this.currencyBaseDigits = currencyBaseDigits;
        this.tradeCalcMode = tradeCalcMode;
        this.tradeTickSize = tradeTickSize;
        this.tradeTickValue = tradeTickValue;
        this.tradeInstantTimeout = tradeInstantTimeout;
        this.marginInitial = marginInitial;
        this.marginMaintenance = marginMaintenance;
        this.marginLiquidity = marginLiquidity;
        this.marginHedged = marginHedged;
        this.marginFlags = marginFlags;
        this.tradeMode = tradeMode;
        this.tradeGtcMode = tradeGtcMode;
        this.volumeMin = volumeMin;
        this.volumeMax = volumeMax;
        this.volumeStep = volumeStep;
        this.volumeLimit = volumeLimit;
        this.swapMode = swapMode;
        this.swapLong = swapLong;
        this.swapShort = swapShort;
        this.swapRollover3Days = swapRollover3Days;
        this.timeStart = timeStart;
        this.timeExpiration = timeExpiration;
        this.tradeFaceValue = tradeFaceValue;
        this.tradeAccruedInterest = tradeAccruedInterest;
        this.swapCurrency = swapCurrency;
        this.tradeExecMode = tradeExecMode;
        this.tradeFillFlags = tradeFillFlags;
        this.tradeTimeFlags = tradeTimeFlags;
        this.instantValue = instantValue;
        this.tradeOrderFlags = tradeOrderFlags;
        this.permissionFlags = permissionFlags;
        // The four arrays are assigned by reference, so the instance shares them with whoever
        // built it.
        this.quotesSessions = quotesSessions;
        this.tradeSessions = tradeSessions;
        this.marginRatesInitial = marginRatesInitial;
        this.marginRatesMaintenance = marginRatesMaintenance;
        this.tradePriceStrike = tradePriceStrike;
    }

    /**
     * Counts how many times the volume must be multiplied by ten to reach at least 100,000,000,
     * and never reports fewer than two digits. For example, 10,000 takes four steps and gives
     * digits 4, multiplier 10,000 and scaledVolume 100,000,000, while 1 gives the largest result,
     * digits 8 and multiplier 100,000,000. A fresh VolumeWrapper is returned on every call.
     */
    public static VolumeWrapper getVolumeWrapper(long aVolume) {
        final VolumeWrapper _vol = new VolumeWrapper();
        _vol.scaledVolume = aVolume;
        _vol.digits = 0;
        // Zero or negative volumes skip the loop, which would never end for 0 and would keep
        // multiplying a negative value. They get the two-digit default, and scaledVolume keeps the
        // input unchanged.
        if (aVolume <= 0) {
            _vol.multiplier = 100L;
            _vol.digits = 2;
            return _vol;
        }
        // Overflow cannot happen here, because the loop stops as soon as the value reaches
        // 100,000,000, so the largest value it can produce is below 1,000,000,000.
        while (_vol.scaledVolume < 100_000_000L) {
            _vol.digits++;
            _vol.scaledVolume *= 10L;
            _vol.multiplier *= 10L;
        }
        // When the loop ran fewer than two times, digits and multiplier are raised to 2 and 100,
        // but scaledVolume keeps the value the loop reached. For example, 50,000,000 gives
        // scaledVolume 500,000,000 with multiplier 100, and any input of 100,000,000 or more is
        // left unscaled.
        if (_vol.digits < 2) {
            _vol.multiplier = 100L;
            _vol.digits = 2;
        }
        return _vol;
    }

    /**
     * Returns a string resource id rather than text, so the caller resolves it. Any tradeCalcMode
     * without a case here maps to R.string.unknown.
     */
    public int getCalcMode() {
        switch (tradeCalcMode) {
            case SymbolInfo.TRADE_MODE_FOREX:
                return R.string.forex;
            case SymbolInfo.TRADE_MODE_FUTURES:
                return R.string.futures;
            case SymbolInfo.TRADE_MODE_CFD:
                return R.string.cfd;
            case SymbolInfo.TRADE_MODE_CFDINDEX:
                return R.string.cfd_index;
            case SymbolInfo.TRADE_MODE_CFDLEVERAGE:
                return R.string.cfd_leverage;
            case SymbolInfo.TRADE_MODE_FOREX_NO_LEVERAGE:
                return R.string.forex_no_leverage;
            case SymbolInfo.TRADE_MODE_EXCH_STOCKS:
                return R.string.exchange_stocks;
            case SymbolInfo.TRADE_MODE_EXCH_FUTURES:
                return R.string.exchange_futures;
            case SymbolInfo.TRADE_MODE_EXCH_FUTURES_FORTS:
                return R.string.exchange_futures_forts;
            case SymbolInfo.TRADE_MODE_EXCH_OPTIONS:
                return R.string.exchange_option;
            case SymbolInfo.TRADE_MODE_EXCH_OPTIONS_MARGIN:
                return R.string.exchange_option_margin;
            case SymbolInfo.TRADE_MODE_EXCH_STOCKS_MOEX:
                return R.string.exchange_moex_stocks;
            case SymbolInfo.TRADE_MODE_EXCH_BONDS_MOEX:
                return R.string.exchange_moex_bonds;
            case SymbolInfo.TRADE_MODE_SERV_COLLATERAL:
                return R.string.collateral;
            default:
                return R.string.unknown;
        }
    }

    /**
     * Turns tradeExecMode into localized text through the given Context; unrecognised codes give
     * the unknown string.
     */
    public String getExecution(final Context aContext) {
        switch (tradeExecMode) {
            case SymbolInfo.EXECUTION_REQUEST:
                return aContext.getString(R.string.order_request);
            case SymbolInfo.EXECUTION_INSTANT:
                return aContext.getString(R.string.order_instant);
            case SymbolInfo.EXECUTION_MARKET:
                return aContext.getString(R.string.order_market);
            case SymbolInfo.EXECUTION_EXCHANGE:
                return aContext.getString(R.string.order_exchange);
            default:
                return aContext.getString(R.string.unknown);
        }
    }

    /**
     * Each row pairs a TIME_FLAGS bit with its resource id, and the row order sets the order of
     * the names in the result.
     */
    public String getExpiration(final Context aContext) {
        final int[][] _lLattes = {{SymbolInfo.TIME_FLAGS_GTC, R.string.time_flag_gtc},
                                  {SymbolInfo.TIME_FLAGS_DAY, R.string.time_flag_day},
                                  {SymbolInfo.TIME_FLAGS_SPECIFIED, R.string.time_flag_specified},
                                  {SymbolInfo.TIME_FLAGS_SPECIFIED_DAY, R.string.time_flag_specified_day}
        };
        // Exact matches for no bits and for all four bits are checked first, so these give a
        // single word instead of an empty string or a full list.
        if (tradeTimeFlags == SymbolInfo.TIME_FLAGS_NONE) {
            return aContext.getString(R.string.none);
        }
        if (tradeTimeFlags == SymbolInfo.TIME_FLAGS_ALL) {
            return aContext.getString(R.string.all);
        }

        final StringBuilder _result = new StringBuilder();
        // Builds the list by testing each bit in turn. For example, flags 5 give the GTC and
        // specified texts joined by a comma, and bits above 8 are ignored.
        for (int i = 0; i < _lLattes.length; i++) {
            if ((tradeTimeFlags & _lLattes[i][0]) != 0) {
                if (_result.length() > 0) {
                    _result.append(", ");
                }
                _result.append(aContext.getString(_lLattes[i][1]));
            }
        }
        return _result.toString();
    }

    /**
     * Maps exactly 2 (FILL_FLAGS_IOC) to the fill_return text, 0 to the fill_or_kill text, and
     * every other value, including 1, to the fill_or_cancel text.
     */
    public String getFillMode(final Context aContext) {
        switch (tradeFillFlags) {
            case SymbolInfo.FILL_FLAGS_IOC:
                return aContext.getString(R.string.fill_return);
            case 0:
                return aContext.getString(R.string.fill_or_kill);
            default:
                return aContext.getString(R.string.fill_or_cancel);
        }
    }

    /**
     * Turns tradeGtcMode into localized text; codes other than 0, 1 and 2 give the unknown string.
     */
    public String getGTCMode(final Context aContext) {
        switch (tradeGtcMode) {
            case SymbolInfo.ORDERS_GTC:
                return aContext.getString(R.string.gtc_good_teel_canceled);
            case SymbolInfo.ORDERS_DAILY:
                return aContext.getString(R.string.gtc_daily_include_sl);
            case SymbolInfo.ORDERS_DAILY_NO_STOPS:
                return aContext.getString(R.string.gtc_daily_exlude_sl);
            default:
                return aContext.getString(R.string.unknown);
        }
    }

    /**
     * Returns 0 instead of a resource id when tradeOptionMode is not 0 to 3, and Android never
     * assigns 0 as a resource id, so callers must check for 0 before resolving.
     */
    public int getOptionMode() {
        switch (tradeOptionMode) {
            case SymbolInfo.OPTION_MODE_EUROPEAN_CALL:
                return R.string.trade_mode_european;
            case SymbolInfo.OPTION_MODE_EUROPEAN_PUT:
                return R.string.trade_mode_european;
            case SymbolInfo.OPTION_MODE_AMERICAN_CALL:
                return R.string.trade_mode_american;
            case SymbolInfo.OPTION_MODE_AMERICAN_PUT:
                return R.string.trade_mode_american;
            default:
                return 0;
        }
    }

    /**
     * Uses the same four codes as getOptionMode but sorts them by call or put, and also returns 0
     * for any other value.
     */
    public int getOptionType() {
        switch (tradeOptionMode) {
            case SymbolInfo.OPTION_MODE_EUROPEAN_CALL:
                return R.string.trade_option_call;
            case SymbolInfo.OPTION_MODE_EUROPEAN_PUT:
                return R.string.trade_option_put;
            case SymbolInfo.OPTION_MODE_AMERICAN_CALL:
                return R.string.trade_option_call;
            case SymbolInfo.OPTION_MODE_AMERICAN_PUT:
                return R.string.trade_option_put;
            default:
                return 0;
        }
    }

    public String getOrders(final Context aContext) {
        // Each row pairs an ORDER_FLAGS bit with its resource id, and the row order sets the order
        // of the names in the result.
        final int[][] _lLattes = {{SymbolInfo.ORDER_FLAGS_MARKET, R.string.order_market_prop},
                                  {SymbolInfo.ORDER_FLAGS_LIMIT, R.string.order_limit_prop},
                                  {SymbolInfo.ORDER_FLAGS_STOP, R.string.order_stop_prop},
                                  {SymbolInfo.ORDER_FLAGS_STOP_LIMIT, R.string.order_stop_limit_prop},
                                  {SymbolInfo.ORDER_FLAGS_SL, R.string.order_sl_prop},
                                  {SymbolInfo.ORDER_FLAGS_TP, R.string.order_tp_prop},
                                  {SymbolInfo.ORDER_FLAGS_CLOSEBY, R.string.order_close_by_prop}
        };
        // An exact match on no bits or on all seven bits short-circuits to a single word.
        if (tradeOrderFlags == SymbolInfo.ORDER_FLAGS_NONE) {
            return aContext.getString(R.string.none);
        }
        if (tradeOrderFlags == SymbolInfo.ORDER_FLAGS_ALL) {
            return aContext.getString(R.string.all);
        }

        final StringBuilder _result = new StringBuilder();
        // Walks the table the same way getExpiration does. For example, flags 3 give the market
        // and limit texts joined by a comma, and bits above 64 are ignored.
        for (int i = 0; i < _lLattes.length; i++) {
            if ((tradeOrderFlags & _lLattes[i][0]) != 0) {
                if (_result.length() > 0) {
                    _result.append(", ");
                }
                _result.append(aContext.getString(_lLattes[i][1]));
            }
        }
        return _result.toString();
    }

    /**
     * SWAP_DISABLED has no case here and falls through to the unknown string.
     */
    public String getSwapMode(final Context aContext) {
        switch (swapMode) {
            case SWAP_BY_POINTS:
                return aContext.getString(R.string.swapmode_points);
            case SWAP_BY_SYMBOL_CURRENCY:
            case SWAP_BY_MARGIN_CURRENCY:
            case SWAP_BY_GROUP_CURRENCY:
                // The three currency-based modes return the currency field itself rather than
                // resource text, so this string does not come from the Context.
                return swapCurrency;
            case SWAP_BY_INTEREST_CURRENT:
                return aContext.getString(R.string.swapmode_interest_current);
            case SWAP_BY_INTEREST_OPEN:
                return aContext.getString(R.string.swapmode_interest_open);
            case SWAP_REOPEN_BY_CLOSE_PRICE:
                return aContext.getString(R.string.swapmode_reopen_close);
            case SWAP_REOPEN_BY_BID:
                return aContext.getString(R.string.swapmode_reopen_bid);
            default:
                return aContext.getString(R.string.unknown);
        }
    }

    /**
     * Returns a resource id for tradeMode; codes outside 0 to 4 give R.string.unknown.
     */
    public int getTradeMode() {
        switch (tradeMode) {
            case SymbolInfo.TRADE_DISABLED:
                return R.string.disabled;
            case SymbolInfo.TRADE_LONGONLY:
                return R.string.long_only;
            case SymbolInfo.TRADE_SHORTONLY:
                return R.string.short_only;
            case SymbolInfo.TRADE_CLOSEONLY:
                return R.string.close_only;
            case SymbolInfo.TRADE_FULL:
                return R.string.full_access;
            default:
                return R.string.unknown;
        }
    }

    /**
     * Derives the volume precision from volumeStep through getVolumeWrapper. For example, a step
     * of 10,000 gives 4, and any step of 1,000,000 or more gives the minimum of 2.
     */
    public int getVolumeDigits() {
        VolumeWrapper _vol = getVolumeWrapper(volumeStep);

        return _vol.digits;
    }

    /**
     * Tests only the PERMISSION_BOOK bit, so other bits in permissionFlags do not affect the
     * result.
     */
    public boolean isBookEnabled() {
        return (permissionFlags & PERMISSION_BOOK) != 0;
    }

    /**
     * Only tradeMode 0 (TRADE_DISABLED) counts as off, and collateral symbols are always excluded
     * whatever their tradeMode is.
     */
    public boolean isClientTradeEnabled() {
        return tradeMode != 0 && tradeCalcMode != SymbolInfo.TRADE_MODE_SERV_COLLATERAL;
    }

    public boolean isCollateral() {
        return tradeCalcMode == SymbolInfo.TRADE_MODE_SERV_COLLATERAL;
    }

    /**
     * Covers both forex codes, 0 and 5; SymbolStats.isForex repeats the same test on its own
     * field.
     */
    public boolean isForex() {
        return tradeCalcMode == SymbolInfo.TRADE_MODE_FOREX || tradeCalcMode == SymbolInfo.TRADE_MODE_FOREX_NO_LEVERAGE;
    }

    /**
     * Covers the plain futures code 1 and the exchange futures codes 33 and 34.
     */
    public boolean isFuture() {
        return (tradeCalcMode == SymbolInfo.TRADE_MODE_FUTURES ||
                tradeCalcMode == SymbolInfo.TRADE_MODE_EXCH_FUTURES ||
                tradeCalcMode == SymbolInfo.TRADE_MODE_EXCH_FUTURES_FORTS);
    }

    /**
     * Covers the exchange option codes 35 and 36.
     */
    public boolean isOption() {
        return (tradeCalcMode == SymbolInfo.TRADE_MODE_EXCH_OPTIONS ||
                tradeCalcMode == SymbolInfo.TRADE_MODE_EXCH_OPTIONS_MARGIN);
    }

    /**
     * Returns true when any bit of aOrder is allowed, so passing several ORDER_FLAGS combined does
     * not require all of them, and passing 0 always gives false.
     */
    public boolean isOrderEnabled(final int aOrder) {
        return (aOrder & tradeOrderFlags) != 0;
    }

    /**
     * A mutable result holder filled by getVolumeWrapper, so a single call can return three
     * values.
     */
    public static class VolumeWrapper {
        public long scaledVolume = 0;
        public int digits = 0;
        /**
         * Starts at 1 so that after n loop steps it equals ten to the power of n.
         */
        public long multiplier = 1;
    }

    /**
     * Codes for tradeCalcMode. The exchange codes start at 32 and the collateral code is 64.
     */
    public static final int TRADE_MODE_FOREX = 0;
    public static final int TRADE_MODE_FUTURES = 1;
    public static final int TRADE_MODE_CFD = 2;
    public static final int TRADE_MODE_CFDINDEX = 3;
    public static final int TRADE_MODE_CFDLEVERAGE = 4;
    public static final int TRADE_MODE_FOREX_NO_LEVERAGE = 5;
    //  These trade modes belong to exchange symbols
    public static final int TRADE_MODE_EXCH_STOCKS = 32;
    public static final int TRADE_MODE_EXCH_FUTURES = 33;
    public static final int TRADE_MODE_EXCH_FUTURES_FORTS = 34;
    public static final int TRADE_MODE_EXCH_OPTIONS = 35;
    public static final int TRADE_MODE_EXCH_OPTIONS_MARGIN = 36;
    public static final int TRADE_MODE_EXCH_BONDS = 37;
    public static final int TRADE_MODE_EXCH_STOCKS_MOEX = 38;
    public static final int TRADE_MODE_EXCH_BONDS_MOEX = 39;
    //  The trade mode for collateral symbols.
    public static final int TRADE_MODE_SERV_COLLATERAL = 64;

    /**
     * Codes for tradeMode, read by getTradeMode and isClientTradeEnabled.
     */
    public static final int TRADE_DISABLED = 0;
    public static final int TRADE_LONGONLY = 1;
    public static final int TRADE_SHORTONLY = 2;
    public static final int TRADE_CLOSEONLY = 3;
    public static final int TRADE_FULL = 4;

    /**
     * Codes for swapMode, read by getSwapMode.
     */
    public static final int SWAP_DISABLED = 0;
    public static final int SWAP_BY_POINTS = 1;
    public static final int SWAP_BY_SYMBOL_CURRENCY = 2;
    public static final int SWAP_BY_MARGIN_CURRENCY = 3;
    public static final int SWAP_BY_GROUP_CURRENCY = 4;
    public static final int SWAP_BY_INTEREST_CURRENT = 5;
    public static final int SWAP_BY_INTEREST_OPEN = 6;
    public static final int SWAP_REOPEN_BY_CLOSE_PRICE = 7;
    public static final int SWAP_REOPEN_BY_BID = 8;

    /**
     * Single-bit values, so several can be combined in one mask.
     */
    public static final int MARGIN_FLAGS_NONE = 0;
    public static final int MARGIN_FLAGS_CHECK_PROCESS = 1;
    public static final int MARGIN_FLAGS_CHECK_SLTP = 2;
    public static final int MARGIN_FLAGS_HEDGE_LARGE_LEG = 4;

    public static final short DIGITS_VOLA = 3;

    /**
     * Codes for tradeOptionMode: even values are calls, odd values are puts.
     */
    public static final int OPTION_MODE_EUROPEAN_CALL = 0;
    public static final int OPTION_MODE_EUROPEAN_PUT = 1;
    public static final int OPTION_MODE_AMERICAN_CALL = 2;
    public static final int OPTION_MODE_AMERICAN_PUT = 3;

    /**
     * Codes for tradeExecMode, read by getExecution.
     */
    public static final int EXECUTION_REQUEST = 0;
    public static final int EXECUTION_INSTANT = 1;
    public static final int EXECUTION_MARKET = 2;
    public static final int EXECUTION_EXCHANGE = 3;

    /**
     * The value getFillMode tests exactly is FILL_FLAGS_IOC; this one has no case of its own
     * there.
     */
    public static final int FILL_FLAGS_FOK = 1;
    //	Return order if it cannot be filled.
    public static final int FILL_FLAGS_IOC = 2;

    /**
     * Single-bit values for the tradeTimeFlags mask.
     */
    public static final int TIME_FLAGS_NONE = 0;
    public static final int TIME_FLAGS_GTC = 1;
    public static final int TIME_FLAGS_DAY = 2;
    public static final int TIME_FLAGS_SPECIFIED = 4;
    public static final int TIME_FLAGS_SPECIFIED_DAY = 8;
    /**
     * Evaluates to 15, the mask that getExpiration reports as all.
     */
    public static final int TIME_FLAGS_ALL = TIME_FLAGS_GTC | TIME_FLAGS_DAY | TIME_FLAGS_SPECIFIED | TIME_FLAGS_SPECIFIED_DAY;

    //	Good 'til Canceled
    public static final int ORDERS_GTC = 0;
    //	Good till current trade day
    public static final int ORDERS_DAILY = 1;
    //	Good till current trade day, excluding Stop Loss and Take Profit
    public static final int ORDERS_DAILY_NO_STOPS = 2;

    /**
     * Single-bit values for the tradeOrderFlags mask, also the values callers pass to
     * isOrderEnabled.
     */
    public static final int ORDER_FLAGS_NONE = 0;
    public static final int ORDER_FLAGS_MARKET = 1;
    public static final int ORDER_FLAGS_LIMIT = 2;
    public static final int ORDER_FLAGS_STOP = 4;
    public static final int ORDER_FLAGS_STOP_LIMIT = 8;
    public static final int ORDER_FLAGS_SL = 16;
    public static final int ORDER_FLAGS_TP = 32;
    public static final int ORDER_FLAGS_CLOSEBY = 64;
    /**
     * Evaluates to 127, the mask that getOrders reports as all.
     */
    public static final int ORDER_FLAGS_ALL = ORDER_FLAGS_MARKET | ORDER_FLAGS_LIMIT | ORDER_FLAGS_STOP | ORDER_FLAGS_STOP_LIMIT | ORDER_FLAGS_SL | ORDER_FLAGS_TP | ORDER_FLAGS_CLOSEBY;

    public static final int PERMISSION_NONE = 0;
    //	Market book is available for the symbol.
    public static final int PERMISSION_BOOK = 1;

    /**
     * Equals 8, the largest digits value getVolumeWrapper can return, which happens for an input
     * of 1.
     */
    public static final int MAX_DIGITS = 8;
}
