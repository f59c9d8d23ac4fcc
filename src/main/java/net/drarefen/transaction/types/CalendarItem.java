/*
 * Immutable record of one calendar event whose numeric readings (actual, forecast, previous,
 * revised previous) are stored as longs scaled by VAL_DIV, with VAL_NULL marking a missing
 * reading. The instance string methods first check for VAL_NULL. They then pass the item's own
 * unit, multiplier, country and digits to the static valueStr, which formats through
 * valueStrCompact and then adds the unit symbol and the scale suffix. Importance codes map to
 * color resources through getImportanceColor, whose instance form forwards the item's own
 * importance.
 */
package net.drarefen.transaction.types;

import android.content.res.Resources;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.drarefen.transaction.R;
import net.drarefen.tools.CountryCurrency;
import net.drarefen.tools.Keep;

@Keep
public final class CalendarItem {
    public static final byte IMPORTANCE_NONE = 0;
    public static final byte IMPORTANCE_LOW = 1;
    public static final byte IMPORTANCE_MID = 2;
    public static final byte IMPORTANCE_HIGH = 3;

    public static final byte TIME_MODE_EXACT = 0;
    public static final byte TIME_MODE_DAY = 1;
    public static final byte TIME_MODE_UNKNOWN = 2;
    public static final byte TIME_MODE_UNKNOWN_YET = 3;

    public static final byte IMPACT_UNKNOWN = 0;
    public static final byte IMPACT_POSITIVE = 1;
    public static final byte IMPACT_NEGATIVE = 2;

    public static final byte UNIT_NONE = 0;
    public static final byte UNIT_PERCENT = 1;
    public static final byte UNIT_CURRENCY = 2;
    public static final byte UNIT_USD = 6;

    public static final byte MULTIPLY_NO = 0;
    public static final byte MULTIPLY_THOUSANDS = 1;
    public static final byte MULTIPLY_MILLIONS = 2;
    public static final byte MULTIPLY_BILLIONS = 3;
    public static final byte MULTIPLY_TRILLIONS = 4;

    /**
     * Sentinel meaning the reading is absent; actualStr, forecastStr and previousStr print sEmDash
     * for it instead of formatting it.
     */
    public static final long VAL_NULL = Long.MIN_VALUE;
    /**
     * Fixed-point scale: a stored 2500000 stands for 2.5.
     */
    public static final double VAL_DIV = 1000000.0D;

    public final long id;
    public final long parentId;
    public final int country;
    public final String title;
    public final long time;
    public final boolean noTime;

    public final byte unit;
    public final byte multiply;
    public final byte digits;
    public final byte timeMode;
    public final byte importance;
    public final byte impact;

    public final long forecast;
    public final long previous;
    public final long previousRv;
    public final long actual;

    /**
     * Every field is zero and the title is empty. The readings are 0 rather than VAL_NULL, so
     * actualStr prints a formatted zero, not a dash.
     */
    public CalendarItem() {
        this(0, 0, "", 0, false, (byte)0, (byte)0, (byte)0, 0, 0, 0, 0, 0, (byte)0, (byte)0, (byte)0);
    }

