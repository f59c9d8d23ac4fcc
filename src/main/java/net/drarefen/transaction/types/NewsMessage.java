/*
 * Record of one news item whose fields are fixed at construction, except isFavorite, the only
 * non-final field, which can be changed afterwards.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class NewsMessage {
	public final long id;
	public final String by;
	public final String payload;
	public final long time;
	public final boolean isNew;
	public boolean isFavorite;
	public final int language;

	@Keep
	public NewsMessage(long id, String by, String payload, long time, boolean isNew, boolean isFavorite, int language) {
		super();
		this.id = id;
		this.by = by;
		this.payload = payload;
		this.time = time;
		this.isNew = isNew;
		this.isFavorite = isFavorite;
		this.language = language;
	}
}
