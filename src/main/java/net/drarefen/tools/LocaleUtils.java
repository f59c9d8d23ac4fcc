/*
 * Maps the application's language, taken from the "UI.Language" setting or else the system, onto a
 * fixed table of supported locales. The same index picks its language id and code page, and any
 * language not in the table falls back to the English entry at index 0. Also rewrites the language
 * segment of site URLs. Builds a lazily cached, name-sorted country list from the platform's ISO
 * codes, which the name and code lookups search.
 */
package net.drarefen.tools;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Languages of the application, their web site codes, code pages and language ids, and the
 * country list.
 */
public final class LocaleUtils {
	/**
	 * Languages the application offers.
	 */
	public static final Locale[] SUPPORTED_LOCALES = {
			Locale.ENGLISH, new Locale("ru"), new Locale("de"), new Locale("es"), new Locale("fr"), new Locale("it"),
			new Locale("pt"), new Locale("zh", "CN"), new Locale("ja"), new Locale("ko"), new Locale("ar"),
			new Locale("tr"), new Locale("pl"), new Locale("cs"), new Locale("el"), new Locale("id")};
	//--- Windows language id and ANSI code page of each supported locale
	private static final int[] LANGUAGE_IDS = {
			1033, 1049, 1031, 3082, 1036, 1040, 2070, 2052, 1041, 1042, 1025, 1055, 1045, 1029, 1032, 1057};
	/**
	 * Both arrays are read at the index of SUPPORTED_LOCALES, so a locale added there needs an
	 * entry at the same position in each array.
	 */
	private static final int[] CODE_PAGES = {
			1252, 1251, 1252, 1252, 1252, 1252, 1252, 936, 932, 949, 1256, 1254, 1250, 1250, 1253, 1252};

	/**
	 * A country of the country pickers: its English name and ISO 3166 code.
	 */
	public static class CountryInfo {
		public final String name;
		public final String code;

		CountryInfo(String name, String code) {
			this.name = name;
			this.code = code;
		}
	}

	private static CountryInfo[] countries;

	private LocaleUtils() {
	}

	/**
	 * The application's language: the "UI.Language" setting or, when it is empty, the system one.
	 */
	public static Locale getLocale() {
		final String language = Settings.getString("UI.Language", "");
		// Underscores become hyphens, so a stored "zh_CN" parses as the tag "zh-CN".
		return TextUtils.isEmpty(language) ? getDefaultLocale() : Locale.forLanguageTag(language.replace('_', '-'));
	}

	/**
	 * The system's language.
	 */
	public static Locale getDefaultLocale() {
		return Resources.getSystem().getConfiguration().getLocales().get(0);
	}

	/**
	 * The language name in that language, capitalised ("Deutsch").
	 */
	public static String getDisplayName(Locale locale) {
		return getDisplayName(locale, locale);
	}

	public static String getDisplayName(Locale locale, Locale inLocale) {
		final String name = locale.getDisplayName(inLocale);
		// Only the first character is upper-cased, using the rules of the display locale; an empty
		// name is returned as it is.
		return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(inLocale) + name.substring(1);
	}

	/**
	 * The language code of the vendor web sites: "en", "ru", "zh", "jp"...; "en" for a null locale.
	 */
	public static String getSiteLanguage(Locale locale) {
		if (locale == null)
			return "en";
		final String language = locale.getLanguage();
		return "ja".equals(language) ? "jp" : language;
	}

	/**
	 * The supported locale's name ("zh_CN", "de") for the locale, or its language.
	 */
	public static String getLanguageCode(Locale locale) {
		final Locale supported = SUPPORTED_LOCALES[indexOf(locale)];
		// A language found in the table gives the table's form, so "zh_TW" gives "zh_CN". An
		// unmatched language such as Finnish lands on index 0, whose language differs, so its own
		// code "fi" comes back.
		return supported.getLanguage().equals(locale.getLanguage()) ? supported.toString() : locale.getLanguage();
	}

	public static int getCodePage(Locale locale) {
		// An unsupported language gets the English entry's code page.
		return CODE_PAGES[indexOf(locale)];
	}

