/*
 * Carries an indicator's settings: two calculation flags, an apply value, a 256-byte data buffer,
 * and lists of graph and level descriptors whose copy methods overwrite one instance with
 * another's values.
 */
package net.drarefen.transaction.types;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.tools.Keep;

@Keep
public class IndicatorInfo {
	@Keep
	public static class GraphInfo {
		@Keep
		public String name;
		@Keep
		public int width;
		@Keep
		public int colorsTotal;
		@Keep
		public int shift;
		/**
		 * Always 16 entries, and copy transfers all 16 whatever colorsTotal holds.
		 */
		@Keep
		public final int[] colors = new int[16];

		/**
		 * Field-by-field overwrite from src, which must be non-null; name is shared by reference,
		 * while colors are copied element by element into this instance's own array.
		 */
		public void copy(GraphInfo src) {
			this.name = src.name;
			this.width = src.width;
			this.colorsTotal = src.colorsTotal;
			this.shift = src.shift;
			System.arraycopy(src.colors, 0, colors, 0, colors.length);
		}
	}
	
	@Keep
	public static class LevelInfo {
		@Keep
		public double level;
		@Keep
		public String name;
		@Keep
		public int color;
		@Keep
		public int width;
		@Keep
		public int style;

		@Keep
		public LevelInfo(String name, double level, int color, int width, int style) {
			super();
			this.name = name;
			this.level = level;
			this.color = color;
			this.width = width;
			this.style = style;
		}
		
		public void copy(LevelInfo src) {
			this.level = src.level;
			this.name = src.name;
			this.color = src.color;
			this.width = src.width;
			this.style = src.style;
		}
	}
	
	@Keep
	public boolean canCalculateFromBase;
	
	@Keep
	public boolean canCalculateFromPrevious;
	
	@Keep
	public int apply;
	
	@Keep
	public byte[] data = new byte[256];
	
	@Keep
	public final List<GraphInfo> graph = new ArrayList<GraphInfo>();
	
	@Keep
	public final List<LevelInfo> levels = new ArrayList<LevelInfo>();
}
