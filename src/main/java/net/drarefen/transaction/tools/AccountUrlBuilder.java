/*
 * Builds a query URL that describes an account and the device. First the language tag in the
 * source URL is resolved, then a fixed series of key=value pairs is appended, and some pairs are
 * added only when their values are non-empty. Helpers turn the account flags into a type word,
 * count the days since a stored install timestamp, and pick a language from the tag. A null
 * account gives null.
 */
package net.drarefen.transaction.tools;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.TerminalNative;
import net.drarefen.transaction.types.AccountRecord;

public class AccountUrlBuilder
{
   public static String buildUrl(AccountRecord accountInfo, String sourceUrl)
   {
      if (accountInfo == null)
         return null;
//---
      StringBuilder urlBuilder = new StringBuilder();
//---
      String lang = LocaleUtils.getLanguageCode(Locale.getDefault());
      // The query always starts with '?', so sourceUrl is expected to carry none. The free-text
      // values appended below are encoded.
      sourceUrl = resolveLangTag(sourceUrl, lang);
      urlBuilder.append(sourceUrl);

      urlBuilder.append("?login=");
      urlBuilder.append(accountInfo.login);

      urlBuilder.append("&type=");
      urlBuilder.append(accountType(accountInfo));

      urlBuilder.append("&currency=");
      urlBuilder.append(accountInfo.currency);

      String email = accountInfo.email;
      if (!TextUtils.isEmpty(email))
      {
         urlBuilder.append("&email=");
         urlBuilder.append(Uri.encode(email));
      }

      Locale currentLocale = LocaleUtils.getDefaultLocale();
      // The loop has no break, so the last supported locale whose toString equals lang wins. With
      // no match, the default locale from LocaleUtils is kept.
      for (int i = 0; i < LocaleUtils.SUPPORTED_LOCALES.length; i++)
      {
         if (TextUtils.equals(lang, LocaleUtils.SUPPORTED_LOCALES[i].toString()))
         {
            currentLocale = LocaleUtils.SUPPORTED_LOCALES[i];
         }
      }
      int acp = LocaleUtils.getCodePage(currentLocale);
      urlBuilder.append("&acp=");
      urlBuilder.append(acp);

      urlBuilder.append("&label=");
      urlBuilder.append(Uri.encode(accountInfo.company));

      urlBuilder.append("&server=");
      urlBuilder.append(Uri.encode(accountInfo.server));

      // The English display name of the device language is sent, so a German device sends "German"
      // whatever its UI language is.
      String interfaceLang = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
      urlBuilder.append("&interface=");
      urlBuilder.append(Uri.encode(interfaceLang));

      String deviceId = TerminalNative.getDeviceID();
      if (!TextUtils.isEmpty(deviceId))
      {
         // The device ID is lowercased before it is appended, and the whole pair is left out when
         // the ID is empty.
         String deviceIdLowerCase = deviceId.toLowerCase();
         urlBuilder.append("&cid=");
         urlBuilder.append(deviceIdLowerCase);
      }

      long age = installAgeDays();
      urlBuilder.append("&age=");
      urlBuilder.append(age);

      // Each UTM value comes from settings and is left out when it is unset or empty.
      String utmCampaign = Settings.getString("Preferential.UtmCampaign", null);
      if (!TextUtils.isEmpty(utmCampaign))
      {
         urlBuilder.append("&utm_campaign=");
         urlBuilder.append(Uri.encode(utmCampaign));
      }

      String utmSource = Settings.getString("Preferential.UtmSource", null);
      if (!TextUtils.isEmpty(utmSource))
      {
         urlBuilder.append("&utm_source=");
         urlBuilder.append(Uri.encode(utmSource));
      }

      return urlBuilder.toString();
   }

   /**
    * The flags are checked in a fixed priority, so an account with both demo and contest set
    * reports "demo". The result is "real" only when none of the four flags is set.
    */
   private static String accountType(AccountRecord accountInfo)
   {
      if (accountInfo.demo)
      {
         return "demo";
      }
      if (accountInfo.investor)
      {
         return "investor";
      }
      if (accountInfo.contest)
      {
         return "contest";
      }
      if (accountInfo.preliminary)
      {
         return "preliminary";
      }
      return "real";
   }

   /**
    * Gives whole days, truncated: 86400000 ms is one day, so an install 36 hours ago gives 1.
    */
   private static long installAgeDays()
   {
      long dateInstall = Settings.getLong("Install.Time", -1);
      long now = System.currentTimeMillis();
      return (now - dateInstall) / 86400000;
   }

   // Replaces a [lang:xx|yy] tag with the current language if listed, otherwise "en"
   private static String resolveLangTag(final String link, final String lang)
   {
      // The pattern matches "[lang" followed by letters, colons and pipes up to "]". Only the
      // first match is parsed, but replaceAll puts the same choice into every match. Example:
      // "path/[lang:en|de]/x" with lang "de" gives "path/de/x", and with lang "fr" it gives
      // "path/en/x".
      Matcher m = Pattern.compile("\\[lang[:|a-zA-Z]*\\]").matcher(link);
      String langTag = null;
      if (m.find())
      {
         langTag = m.group();
      }
      if (!TextUtils.isEmpty(langTag))
      {
         String[] langs = langTag.replace("[lang:", "").replace("]", "").split("\\|");
         String selectedLang = "en";
         for (String i : langs)
         {
            if (lang.equals(i))
            {
               selectedLang = i;
               break;
            }
         }
         return link.replaceAll("\\[lang[:|a-zA-Z]*\\]", selectedLang);
      }
      return link;
   }
}
