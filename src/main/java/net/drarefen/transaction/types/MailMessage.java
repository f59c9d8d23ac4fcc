/*
 * Immutable record of one mail message's header: subject, sender and recipient names with their
 * ids, time and read flag.
 */
package net.drarefen.transaction.types;

import android.text.TextUtils;

import net.drarefen.tools.Keep;

@Keep
public class MailMessage {
	public final long id;
	public final String subject;
	public final String from;
	public final long fromId;
	public final String to;
	public final long toId;
	public final long time;
	public final boolean isReaded;

	@Keep
	public MailMessage(long id, String subject, String from, long fromId, String to, long toId, long time, boolean isReaded) {
		super();
		this.id = id;
		this.subject = subject;
		this.from = from;
		this.fromId = fromId;
		this.to = to;
		this.toId = toId;
		this.time = time;
		this.isReaded = isReaded;
	}

	/**
	 * True only when fromId is 0 and from equals "Trading Platform" exactly; TextUtils.equals also
	 * accepts a null from, which gives false.
	 */
	public boolean isWelcome() {
		return this.fromId == 0 && TextUtils.equals("Trading Platform", this.from);
	}
}
