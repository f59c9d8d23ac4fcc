/*
 * Holds changeable market statistics for one symbol, filled piece by piece through the update
 * methods. Each update method overwrites only its own group of fields, so any group never updated
 * keeps its zero defaults while the others hold their latest values. The class derives no values
 * and keeps no history; isForex is its only logic, and it depends on the tradeCalcMode that
 * updateCommon sets.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class SymbolStats {
    public double tickSize = 0.0;
    public double tickValue = 0.0;
    public double faceValue = 0.0;
    public double accruedInterest = 0.0;
    public double marginInitial = 0.0;
    public double marginMaintenance = 0.0;
    public double priceMin = 0.0;
    public double priceMax = 0.0;
    public double priceSettle = 0.0;
    public double bidLast = 0.0;
    public double bidHigh = 0.0;
    public double bidLow = 0.0;
    public double askLast = 0.0;
    public double askHigh = 0.0;
    public double askLow = 0.0;
    public double lastLast = 0.0;
    public double lastHigh = 0.0;
    public double lastLow = 0.0;
    public double priceChange = 0.0;
    public long volume = 0;
    public long volumeHigh = 0;
    public long volumeLow = 0;
    public long deals = 0;
    public long dealsVolume = 0;
    public long turnOver = 0;
    public long interest = 0;
    public long buyOrders = 0;
    public long buyVolume = 0;
    public long sellOrders = 0;
    public long sellVolume = 0;
    public double priceOpen = 0.0;
    public double priceClose = 0.0;
    public double priceAverage = 0.0;
    public double priceVolatility = 0.0;
    public double priceTheo = 0.0;
    /**
     * Only updateCommon sets this. Its default of 0 equals TRADE_MODE_FOREX, so isForex returns
     * true until updateCommon is called.
     */
    public int tradeCalcMode = 0;
    public int tickFlags = 0;
    /**
     * The Greek fields have no initializer, but as fields they still start at 0.0 until
     * updateGreek is called.
     */
    public double priceGreeksDelta;
    public double priceGreeksTheta;
    public double priceGreeksGamma;
    public double priceGreeksVega;
    public double priceGreeksRho;
    public double priceGreeksOmega;
    public double priceSensitivity;
    /**
     * Set only by updateMask.
     */
    public long directionUp = 0;
    public long directionDown = 0;

    /**
     * Repeats SymbolInfo.isForex on this object's own tradeCalcMode, so it reflects the last
     * updateCommon call.
     */
    public boolean isForex() {
        return tradeCalcMode == SymbolInfo.TRADE_MODE_FOREX || tradeCalcMode == SymbolInfo.TRADE_MODE_FOREX_NO_LEVERAGE;
    }

    /**
     * Replaces the price change and the three volume fields as one group; the order and deal
     * counts belong to updateTrade instead.
     */
    @Keep
    public void updateBook(double priceChange, long volume, long volumeHigh, long volumeLow) {
        this.priceChange = priceChange;
        this.volume = volume;
        this.volumeHigh = volumeHigh;
        this.volumeLow = volumeLow;
    }

    /**
     * The only update that sets tradeCalcMode, so isForex depends on it.
     */
    @Keep
    public void updateCommon(double faceValue, double accruedInterest, double marginInitial, double marginMaintenance, double priceMin, double priceMax, double priceSettle, int tradeCalcMode, int tickFlags) {
        this.faceValue = faceValue;
        this.accruedInterest = accruedInterest;
        this.marginInitial = marginInitial;
        this.marginMaintenance = marginMaintenance;
        this.priceMin = priceMin;
        this.priceMax = priceMax;
        this.priceSettle = priceSettle;
        this.tradeCalcMode = tradeCalcMode;
        this.tickFlags = tickFlags;
    }

    /**
     * Replaces the session prices together with turnover and open interest.
     */
    @Keep
    public void updateFeed(double priceOpen, double priceClose, double priceAverage, double priceVolatility, double priceTheo, long turnOver, long interest) {
        this.priceOpen = priceOpen;
        this.priceClose = priceClose;
        this.priceAverage = priceAverage;
        this.priceVolatility = priceVolatility;
        this.priceTheo = priceTheo;
        this.turnOver = turnOver;
        this.interest = interest;
    }

    /**
     * Replaces only the tick size and tick value.
     */
    @Keep
    public void updateForex(double tickSize, double tickValue) {
        this.tickSize = tickSize;
        this.tickValue = tickValue;
    }

    /**
     * Replaces all six Greek values and the sensitivity together.
     */
    @Keep
    public void updateGreek(double priceGreeksDelta, double priceGreeksTheta, double priceGreeksGamma, double priceGreeksVega, double priceGreeksRho, double priceGreeksOmega, double priceSensitivity) {
        this.priceGreeksDelta = priceGreeksDelta;
        this.priceGreeksTheta = priceGreeksTheta;
        this.priceGreeksGamma = priceGreeksGamma;
        this.priceGreeksVega = priceGreeksVega;
        this.priceGreeksRho = priceGreeksRho;
        this.priceGreeksOmega = priceGreeksOmega;
        this.priceSensitivity = priceSensitivity;
    }

    /**
     * Takes the down mask first and the up mask second, the reverse of how the fields are
     * declared.
     */
    @Keep
    public void updateMask(long aDown, long aUp) {
        directionDown = aDown;
        directionUp = aUp;
    }

    /**
     * Takes three groups of last, high and low values, in the order bid, ask, then last price.
     */
    @Keep
    public void updateQuotes(double bidLast, double bidHigh, double bidLow, double askLast, double askHigh, double askLow, double lastLast, double lastHigh, double lastLow) {
        this.bidLast = bidLast;
        this.bidHigh = bidHigh;
        this.bidLow = bidLow;
        this.askLast = askLast;
        this.askHigh = askHigh;
        this.askLow = askLow;
        this.lastLast = lastLast;
        this.lastHigh = lastHigh;
        this.lastLow = lastLow;
    }

    /**
     * Replaces the buy and sell order and volume counts along with the deal totals.
     */
    @Keep
    public void updateTrade(long buyOrders, long buyVolume, long sellOrders, long sellVolume, long deals, long dealsVolume) {
        this.buyOrders = buyOrders;
        this.buyVolume = buyVolume;
        this.sellOrders = sellOrders;
        this.sellVolume = sellVolume;
        this.deals = deals;
        this.dealsVolume = dealsVolume;
    }
}
