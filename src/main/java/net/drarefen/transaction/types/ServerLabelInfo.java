/*
 * Describes account-opening options: groups, a shared leverage list and a deposit. Agreement and
 * Group implement Parcelable, so each writeToParcel must write fields in exactly the order its
 * Parcel constructor reads them. An Agreement maps its caption code to a string resource unless a
 * custom caption applies. A Group keeps a flag bitmask read by the small boolean helpers, and
 * falls back to its name for display when no display name is given.
 */
package net.drarefen.transaction.types;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

import net.drarefen.transaction.R;
import net.drarefen.tools.Keep;

@Keep
public class ServerLabelInfo {

    public final Group[] groups;
    public final int[] leverages;
    public final int deposit;

    @Keep
    public ServerLabelInfo(Group[] groups, int[] leverages, int deposit) {
        this.deposit = deposit;
        this.leverages = leverages;
        this.groups = groups;
    }

    @Keep
    public static class Agreement implements Parcelable {
        public final static int CAPTION_CUSTOM = 0;
        public final static int CAPTION_CLIENT_AGREEMENT = 1;
        public final static int CAPTION_RISK_DISCLOSURE = 2;
        public final static int CAPTION_CLIENT_AGREEMENT_AND_RISK_DISCLOSURE = 3;
        public final static int CAPTION_COMPLAINTS_HANDLING_PROCEDURE = 4;
        public final static int CAPTION_ORDER_EXECUTION_POLICY = 5;
        public final static int CAPTION_CLIENT_CATEGORISATION_NOTICE = 6;
        public final static int CAPTION_CONFLICTS_OF_INTEREST_POLICY = 7;
        public final static int CAPTION_DATA_PROTECTION_POLICY = 8;

        /**
         * Indexed directly by the caption code, so its nine entries line up with constants 0 to 8.
         * Entry 0 repeats the client-agreement string, which is what a custom caption with no
         * custom text shows. A code outside 0 to 8 makes the lookup throw.
         */
        private final static int[] _sAgreementCaptions = new int[] {R.string.account_client_agreement, R.string.account_client_agreement,
                R.string.account_risk_disclosure, R.string.account_client_risk,
                R.string.account_complaints, R.string.account_order_exec_policy,
                R.string.account_categorisation_policy, R.string.account_conflicts_policy,
                R.string.account_data_protection_policy};

        public final String captionCustom;
        public final String url;
        public final int caption;

        @Keep
        public Agreement(int caption, String captionCustom, String url) {
            this.caption = caption;
            this.captionCustom = captionCustom;
            this.url = url;
        }

        /**
         * A custom caption with non-empty text returns that text. Otherwise the resource for the
         * code is returned, and an empty string is returned when resources is null. For example,
         * caption 0 with an empty captionCustom yields account_client_agreement.
         */
        public String getCaption(Resources resources) {
            if ((caption == CAPTION_CUSTOM) && !TextUtils.isEmpty(captionCustom))
                return captionCustom;
            return (resources == null) ? "" : resources.getString(_sAgreementCaptions[caption]);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order here (caption, custom caption, url) must match the reads in the Parcel
            // constructor below.
            dest.writeInt(caption);
            dest.writeString(captionCustom);
            dest.writeString(url);
        }

        protected Agreement(Parcel in) {
            caption = in.readInt();
            captionCustom = in.readString();
            url = in.readString();
        }

        public static final Creator<Agreement> CREATOR = new Creator<Agreement>() {
            @Override
            public Agreement createFromParcel(Parcel in) {
                return new Agreement(in);
            }

            @Override
            public Agreement[] newArray(int size) {
                return new Agreement[size];
            }
        };
    }

    /**
     * Account-type codes compared against Group.accountType; isHedge tests for TYPE_HEDGING.
     */
    public static final short TYPE_NETTING = 0;
    public static final short TYPE_NETTING_MOEX = 1;
    public static final short TYPE_HEDGING = 2;

