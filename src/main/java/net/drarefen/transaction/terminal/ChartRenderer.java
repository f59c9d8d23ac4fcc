/*
 * Builds bitmap textures on the Java side for a native chart renderer: a glyph atlas for a fixed
 * character set and a centered background banner. On GL surface creation, onSurfaceCreated records
 * the maximum texture size, lets native code set up, then calls createAlphabet. createAlphabet
 * measures each glyph, picks a power-of-two atlas size the glyphs fit in, draws them row by row,
 * copies the pixels into a direct buffer and passes it to native code with the glyph widths and
 * row metrics. The result is cached in a static Sprite, and later surface creations just resend
 * it. The GLES20 queries here need the thread that holds the current GL context.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.drarefen.transaction.R;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Keep;

import unnamed.DeviceUtils;
import unnamed.MathUtils;

@Keep
public class ChartRenderer {
	public static final int CHART_VOLUME_HIDE = 0;
	public static final int CHART_VOLUME_TICK = 1;
	public static final int CHART_VOLUME_REAL = 2;
	public static final int CHART_SYMBOL_CHANGED  	= 0;
	public static final int CHART_READY 			= 2;
	public static final int CHART_REQUESTING		= 3;
	public static final int CHART_PROCESSING		= 4;
	public static final int CHART_NOT_READY		    = 1;
	public static final int CM_CURSOR			    = 0x0000;
	public static final int CM_CROSS			    = 0x0001;
	public static final int CM_OBJECT		    	= 0x03E8;
	public static final int CM_OBJECT_DRAG		    = 0x03E9;
	public static final int CM_WINDOW_DRAG		    = 0x03EA;
	public static final int CA_RULER_START			= 0;
	public static final int CA_RULER_MOVE			= 1;
	public static final int CA_RULER_STOP			= 2;
	public static final int CID_ALL_CHARTS			= -1;
	public static final int CM_SHIFT_EDIT			= 2000;

	/**
	 * The 75 characters drawn into the atlas; createAlphabet stores the width of the i-th
	 * character at offsets[i], so this order is the packing order.
	 */
	public static final String ALPHABET = " $#%()+,-./0123456789:"
					+ "ABCDEFGHIJKLMNOPQRSTU"
					+ "VWXYZabcdefghijklmnopq"
					+ "rstuvwxyz\u00b0";

	/**
	 * Smallest side getSpriteSize tries; if GL reports a maximum below it, no atlas is made.
	 */
	private static final int _mMinTextureSize = 64;
	private static final int FONT_SIZE = 12;
	private static final int WM_SMARTPHONE = 0;
	private static final int WM_TABLET = 1;

	private float _mDensity = 1;
	private int _mMaxTextureSize = 0;
	/**
	 * Static, so the atlas outlives a renderer object and a later surface creation reuses it.
	 */
	private static Sprite _sSprite;

	/**
	 * Text size is the 12-unit font scaled by display density, so density 2 gives 24-pixel text.
	 */
	public static Paint getPaint() {
		final float fsize = DeviceUtils.getDensity() * FONT_SIZE;

		final Paint paint = new Paint();
		paint.setTextSize( fsize );
		paint.setTypeface( Typeface.DEFAULT );
		paint.setColor( 0xFFFFFFFF );
		paint.setAntiAlias( true );

		return paint;
	}
	/**
	 * Each side is replaced by 1 << (MathUtils.log2(side) + 1) when that is larger. Running out of
	 * memory yields null instead of an error, which setBanner checks.
	 */
	private static Bitmap createBitmap( int width, int height, Config config ) {
		int log2 = MathUtils.log2( height );
		int pow2 = 1 << ( log2 + 1 );
		if( pow2 > height )
			height = pow2;
		log2 = MathUtils.log2( width );
		pow2 = 1 << ( log2 + 1 );
		if( pow2 > width )
			width = pow2;
		try {
			return Bitmap.createBitmap( width, height, config );
		} catch( final OutOfMemoryError e ) {
			return null;
		}
	}

	public static void createAlphabet() {
		final float density = DeviceUtils.getDensity();

		// A cached sprite is resent instead of rebuilt, so measuring and drawing happen once per
		// process; the density sent is the sprite's, not the one just read.
		if( _sSprite != null ) {
			_sSprite.apply();
			return;
		}
		final IntBuffer param = IntBuffer.allocate( 1 );
		GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, param );
		final int maxTextureSize = param.get( 0 );

		final byte[] offsets = new byte[ALPHABET.length()];
		final int[] textureSize = new int[] { 0, 0 };

		final Paint p = getPaint();
		// Row height is the font's full ascent-to-descent span cut to whole pixels, and every
		// atlas row uses it.
		final float height = (int) ( p.descent() - p.ascent() );
		p.setTypeface( Typeface.DEFAULT );
		p.setColor( 0xffffffff );
		// Each glyph's advance is its measured width plus one pixel of spacing, cut to an int and
		// stored as a byte.
		for( int i = 0; i < offsets.length; ++i )
			offsets[i] = (byte) (int) ( p.measureText( ALPHABET, i, i + 1 ) + 1 );

		// When no candidate size fits, native code receives no alphabet.
		if( !getSpriteSize( height, offsets, textureSize, maxTextureSize ) ) {
			return;
		}
		Journal.add( "GL", "Texture size: " + textureSize[0] + "x" + textureSize[1] );
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap( textureSize[0], textureSize[1], Config.ARGB_8888 );
		} catch( final OutOfMemoryError e ) {
			Journal.add( "GL", "Create alphabet failed" );
			return;
		}
		final Canvas c = new Canvas( bitmap );
		c.drawARGB( 0, 255, 255, 255 );
		p.setXfermode( new PorterDuffXfermode( Mode.DST_ATOP ) );
		// Drawing starts at x = 2, matching the 2-pixel margin getSpriteSize reserves. baseline
		// starts at the paint's negative ascent, so -baseline is the first row's baseline y, and
		// each wrap moves it down one row height.
		float x = 2;
		float baseline = p.ascent();
		for( int i = 0; i < offsets.length; ++i ) {
			// Wraps when the next glyph would pass the right edge.
			if( x + offsets[i] > textureSize[0] ) {
				baseline -= height;
				x = 2;
			}
			c.drawText( ALPHABET, i, i + 1, x, -baseline, p );
			x += offsets[i];
		}
		try {
			// 4 bytes per pixel, matching ARGB_8888.
			final ByteBuffer buffer = ByteBuffer.allocateDirect( bitmap.getWidth() * bitmap.getHeight() * 4 );
			bitmap.copyPixelsToBuffer( buffer );
			bitmap.recycle();

			// The row height and the final -baseline, which is the last row's baseline y, go into
			// the ascent and descent fields.
			final Sprite s = new Sprite( ALPHABET, buffer, bitmap.getWidth(), bitmap.getHeight(), offsets, (int) height, (int) ( -baseline ), density );
			_sSprite = s;
			if( _sSprite == null ) {
				setDensity( density );
				setAlphabet( ALPHABET, buffer, offsets, bitmap.getWidth(), bitmap.getHeight(), (int) height, (int) ( -baseline ) );
			} else {
				_sSprite.apply();
			}
		} catch( final OutOfMemoryError e ) {
			bitmap.recycle();
		}
	}

	/**
	 * Writes the chosen width and height into size and returns true, or zeroes size and returns
	 * false.
	 */
	private static boolean getSpriteSize( final float mtrc_height, final byte[] offsets, final int[] size, final int maxsize ) {
		if( maxsize < _mMinTextureSize ) {
			return false;
		}
		// Candidate sides are powers of two from 64 up to maxsize; the width and height arrays
		// hold the same values.
		final int log2 = (int)( ( Math.log( maxsize ) - Math.log( _mMinTextureSize ) ) / Math.log( 2.0 ) ) + 1;
		final float[] width = new float[log2];
		final float[] height = new float[log2];
		for( int i = 0; i < log2; ++i ) {
			height[i] = width[i] = (float) Math.pow( 2, ( Math.log( _mMinTextureSize ) / Math.log( 2.0 ) ) + i );
		}

		// Total glyph area, the sum of advances times row height, is a cheap lower bound checked
		// before the row simulation.
		float symbols_area = 0;
		for( final int offset : offsets ) {
			symbols_area += offset * mtrc_height;
		}

		// i indexes height and j width. j catches up to i before i advances, so the order (width x
		// height) is 64x64, 64x128, 128x128, 128x256, 256x256 and so on.
		int i = 0, j = 0;
		while( i < log2 && j < log2 ) {
			// The area test uses the square of side i.
			if( ( height[i] * width[i] ) >= symbols_area ) {
				// Replays the packing in createAlphabet: w is room left in the current row and h
				// is room below it. A glyph that does not fit opens a new row and is charged to
				// it. Example: 75 glyphs 10 wide with rows 20 high give area 15000. 64x64 fails
				// the area test. 64x128 and 128x128 pass it but run out of height, since 128x128
				// needs 7 rows of 12. 128x256 ends with h = 116 and w = 96, so it is chosen.
				float w =  width[j] - 2;
				float h = height[i] - mtrc_height;
				for( final float offset : offsets ) {
					w -= offset;
					if( w < 0 ) {
						w = width[j] - offset - 2;
						h -= mtrc_height;
						if( h < 0 ) {
							break;
						}
					}
				}
				// Both leftovers must be strictly positive, so a layout ending with exactly zero
				// room is rejected.
				if( h > 0 && w > 0 ) {
					size[0] = (int) width[j];
					size[1] = (int) height[i];
					return true;
				}
			}
			if( j < i )
				++j;
			else
				++i;
		}
		size[0] = size[1] = 0;

		return false;
	}

	/**
	 * gl and config are not used. Native surface setup runs before the alphabet is built or
	 * resent.
	 */
	public final void onSurfaceCreated( GL10 gl, EGLConfig config ) {
		final IntBuffer param = IntBuffer.allocate( 1 );
		GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, param );
		_mMaxTextureSize = param.get( 0 );

		onSurfaceCreated();
		createAlphabet();
	}

	private native void onSurfaceCreated();
	public native static void setDensity( float density );
	private native static void setAlphabet( String alphabet, Object buffer, byte[] offsets, int width, int height, int ascent, int descent );
	private native static void setBanner( Object buffer, int width, int height );


	/**
	 * Holds everything createAlphabet passed to native code, so apply can resend it unchanged.
	 */
	private static class Sprite {
		public final String alphabet;
		public final ByteBuffer buffer;
		public final int width;
		public final int height;
		public final byte[] offsets;
		public final int ascent;
		public final int descent;
		public final float density;

		public Sprite( String alphabet, ByteBuffer buffer, int width, int height, byte[] offsets, int ascent, int descent, float density ) {
			this.alphabet = alphabet;
			this.buffer = buffer;
			this.width = width;
			this.height = height;
			this.offsets = offsets;
			this.ascent = ascent;
			this.descent = descent;
			this.density = density;
		}

		public void apply() {
			setAlphabet( alphabet, buffer, offsets, width, height, ascent, descent );
			setDensity( density );
		}
	}

	public static void setBanner( Context context ) {
		Bitmap original = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_background_charts_old );
		if( original == null )
			return;
		final int originalW = original.getWidth();
		final int originalH = original.getHeight();

		// Pads the decoded drawable to the size createBitmap returns; if that fails, the original
		// is recycled and nothing is sent.
		Bitmap bitmap = createBitmap( original.getWidth(), original.getHeight(), Config.ARGB_8888 );
		if( bitmap == null ) {
			original.recycle();
			return;
		}
		final int bitmapW = bitmap.getWidth();
		final int bitmapH = bitmap.getHeight();

		final Canvas canvas = new Canvas( bitmap );
		// Centers the original: with a 512x256 target, a 300x200 image is drawn at (106, 28).
		canvas.drawBitmap( original, (bitmapW - originalW ) / 2, (bitmapH - originalH ) / 2, new Paint() );
		original.recycle();

		final int capacity = bitmapW * bitmapH * 4;

		try {
			final ByteBuffer buffer = ByteBuffer.allocateDirect( capacity );
			// Native byte order is set before the copy, and native code gets the padded width and
			// height, not the original ones.
			buffer.order( ByteOrder.nativeOrder() );
			bitmap.copyPixelsToBuffer( buffer );
			bitmap.recycle();
			setBanner( buffer, bitmapW, bitmapH );
		}
		catch( final OutOfMemoryError e ) {
			bitmap.recycle();
		}
	}
}
