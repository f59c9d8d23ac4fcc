/*
 * An immutable record filled only by its constructor; the three public final fields are read
 * directly and never change afterwards.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

/**
 * Name, type and symbol of one chart object, as objectsInfoGet lists them. An empty symbol marks
 * an object independent of any symbol.
 */
@Keep
public class ObjectInfoLight {
    public final String name;
    public final int type;
    public final String symbol;

    @Keep
    public ObjectInfoLight(String name, int type, String symbol) {
        this.name = name;
        this.type = type;
        this.symbol = symbol;
    }
}
