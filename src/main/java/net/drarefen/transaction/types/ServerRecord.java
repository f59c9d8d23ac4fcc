/*
 * Holds one server entry from a list: name, company, icon, website, time, ping, account count,
 * demo availability and a 16-byte hash. It is built only through its Parcelable CREATOR from the
 * private constructor, which leaves the hash zero-filled. The parcel read then fills the hash in
 * place after the other fields. toString shows only the name.
 */
package net.drarefen.transaction.types;

import android.os.Parcel;
import android.os.Parcelable;

import net.drarefen.tools.Keep;

@Keep
public class ServerRecord implements Parcelable {

    public final String name;
    public final String company;
    public final String icon;
    public final String website;
    public final long time;
    public final int ping;
    public final byte accounts;

    public final boolean demoEnable;

    /**
     * Allocated once at 16 bytes. createFromParcel reads into this array rather than replacing it,
     * so the written array has to have the same length.
     */
    @Keep
    public final byte[] hash = new byte[16];

    @Override
    public String toString() {
        return name;
    }

    private ServerRecord(String name, String company, String icon, byte accounts, int ping, long time, String website, boolean demoEnable) {
        this.name = name;
        this.company = company;
        this.icon = icon;
        this.time = time;
        this.ping = ping;
        this.accounts = accounts;
        this.website = website;
        this.demoEnable = demoEnable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(company);
        dest.writeString(icon);
        dest.writeByte(accounts);
        dest.writeInt(ping);
        dest.writeLong(time);
        dest.writeString(website);
        // The boolean is sent as byte 1 or 0 and read back with any nonzero byte counting as true.
        dest.writeByte((byte) (demoEnable ? 1 : 0));
        dest.writeByteArray(hash);
    }

    public static final Creator<ServerRecord> CREATOR = new Creator<ServerRecord>() {
        @Override
        public ServerRecord createFromParcel(Parcel in) {
            // The reads go in write order, because Java evaluates arguments left to right.
            // Reordering either side would misread every later field.
            final ServerRecord r = new ServerRecord(in.readString(), in.readString(), in.readString(), in.readByte(),
                    in.readInt(), in.readLong(), in.readString(), in.readByte() != 0);
            in.readByteArray(r.hash);
            return r;
        }

        @Override
        public ServerRecord[] newArray(int size) {
            return new ServerRecord[size];
        }
    };
}
