/*
 * Mutable holder of a scheme type, meant to match a SCHEME constant, plus one int per chart
 * element. It has only the default constructor, so it is filled field by field.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class ChartColorInfo {
    public static final int SCHEME_GREEN_ON_BLACK = 1;
    public static final int SCHEME_BLACK_ON_WHITE = 2;
    public static final int SCHEME_CUSTOM = 3;
    public static final int SCHEME_COLOR_ON_WHITE = 4;

    @Keep public int type;
    @Keep public int foreground;
    @Keep public int background;
    @Keep public int ask;
    @Keep public int bid;
    @Keep public int last;
    @Keep public int stopLevel;
    @Keep public int bullCandle;
    @Keep public int bearCandle;
    @Keep public int chartUp;
    @Keep public int chartDown;
    @Keep public int chartLine;
    @Keep public int volume;
    @Keep public int grid;
}
