/*
 * Holds one symbol's quote state: fixed descriptive fields, then bid and ask with direction codes,
 * high, low, spread, time and spread-difference values. The quote fields are private and only the
 * constructor assigns them in this class, so readers use the getters. isBookEnabled reads a bit
 * from permissions.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class SelectedRecord {

    public static final byte DIRECTION_UP = 0;
    public static final byte DIRECTION_DOWN = 1;
    public static final byte DIRECTION_NONE = 2;

    public final String symbol;
    public final String description;
    public final byte digits;

    /**
     * Private, and set only by the constructor in this class; getBid returns it.
     */
    @Keep
    private double _mBid;

    @Keep
    private byte _mBidDirection;

    @Keep
    private double _mAsk;

    @Keep
    private byte _mAskDirection;

    @Keep
    private double _mHigh;

    @Keep
    private double _mLow;

    @Keep
    private final int _mSpread;

    @Keep
    private long _mTime;

    /**
     * Returned by getSpreadDiff, and the balance below by getSpreadDiffBalance; this class applies
     * no arithmetic to either.
     */
    @Keep
    private int _mSpreadDiff;

    @Keep
    private int _mSpreadDiffBalance;

    public final int bookDepth;
    public final double point;
    public final int permissions;

    /**
     * Left public and mutable, unlike symbol and the other descriptive fields, so it can be
     * changed after construction.
     */
    @Keep
    public long id;

    @Keep
    public SelectedRecord(long id, String symbol, String description, byte digits, double bid, double ask, byte bidDirection, byte askDirection, double high, double low, int spread, long time, int bookDepth, double point, int permissions, int spreadDiff, int spreadDiffBalance) {
        this.id = id;
        this.symbol = symbol;
        this.description = description;
        this.digits = digits;

        this._mBid = bid;
        this._mBidDirection = bidDirection;

        this._mAsk = ask;
        this._mAskDirection = askDirection;

        this._mHigh = high;
        this._mLow = low;

        this._mSpread = spread;
        this._mTime = time;

        this.bookDepth = bookDepth;

        this.point = point;
        this.permissions = permissions;
        this._mSpreadDiff = spreadDiff;
        this._mSpreadDiffBalance = spreadDiffBalance;
    }

    public int getSpreadDiffBalance() {
        return _mSpreadDiffBalance;
    }

    public int getSpreadDiff() {
        return _mSpreadDiff;
    }

    public double getAsk() {
        return _mAsk;
    }

    public double getBid() {
        return _mBid;
    }

    public double getHigh() {
        return _mHigh;
    }

    public double getLow() {
        return _mLow;
    }

    public int getSpread() {
        return _mSpread;
    }

    public long getTime() {
        return _mTime;
    }

    /**
     * Bit 0 of permissions enables the book. For example, permissions 5 (binary 101) gives true
     * and 4 (binary 100) gives false.
     */
    public boolean isBookEnabled() {
        return (permissions & 1) != 0;
    }

    public byte getDirectionAsk() {
        return _mAskDirection;
    }

    public byte getDirectionBid() {
        return _mBidDirection;
    }

    /**
     * Returns just the symbol, so string conversion of a record shows the symbol without
     * description or quotes.
     */
    @Override
    public String toString() {
        return symbol;
    }
}
