/*
 * Saves and loads a chart color set in a private SharedPreferences file, storing one int per field
 * under the keys "0" to "13" plus a version key. Load and save must keep the same key-to-field
 * order. ThemeReader tracks whether any key was absent, so loadColors can report an incomplete
 * set. Static helpers read the system night mode and apply a default chart color scheme once,
 * guarded by a settings flag.
 */
package net.drarefen.transaction.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ChartColorInfo;

//+------------------------------------------------------------------+
//| Persists chart color fields                                      |
//+------------------------------------------------------------------+
public class ThemePrefs
{
   private static final String THEME_PREFS_NAME = "mt5_custom_theme";
   private static final String KEY_VERSION = "v";
   /**
    * Colors are read back only when the stored version equals this value, so change it whenever
    * the key layout changes.
    */
   private static final int THEME_VERSION = 1;

   private final SharedPreferences prefs;

   public ThemePrefs(Context context)
   {
      prefs = context.getSharedPreferences(THEME_PREFS_NAME, Context.MODE_PRIVATE);
   }

   public boolean loadColors(ChartColorInfo color)
   {
      ThemeReader reader = new ThemeReader(prefs);
      // A missing version key marks the reader as having a missing key, so nothing is read and the
      // result is false. A stored version other than THEME_VERSION skips every read and leaves
      // color untouched.
      int version = reader.readInt(KEY_VERSION);
      if (version == THEME_VERSION)
      {
         color.foreground = reader.readInt("0");
         color.grid = reader.readInt("1");
         color.volume = reader.readInt("2");
         color.chartUp = reader.readInt("3");
         color.chartDown = reader.readInt("4");
         color.bullCandle = reader.readInt("5");
         color.bearCandle = reader.readInt("6");
         color.chartLine = reader.readInt("7");
         color.bid = reader.readInt("8");
         color.ask = reader.readInt("9");
         color.last = reader.readInt("10");
         color.stopLevel = reader.readInt("11");
         color.background = reader.readInt("12");
         color.type = reader.readInt("13");
      }
      // Returns false only when some key read above was absent. Every field read from that point
      // on was set to 0.
      return (!reader.hasMissingKey());
   }

   public void saveColors(ChartColorInfo color)
   {
      // The version is written in the same edit as the colors, so a later load sees a complete
      // layout. apply commits the edit asynchronously.
      prefs.edit()
               .putInt(KEY_VERSION, THEME_VERSION)
               .putInt("0", color.foreground)
               .putInt("1", color.grid)
               .putInt("2", color.volume)
               .putInt("3", color.chartUp)
               .putInt("4", color.chartDown)
               .putInt("5", color.bullCandle)
               .putInt("6", color.bearCandle)
               .putInt("7", color.chartLine)
               .putInt("8", color.bid)
               .putInt("9", color.ask)
               .putInt("10", color.last)
               .putInt("11", color.stopLevel)
               .putInt("12", color.background)
               .putInt("13", color.type)
               .apply();
   }

   //+------------------------------------------------------------------+
   //| Internal helper - sets keyMissing flag once a key is absent      |
   //+------------------------------------------------------------------+
   private static class ThemeReader
   {
      private SharedPreferences prefs;
      private boolean keyMissing;

      ThemeReader(SharedPreferences prefs)
      {
         this.prefs = prefs;
         keyMissing = false;
      }

      int readInt(String key)
      {
         // After the first missing key, every later read returns 0 without a lookup. Example: if
         // key "5" is absent, bullCandle and every field after it load as 0, and hasMissingKey
         // returns true.
         if (keyMissing)
            return 0;
         if (!prefs.contains(key))
         {
            keyMissing = true;
            return 0;
         }
         return prefs.getInt(key, 0);
      }

      boolean hasMissingKey()
      {
         return (keyMissing);
      }
   }

   //+------------------------------------------------------------------+
   //| Checks whether the system night mode is on                       |
   //+------------------------------------------------------------------+
   public static boolean isDarkTheme(Context context)
   {
      if (context == null)
         return false;
      // The night bits of uiMode are masked out and compared with UI_MODE_NIGHT_YES. A null
      // context counts as light.
      return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
               == Configuration.UI_MODE_NIGHT_YES;
   }

   private static final String KEY_THEME_CHANGED_ON_WHITE = "Theme.changed_on_white";

   //+------------------------------------------------------------------+
   //| Applies the default chart color scheme once                      |
   //+------------------------------------------------------------------+
   public static void applyDefaultScheme(Terminal terminal, Context context)
   {
      // Once the flag is set, the scheme is never applied again, even if the night mode changes
      // later. The flag is set only after the call, so if the call throws, the next call tries
      // again.
      if (!Settings.getBoolean(KEY_THEME_CHANGED_ON_WHITE, false))
      {
         terminal.historyChartSetColorScheme(-1, 4, ThemePrefs.isDarkTheme(context));
         Settings.setBoolean(KEY_THEME_CHANGED_ON_WHITE, true);
      }
   }
}