	/**
	 * Code page of the application's language, as a query parameter value.
	 */
	public static String getCodepage() {
		return String.valueOf(getCodePage(getLocale()));
	}

	/**
	 * Language id of the application's language for news.
	 */
	public static int newsLanguage() {
		return LANGUAGE_IDS[indexOf(getLocale())];
	}

	/**
	 * Language of the application for the mail base ("en", "ru"...).
	 */
	public static String mailLanguage() {
		return getLocale().getLanguage();
	}

	/**
	 * The locale of a news language id; English for an unknown id.
	 */
	public static Locale fromLanguage(int languageId) {
		for (int i = 0; i < LANGUAGE_IDS.length; i++)
			if (LANGUAGE_IDS[i] == languageId)
				return SUPPORTED_LOCALES[i];
		return Locale.ENGLISH;
	}

	/**
	 * Puts the application's site language into a URL whose first path segment is one of the
	 * languages listed ("en|ru|de"); a language not listed gives "en".
	 */
	public static String localizeUrl(String url, String languages) {
		final String language = getSiteLanguage(getLocale());
		// With languages "en|ru|de", an application language of "de" is kept, while "ja", whose
		// site code is "jp", becomes "en".
		final String selected = Arrays.asList(languages.split("\\|")).contains(language) ? language : "en";
		final int host = url.indexOf("://");
		// Searching for the first slash after "://" skips the scheme's slashes; without a scheme
		// the search starts at the beginning of the string.
		final int start = url.indexOf('/', host < 0 ? 0 : host + 3);
		if (start < 0)
			return url;
		int end = url.indexOf('/', start + 1);
		if (end < 0)
			end = url.length();
		final String segment = url.substring(start + 1, end);
		// Only a first path segment that already is one of the listed languages is replaced. With
		// "de" selected, the path /ru/news becomes /de/news, while a path /news, or no path at
		// all, leaves the URL unchanged.
		if (!Arrays.asList(languages.split("\\|")).contains(segment))
			return url;
		return url.substring(0, start + 1) + selected + url.substring(end);
	}

	/**
	 * Countries sorted by their English names.
	 */
	public static synchronized CountryInfo[] getCountries() {
		if (countries == null) {
			final ArrayList<CountryInfo> list = new ArrayList<>();
			for (String code : Locale.getISOCountries()) {
				final String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
				// The platform returns an empty name, or the code itself, for codes it has no
				// English name for; those are left out.
				if (!name.isEmpty() && !name.equals(code))
					list.add(new CountryInfo(name, code));
			}
			list.sort(Comparator.comparing(info -> info.name));
			countries = list.toArray(new CountryInfo[0]);
		}
		// Every caller gets the same cached array, so a change made to it is seen by all.
		return countries;
	}

	/**
	 * English name of the country of an ISO 3166 code, or the code itself when unknown.
	 */
	public static String countryName(String code) {
		if (TextUtils.isEmpty(code))
			return code;
		final String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
		return name.isEmpty() ? code : name;
	}

	/**
	 * ISO 3166 code of a country given by its English name, or null.
	 */
	public static String getCountryCode(String countryName) {
		// Linear search with an exact, case-sensitive match on the English name.
		for (CountryInfo info : getCountries())
			if (info.name.equals(countryName))
				return info.code;
		return null;
	}

	public static boolean isValidCountry(String countryName) {
		return getCountryCode(countryName) != null;
	}

	/**
	 * Offset of the device's time zone from UTC now, in minutes.
	 */
	public static int getUtcOffset() {
		// The offset includes any daylight saving in force now and is truncated to whole minutes:
		// three hours ahead gives 180.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	//--- index of the supported locale of the locale's language, English when none
	private static int indexOf(Locale locale) {
		if (locale != null)
			for (int i = 0; i < SUPPORTED_LOCALES.length; i++)
				if (SUPPORTED_LOCALES[i].getLanguage().equals(locale.getLanguage()))
					return i;
		// Matching is by language only, so any country variant of a supported language maps to
		// that entry.
		return 0;
	}
}
