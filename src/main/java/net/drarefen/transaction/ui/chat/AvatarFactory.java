/*
 * Builds a placeholder avatar drawable: a filled circle whose colour comes from
 * ChatUser.generateAvatar for the seed, with the given letters centred in white. The chat rows and
 * the properties screen pass two letters of a title as the text and the full display text as the
 * seed, so the same name always gets the same colour.
 */
package net.drarefen.transaction.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.drarefen.transaction.types.ChatUser;

import unnamed.DeviceUtils;

/**
 * Avatars drawn when no picture is known.
 */
public class AvatarFactory {

	/**
	 * A circle in the colour chosen for the seed with the letters in it.
	 */
	public static class LetterAvatarDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final String letter;
		private final int color;
		private final int size;

		/**
		 * A null letter becomes an empty string so draw can always measure it; only the first
		 * entry of the generated array is used as the fill colour, and the intrinsic size is 40 dp
		 * in pixels.
		 */
		public LetterAvatarDrawable(Context context, String letter, String seed) {
			this.letter = letter == null ? "" : letter;
			this.color = ChatUser.generateAvatar(seed)[0];
			this.size = (int) DeviceUtils.dpToPx(40, context.getResources());
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			// The radius fits the smaller side, so bounds of 100 by 60 give a circle of radius 30
			// centred in them.
			float r = Math.min(b.width(), b.height()) / 2f;
			paint.setColor(color);
			canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
			paint.setColor(Color.WHITE);
			// Two or more letters shrink the text to 0.8 of the radius so they fit: radius 30
			// gives text size 24 for two letters and 30 for one.
			paint.setTextSize(r * (letter.length() > 1 ? 0.8f : 1f));
			paint.setTextAlign(Paint.Align.CENTER);
			// Ascent is negative and descent positive, so subtracting half their sum moves the
			// baseline down far enough to centre the glyphs vertically.
			canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public int getIntrinsicHeight() {
			return size;
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			// Translucent because the corners outside the circle stay transparent.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
