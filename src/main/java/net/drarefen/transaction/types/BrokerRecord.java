/*
 * Holds a broker's company, server name, website and icon, and moves them as a Parcelable. The
 * constructor trims the website of its query part; the Parcel constructor reads the stored values
 * unchanged. Fields are written and read in the same order.
 */
package net.drarefen.transaction.types;

import android.os.Parcel;
import android.os.Parcelable;

import net.drarefen.tools.Keep;

@Keep
public class BrokerRecord
    implements Parcelable
{
    public static final Parcelable.Creator<BrokerRecord> CREATOR = new Parcelable.Creator<BrokerRecord>() {
        public BrokerRecord createFromParcel(Parcel parcel) {
            return new BrokerRecord(parcel);
        }

        public BrokerRecord[] newArray(int size) {
            return new BrokerRecord[size];
        }
    };

    public final String company;
    public final String serverName;
    public final String website;
    public final String icon;

    @Keep
    public BrokerRecord(String company, String serverName, String website, String icon)
    {
        String companyPart;
        this.company = company;
        this.serverName = serverName;
        // Cuts the website at the first '?' and also drops a '/' just before it. Example:
        // "site/?ref=1" becomes "site", "site/page?x" becomes "site/page", and "?a" becomes "".
        // website must not be null.
        int cut = website.indexOf('?');
        if (cut != -1) {
            if ((cut < 1) || (website.charAt(cut - 1) != '/'))
                companyPart = website.substring(0, cut);
            else
                companyPart = website.substring(0, cut - 1);
        }
        else
            companyPart = website;
        this.website = companyPart;
        this.icon = icon;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(company);
        dest.writeString(serverName);
        dest.writeString(website);
        dest.writeString(icon);
    }

    /**
     * The website was already trimmed before it was written, so it is read as is.
     */
    protected BrokerRecord(Parcel c) {
        company = c.readString();
        serverName = c.readString();
        website = c.readString();
        icon = c.readString();
    }
}
