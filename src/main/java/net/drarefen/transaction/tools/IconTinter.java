/*
 * Loads drawables from resources and tints them with a color resource through a SRC_ATOP color
 * filter. The three named helpers only choose which color resource is used.
 */
package net.drarefen.transaction.tools;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import net.drarefen.transaction.R;

// Helper class to tint toolbar icons with theme-aware colors
public class IconTinter
{
   /**
    * This context is used for both the color lookup and the drawable lookup, and it is held for
    * the helper's whole lifetime.
    */
   private Context context;

   public IconTinter(Context ctx)
   {
      this.context = ctx;
   }

   public Drawable tintActionIcon(int drawableRes)
   {
      return tintDrawable(drawableRes, R.color.toolbar_icon_action_mode);
   }

   public Drawable tintDrawable(int drawableRes, int colorRes)
   {
      int tintColor = ContextCompat.getColor(context, colorRes);
      PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
      Drawable drawable = context.getDrawable(drawableRes);
      if (drawable != null)
      {
         // mutate gives this drawable its own state, so the filter does not spread to other
         // drawables loaded from the same resource. A missing drawable is returned as null,
         // without a tint.
         drawable.mutate();
         drawable.setColorFilter(colorFilter);
      }
      return drawable;
   }

   public Drawable tintRingIcon(int drawableRes)
   {
      return tintDrawable(drawableRes, R.color.ring_icon_selector);
   }

   public Drawable tintToolbarIcon(int drawableRes)
   {
      return tintDrawable(drawableRes, R.color.toolbar_icon_selector);
   }
}
