/*
 * Immutable record pairing a numeric id with a name, both set once by the constructor.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class MailAddress {
	public final long id;
	public final String name;

	@Keep
	public MailAddress(long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}
}
