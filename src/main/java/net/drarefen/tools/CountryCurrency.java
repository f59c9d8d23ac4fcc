/*
 * Maps a numeric country code to a currency code through a fixed table searched in order, then
 * asks java.util.Currency for that currency's symbol in the default locale.
 */
package net.drarefen.tools;

import java.util.Currency;
import java.util.Locale;

/**
 * Currency signs of the economic calendar's countries (ISO 3166 numeric codes).
 */
public final class CountryCurrency {
	//--- country code, currency code
	private static final Object[][] COUNTRIES = {
			{0, "XAU"}, {36, "AUD"}, {76, "BRL"}, {124, "CAD"}, {156, "CNY"}, {344, "HKD"}, {356, "INR"}, {392, "JPY"},
			{410, "KRW"}, {484, "MXN"}, {554, "NZD"}, {578, "NOK"}, {643, "RUB"}, {702, "SGD"}, {710, "ZAR"},
			{752, "SEK"}, {756, "CHF"}, {826, "GBP"}, {840, "USD"}, {999, "EUR"}};

	private CountryCurrency() {
	}

	/**
	 * The sign of the country's currency in the device locale ("$" for 840), empty when unknown.
	 */
	public static String symbol(int country) {
		// A linear scan where the first matching code wins; a code not in the table gives the
		// empty string without touching Currency.
		for (Object[] entry : COUNTRIES)
			if ((Integer) entry[0] == country)
				return Currency.getInstance((String) entry[1]).getSymbol(Locale.getDefault());
		return "";
	}
}
