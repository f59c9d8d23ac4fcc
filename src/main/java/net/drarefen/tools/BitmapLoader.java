/*
 * Static helpers that resolve a URI through the ContentResolver. decode and openStream read the
 * content, while getFileName, getFileSize and getMimeType read metadata. Metadata goes through
 * queryString, which handles content URIs only; other schemes fall back to the URI's last segment
 * or, for file URIs, the File length. Read failures are written to the journal and returned as
 * null instead of thrown.
 */
package net.drarefen.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads pictures and files that other applications hand over by URI (content:// or file://).
 */
public final class BitmapLoader {
	private BitmapLoader() {
	}

	/**
	 * Decodes the picture with the options (with inJustDecodeBounds only its size is read);
	 * null when it can't be read.
	 */
	public static Bitmap decode(Uri uri, Context context, BitmapFactory.Options options) {
		// try-with-resources closes the stream after decoding; with inJustDecodeBounds set the
		// result is null and only the options' outWidth and outHeight are filled, so null alone
		// does not mean failure.
		try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(stream, null, options);
		} catch (IOException | SecurityException e) {
			Journal.add("Files", "can't read %1$s: %2$s", uri, e.toString());
			return null;
		}
	}

	/**
	 * A stream of the file's content; null when it can't be opened.
	 */
	public static FileInputStream openStream(Uri uri, Context context) {
		try {
			final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			// AutoCloseInputStream closes the descriptor together with the stream, so the caller
			// owns only the returned stream.
			return descriptor == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
		} catch (IOException | SecurityException e) {
			Journal.add("Files", "can't open %1$s: %2$s", uri, e.toString());
			return null;
		}
	}

	/**
	 * The display name of the file, or the last segment of the URI.
	 */
	public static String getFileName(Uri uri, Context context) {
		final String name = queryString(uri, context, OpenableColumns.DISPLAY_NAME);
		return name != null ? name : uri.getLastPathSegment();
	}

	/**
	 * The size of the file in bytes, -1 when unknown.
	 */
	public static long getFileSize(Uri uri, Context context) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new File(uri.getPath()).length();
		final String size = queryString(uri, context, OpenableColumns.SIZE);
		// The size column comes back as text and is parsed, so "2048" gives 2048; a missing column
		// or a null cell gives -1.
		return size == null ? -1 : Long.parseLong(size);
	}

	/**
	 * The MIME type the provider reports or the one of the name's extension; null when unknown.
	 */
	public static String getMimeType(Uri uri, Context context) {
		final String type = context.getContentResolver().getType(uri);
		if (type != null)
			return type;
		final String name = getFileName(uri, context);
		// name can be null when the URI has no path segment, and that case is handled as having no
		// extension.
		final int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
	}

	private static String queryString(Uri uri, Context context, String column) {
		// Only content URIs have provider columns; any other scheme yields null without running a
		// query.
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return null;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
			// An empty cursor and a null cell are treated the same as a missing column.
			if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0))
				return null;
			return cursor.getString(0);
		}
	}
}
