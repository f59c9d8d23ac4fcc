/*
 * Holds one stored trading account and moves it between components as a Parcelable. All fields but
 * email are final and set once, either by the private constructor or by the Parcel constructor.
 * writeToParcel and the Parcel constructor must keep the same field order, because a Parcel is
 * read back by position. A demo account that has no name gets a fixed default name.
 */
package net.drarefen.transaction.types;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import net.drarefen.tools.Keep;

@Keep
public class AccountRecord
    implements Parcelable
{
    /**
     * Constants for the two kinds of user password, main and investor.
     */
    public static final int USER_PASSWORD_MAIN = 0x0;
    public static final int USER_PASSWORD_INVESTOR = 0x1;
    public static final String DEFAULT_DEMO_ACCOUNT_NAME = "MetaTrader 5 Android Demo";

    public static final Parcelable.Creator<AccountRecord> CREATOR = new Parcelable.Creator<AccountRecord>() {
        public AccountRecord createFromParcel(Parcel in) {
            return new AccountRecord(in);
        }

        public AccountRecord[] newArray(int size) {
            return new AccountRecord[size];
        }
    };

    public final long login;
    public final boolean hasPassword;
    public final boolean hasCertificate;
    public final boolean hasCertPassword;
    public final String server;
    public final byte[] serverHash;
    public final long lastAccess;
    public final boolean demo;
    public final boolean investor;
    public final boolean contest;
    public final boolean preliminary;
    public final String company;
    public final String currency;
    public final double deposit;
    public final byte currencyDigits;
    public final int leverage;
    public final String name;
    public String email;

    /**
     * Null or empty names are replaced only for demo accounts; other accounts keep the name as
     * given.
     */
    private String prepareAccountName(String readName) {
        if (TextUtils.isEmpty(readName) && demo) {
            return DEFAULT_DEMO_ACCOUNT_NAME;
        }
        return readName;
    }

    public String toString() {
        return name;
    }

    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0x0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor, field by field. Booleans are written
        // as bytes 1 and 0.
        dest.writeString(name);
        dest.writeLong(login);
        dest.writeByte((byte) (hasPassword?0x1:0x0));
        dest.writeString(server);
        dest.writeByteArray(serverHash);
        dest.writeLong(lastAccess);
        dest.writeByte((byte) (demo?0x1:0x0));
        dest.writeByte((byte) (investor?0x1:0x0));
        dest.writeByte((byte) (contest?0x1:0x0));
        dest.writeByte((byte) (preliminary ?0x1:0x0));
        dest.writeByte((byte) (hasCertificate?0x1:0x0));
        dest.writeByte((byte) (hasCertPassword?0x1:0x0));
        dest.writeString(company);
        dest.writeString(currency);
        dest.writeDouble(deposit);
        dest.writeByte(currencyDigits);
        dest.writeInt(leverage);
        dest.writeString(email);
    }

    @Keep
    private AccountRecord(String accname, long login, boolean password, boolean certificate, boolean certPassword,
                          String server, byte[] serverHash, long lastAccess, boolean demo, boolean investor, boolean contest, boolean preliminary,
                          String company, String currency, double deposit, byte currencyDigits, int leverage,
                          String email)
    {
        this.login = login;
        hasPassword = password;
        this.server = server;
        this.serverHash = serverHash;
        this.lastAccess = lastAccess;
        this.demo = demo;
        this.investor = investor;
        this.contest = contest;
        this.preliminary = preliminary;
        hasCertificate = certificate;
        hasCertPassword = certPassword;
        this.company = company;
        this.currency = currency;
        this.deposit = deposit;
        this.currencyDigits = currencyDigits;
        this.leverage = leverage;
        this.email = email;
        // Set last because prepareAccountName reads demo, which must already be assigned.
        name = prepareAccountName(accname);

    }

    private AccountRecord(Parcel c) {
        // The name is read as written, without prepareAccountName, since the default was already
        // applied when the record was first built.
        name = c.readString();
        login = c.readLong();
        hasPassword = (c.readByte() == 1);
        server = c.readString();
        serverHash = c.createByteArray();
        lastAccess = c.readLong();
        demo = (c.readByte() == 1);
        investor = (c.readByte() == 1);
        contest = (c.readByte() == 1);
        preliminary = (c.readByte() == 1);
        hasCertificate = (c.readByte() == 1);
        hasCertPassword = (c.readByte() == 1);
        company = c.readString();
        currency = c.readString();
        deposit = c.readDouble();
        currencyDigits = c.readByte();
        leverage = (short) c.readInt();
        email = c.readString();
    }
}