    /**
     * The parameter order differs from the field declaration order, so positional callers must
     * follow this signature, not the field list.
     */
    @Keep public CalendarItem(final long id, final long parentId, final String title, final long time, final boolean noTime, final byte unit, final byte importance, final byte multiply, final int country, final long actual, final long previous, final long previousRv, final long forecast, final byte impact, final byte timeMode, final byte digits) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.time = time;
        this.noTime = noTime;
        this.unit = unit;
        this.importance = importance;
        this.multiply = multiply;
        this.country = country;
        this.actual = actual;
        this.previous = previous;
        this.previousRv = previousRv;
        this.forecast = forecast;
        this.impact = impact;
        this.timeMode = timeMode;
        this.digits = digits;
    }

    /**
     * One formatter shared by every item, using the default locale's grouping and decimal marks;
     * valueStrCompact sets both fraction-digit limits before each format, so only the current
     * call's digits apply.
     */
    private static final DecimalFormat sNumericFormat = (DecimalFormat)NumberFormat.getInstance();
    public static final String sEmDash = new String(Character.toChars(0x2014));

    /**
     * transparent only changes LOW and the fallback; MID and HIGH ignore it. Any code other than
     * LOW, MID or HIGH, NONE included, gets the none color.
     */
    public static int getImportanceColor(final Resources resources, final byte importance, final boolean transparent ) {
        if ( importance == IMPORTANCE_LOW ) return resources.getColor(transparent ? R.color.eventLowContrast : R.color.eventLow);
        if ( importance == IMPORTANCE_MID ) return resources.getColor(R.color.eventMid);
        if ( importance == IMPORTANCE_HIGH ) return resources.getColor(R.color.eventHigh);
        return resources.getColor(transparent ? R.color.eventLowContrast : R.color.eventNone);
    }

    public String actualStr() {
        return actual == VAL_NULL ? sEmDash : valueStr(actual);
    }

    public String forecastStr() {
        return forecast == VAL_NULL ? sEmDash : valueStr(forecast);
    }

    public boolean isAllDay() {
        return timeMode == TIME_MODE_DAY;
    }

    public boolean isExact() {
        return timeMode == TIME_MODE_EXACT;
    }

    public boolean noActual() {
        return actual == VAL_NULL;
    }

    public boolean noForecast() {
        return forecast == VAL_NULL;
    }

    /**
     * True only when both readings are absent; a revised value alone is enough for previousStr to
     * print a number.
     */
    public boolean noPrevious() {
        return previous == VAL_NULL && previousRv == VAL_NULL;
    }

    /**
     * The revised previous value wins whenever it is present. The plain previous is used only
     * without it, and a dash only when both are VAL_NULL.
     */
    public String previousStr() {
        if ( previousRv == VAL_NULL ) return previous == VAL_NULL ? sEmDash : valueStr(previous);
        return valueStr(previousRv);
    }

    public String valueStr(final long value) {
        return valueStr(value, unit, multiply, country, digits);
    }

    public String valueStrCompact(final long value) {
        return valueStrCompact(value, digits);
    }

    /**
     * The unit is applied before the multiplier, so the suffix ends up last. For example, value
     * 1234500000 with digits 2, UNIT_USD and MULTIPLY_BILLIONS gives 1234.5, formatted as 1,234.50
     * in an English locale, then $1,234.50 B. UNIT_NONE and MULTIPLY_NO match no case and add
     * nothing.
     */
    public static String valueStr(final long value, final byte unit, final byte multiply, final int country, final byte digits ) {
        String result = valueStrCompact(value,digits);

        switch(unit) {
            case UNIT_PERCENT:
                result += "%";
                break;
            case UNIT_CURRENCY:
                result = CountryCurrency.symbol(country) + result;
                break;
            case UNIT_USD:
                result = "$" + result;
                break;
        }

        switch ( multiply ) {
            case MULTIPLY_THOUSANDS:
                result += " K";
                break;
            case MULTIPLY_MILLIONS:
                result += " M";
                break;
            case MULTIPLY_BILLIONS:
                result += " B";
                break;
            case MULTIPLY_TRILLIONS:
                result += " T";
                break;
        }
        return result;
    }

    public int getImportanceColor(final Resources resources,final boolean transparent) { return getImportanceColor(resources, importance, transparent); }

    /**
     * Divides by VAL_DIV and shows exactly digits decimals: 2500000 with digits 3 gives 2.500.
     */
    public static String valueStrCompact(final long value, final byte digits) {
        sNumericFormat.setMaximumFractionDigits(digits);
        sNumericFormat.setMinimumFractionDigits(digits);
        return sNumericFormat.format(value/VAL_DIV);
    }
}
