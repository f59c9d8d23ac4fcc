/*
 * An immutable value set only through its constructor; the three public final fields are read
 * directly, with no getters or other state.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

/**
 * One indicator that can be added to a chart, as historyIndicatorsGet lists them: its name, the
 * type code historyIndicatorCreate takes, and the group it is listed under.
 */
@Keep
public class IndicatorDescription {
    public final String name;
    public final int type;
    public final String group;

    @Keep
    public IndicatorDescription(String name, int type, String group) {
        this.name = name;
        this.type = type;
        this.group = group;
    }
}