    @Keep
    public static class Group implements Parcelable {
        public final static int FLAG_NONE = 0;
        public final static int FLAG_DETAILED_FORM = 1;
        public final static int FLAG_REQUIRE_DOCS = 2;

        /**
         * The two confirmation bits are private and read only through isConfirmationGroup,
         * needConfirmEmail and needConfirmPhone.
         */
        private final static int FLAG_CONFIRM_PHONE = 4;
        private final static int FLAG_CONFIRM_EMAIL = 8;

        public final String currency;
        public final String name;
        public final String displayName;

        public final String countries;
        public final int accountType;
        public final int flags;

        public final Agreement[] agreements;
        public final int[] leverages;

        public int defaultLeverage;
        public int defaultDeposit;

        @Keep
        public Group(String name, String displayName, String currency, int accountType, int flags, Agreement[] agreements, int[] leverages,
                     String countries, int defaultLeverage, int defaultDeposit) {
            this.name = name;
            this.currency = currency;
            this.accountType = accountType;
            this.flags = flags;
            // Only the local parameter is trimmed; the name field already holds the full value.
            // For example, name "demo\Standard" with an empty displayName gives displayName
            // "Standard" while name stays "demo\Standard". The 5 removed characters are "demo"
            // plus the backslash.
            if (name != null && name.startsWith("demo\\")) {
                name = name.substring(5);
            }
            if (!TextUtils.isEmpty(displayName)) {
                this.displayName = displayName;
            } else {
                this.displayName = name;
            }
            this.agreements = agreements;
            this.leverages = leverages;
            this.countries = countries;
            this.defaultLeverage = defaultLeverage;
            this.defaultDeposit = defaultDeposit;
        }

        /**
         * Tests the stored name, including any demo prefix, for the substring "preliminary"; a
         * null name gives false.
         */
        public boolean isPreliminary() {
            return (name != null) && name.contains("preliminary");

        }

        public boolean requireDocuments() {
            return (flags & FLAG_REQUIRE_DOCS) != 0;
        }

        /**
         * True if either confirmation bit is set. For example, flags 6 (2 + 4) gives true here,
         * true from requireDocuments and needConfirmPhone, and false from needConfirmEmail.
         */
        public boolean isConfirmationGroup() {
            return (flags & (FLAG_CONFIRM_EMAIL | FLAG_CONFIRM_PHONE)) != 0;
        }

        public boolean needConfirmEmail() {
            return (flags & FLAG_CONFIRM_EMAIL) != 0;
        }

        public boolean needConfirmPhone() {
            return (flags & FLAG_CONFIRM_PHONE) != 0;
        }

        public boolean isHedge() {
            return accountType == TYPE_HEDGING;
        }

        @Override
        public String toString() {
            return displayName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order (name, currency, displayName, type, flags, agreements, leverages,
            // countries) must match the reads in the Parcel constructor.
            dest.writeString(name);
            dest.writeString(currency);
            dest.writeString(displayName);
            dest.writeInt(accountType);
            dest.writeInt(this.flags);
            dest.writeParcelableArray(agreements, 0);
            dest.writeIntArray(leverages);
            dest.writeString(countries);
        }

        protected Group(Parcel in) {
            name = in.readString();
            currency = in.readString();
            displayName = in.readString();
            accountType = in.readInt();
            flags = in.readInt();
            // the untyped read yields a Parcelable[], so copy it into an Agreement[]
            Parcelable[] parcelables = in.readParcelableArray(Agreement.class.getClassLoader());
            agreements = parcelables == null ? null : Arrays.copyOf(parcelables, parcelables.length, Agreement[].class);
            leverages = in.createIntArray();
            countries = in.readString();
        }

        public static final Creator<Group> CREATOR = new Creator<Group>() {
            @Override
            public Group createFromParcel(Parcel in) {
                return new Group(in);
            }

            @Override
            public Group[] newArray(int size) {
                return new Group[size];
            }
        };
    }
}
