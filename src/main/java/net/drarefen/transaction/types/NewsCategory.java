/*
 * Mutable news category holding a name, a count and a visibility flag.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class NewsCategory {
	@Keep
	public String name;
	@Keep
	public int count = 0;
	public boolean isVisible = false;

	public NewsCategory() {}

	/**
	 * Equality rests on name alone; count and isVisible are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof NewsCategory && name.equals(((NewsCategory)o).name);
	}

	@Keep
	public NewsCategory(String name, int count, boolean isVisible) {
		this.name = name;
		this.count = count;
		this.isVisible = isVisible;
	}
}
