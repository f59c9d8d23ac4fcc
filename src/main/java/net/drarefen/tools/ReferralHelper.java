/*
 * Keeps the referral id and the pending-decode flag in private preferences, together with a synced
 * mark that every reset or save clears. When the mark is clear, syncReferral writes one journal
 * line with the current state and then sets the mark. Repeated calls log nothing more until the
 * next reset or save.
 */
package net.drarefen.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Install-referrer bookkeeping: the referral id of the install and whether the campaign decode is
 * still pending, kept in the SharedPreferences "referral".
 */
public final class ReferralHelper {
	private static final String REFERRAL_ID = "ref_id";
	private static final String DECODE_PENDING = "decode_pending";
	private static final String SYNCED = "synced";

	private ReferralHelper() {
	}

	public static void resetReferral(Context context) {
		preferences(context).edit().remove(REFERRAL_ID).putBoolean(SYNCED, false).apply();
	}

	public static void saveReferralId(Context context, String referralId) {
		preferences(context).edit().putString(REFERRAL_ID, referralId).putBoolean(SYNCED, false).apply();
	}

	public static void clearDecodeFlag(Context context) {
		// The synced mark is left untouched, so this change on its own doesn't make syncReferral
		// log again.
		preferences(context).edit().putBoolean(DECODE_PENDING, false).apply();
	}

	/**
	 * Records the referral state in the journal once after each change.
	 */
	public static void syncReferral(Context context) {
		final SharedPreferences preferences = preferences(context);
		if (preferences.getBoolean(SYNCED, false))
			return;
		Journal.add("Referral", "id '%1$s', decode %2$s", preferences.getString(REFERRAL_ID, ""),
				preferences.getBoolean(DECODE_PENDING, false) ? "pending" : "done");
		// The mark is set only after the line has been added, and apply writes it asynchronously.
		preferences.edit().putBoolean(SYNCED, true).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("referral", Context.MODE_PRIVATE);
	}
}
