/*
 * Holds one economic calendar alert: the event, its timing and values, and two bit masks over the
 * same reminder offsets. The has methods test mask and the trigger methods test triggerMask.
 * Long.MIN_VALUE in a value field means no value, which is shown as an em dash; other values are
 * formatted by CalendarItem.valueStr with the alert's unit, multiplier, country and digits.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class CalendarAlert
{
    /**
     * Single-bit flags for reminders 0, 5, 15, 30, 45 and 60 minutes ahead. Example: 5 and 30
     * minutes give mask 2|8=10, so hasM5 and hasM30 are true and hasM15 is false.
     */
    public static final int MINUTES0 = 1;
    public static final int MINUTES5 = 2;
    public static final int MINUTES15 = 4;
    public static final int MINUTES30 = 8;
    public static final int MINUTES45 = 16;
    public static final int MINUTES60 = 32;

    @Keep public final long eventId;
    @Keep public final long parentId;
    @Keep public final int country;
    @Keep public final long eventTiming;
    @Keep public final int mask;
    @Keep public final int triggerMask;
    @Keep public final boolean repeat;
    @Keep public final String source;
    @Keep public final String title;
    @Keep public final byte importance;
    @Keep public final long previous;
    @Keep public final long previousRv;
    @Keep public final long  forecast;
    @Keep public final byte unit;
    @Keep public final byte multiply;
    @Keep public final byte digits;

    @Keep
    public CalendarAlert(long eventId, long parentId, int country, long eventTiming, int mask, int triggerMask, boolean repeat,
                         String source, String title, byte importance, long previous, long previousRv, long forecast,
                         byte unit, byte multiply, byte digits)
    {
        this.eventId = eventId;
        this.parentId = parentId;
        this.country = country;
        this.eventTiming = eventTiming;
        this.mask = mask;
        this.triggerMask = triggerMask;
        this.repeat = repeat;
        this.source = source;
        this.title = title;
        this.importance = importance;
        this.previous = previous;
        this.previousRv = previousRv;
        this.forecast = forecast;
        this.unit = unit;
        this.multiply = multiply;
        this.digits = digits;
    }

    public final boolean hasM5() {
        return ((mask & MINUTES5) != 0);
    }

    public final boolean hasM60() {
        return ((mask & MINUTES60) != 0);
    }

    public final boolean triggerM60() {
        return ((triggerMask & MINUTES60) != 0);
    }

    public final boolean hasM45() {
        return ((mask & MINUTES45) != 0);
    }

    public final boolean triggerM45() {
        return ((triggerMask & MINUTES45) != 0);
    }

    public final boolean hasM30() {
        return ((mask & MINUTES30) != 0);
    }

    public final boolean triggerM30() {
        return ((triggerMask & MINUTES30) != 0);
    }

    public final boolean hasM15() {
        return ((mask & MINUTES15) != 0);
    }

    public final boolean triggerM15() {
        return ((triggerMask & MINUTES15) != 0);
    }

    public final boolean hasM0() {
        return ((mask & MINUTES0) != 0);
    }

    public final boolean triggerM0() {
        return ((triggerMask & MINUTES0) != 0);
    }

    /**
     * Two alerts are equal when they share an event and the same mask. Other fields, triggerMask
     * included, are ignored.
     */
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof CalendarAlert) {
            CalendarAlert o = (CalendarAlert)other;
            equal = ((eventId == o.eventId) && (mask == o.mask));
        }
        return equal;
    }

    public int hashCode() {
        // Uses only eventId, cut to an int. This fits equals, because equal alerts always share
        // eventId.
        return (int) eventId;
    }

    public boolean noPrevious() {
        // True only when both the first and the revised previous value are missing.
        return (previous == Long.MIN_VALUE) && (previousRv == Long.MIN_VALUE);
    }

    public String forecastStr() {
        String valueStr;
        if (forecast == Long.MIN_VALUE)
            valueStr = CalendarItem.sEmDash;
        else
            valueStr = CalendarItem.valueStr(forecast, unit, multiply, country, digits);
        return valueStr;
    }

    public String previousStr() {
        // The revised previous value takes precedence. The plain previous value is used only when
        // no revision exists, and an em dash is used when neither exists.
        String valueStr;
        if (previousRv == Long.MIN_VALUE) {
            if (previous == Long.MIN_VALUE)
                valueStr = CalendarItem.sEmDash;
            else
                valueStr = CalendarItem.valueStr(previous, unit, multiply, country, digits);
        } else
            valueStr = CalendarItem.valueStr(previousRv, unit, multiply, country, digits);
        return valueStr;
    }
}
