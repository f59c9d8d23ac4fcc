/*
 * Describes one economic calendar entry: its id, its type, sector and frequency codes, titles,
 * source, url and country. The constants list the code values, and the constructor stores every
 * argument as given, without checking it against them.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class CalendarDescription
{
    /**
     * Values for type: an event, an indicator or a holiday.
     */
    public static final int TYPE_EVENT = 0x0;
    public static final int TYPE_INDICATOR = 0x1;
    public static final int TYPE_HOLIDAY = 0x2;

    /**
     * Values for sector, from 0 for none up to 0xc for holidays.
     */
    public static final int SECTOR_NONE = 0x0;
    public static final int SECTOR_MARKET = 0x1;
    public static final int SECTOR_GDP = 0x2;
    public static final int SECTOR_WORK = 0x3;
    public static final int SECTOR_PRICES = 0x4;
    public static final int SECTOR_MONEY = 0x5;
    public static final int SECTOR_TRADE = 0x6;
    public static final int SECTOR_GOVERNMENT = 0x7;
    public static final int SECTOR_BUSINESS = 0x8;
    public static final int SECTOR_CONSUMER = 0x9;
    public static final int SECTOR_ACCOMODATION = 0xa;
    public static final int SECTOR_TEXES = 0xb;
    public static final int SECTOR_HOLIDAYS = 0xc;
    /**
     * Values for frequency, stored as a byte. Day is 5, after week, month, quarter and year.
     */
    public static final byte FREQUENCY_WEEK = 0x1;
    public static final byte FREQUENCY_MONTH = 0x2;
    public static final byte FREQUENCY_QUOTER = 0x3;
    public static final byte FREQUENCY_YEAR = 0x4;
    public static final byte FREQUENCY_DAY = 0x5;
    /**
     * Codes for how far a published value has been revised, from none up to final.
     */
    public static final byte REVISION_NO = 0x0;
    public static final byte REVISION_FIRST = 0x1;
    public static final byte REVISION_SECOND = 0x2;
    public static final byte REVISION_FINAL = 0x3;

    public final long id;
    public final int type;
    public final int sector;
    public final byte frequency;
    public final String title;
    public final String titleFull;
    public final String source;
    public final String url;
    public final int country;

    @Keep
    public CalendarDescription(long id, int type, int sector, byte frequency, String title, String titleFull,
                               String source, String url, int country)
    {
        this.id = id;
        this.type = type;
        this.sector = sector;
        this.frequency = frequency;
        this.title = title;
        this.titleFull = titleFull;
        this.source = source;
        this.url = url;
        this.country = country;
    }
}
