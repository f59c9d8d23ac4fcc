/*
 * Loads a file's bytes into memory, either from a Uri through a Context or from a ready byte
 * array, and keeps a scaled-down Bitmap preview when the bytes decode as an image. The Uri
 * constructor resolves a display name first and then reads the whole stream. Both constructors end
 * in setData, which stores the bytes and builds the preview. getStream returns a fresh stream over
 * the stored bytes on each call.
 */
package net.drarefen.transaction.types;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.drarefen.tools.BitmapLoader;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Keep;

import unnamed.DeviceUtils;

@Keep
public class MailAttachment {
	/**
	 * 8 MiB, that is 8,388,608 bytes; a larger file makes readData throw OutOfMemoryError, which
	 * the constructor's IOException handler does not catch.
	 */
	public static final int MAX_FILE_SIZE = 8 * 1024 * 1024;
	private static final int MAX_PREVIEW_SIZE = 160;

	private byte[] _mRaw = null;
	private String _mPath = null;
	private Bitmap _mPreview = null;

	public MailAttachment(Context context, Uri uri) {
		if (context != null && uri != null) {
			dumpFileMetaData(context, uri);

			FileInputStream stream;
			try {
				stream = BitmapLoader.openStream(uri, context);
				if (stream != null) {
					readData(stream);
					stream.close();
				}
			} catch (IOException ex) {
				Journal.add("Mail", "Error closing file descriptor");
			}
		}
	}

	@Keep
	public MailAttachment(byte[] rawData, String path) {
		setData(rawData);
		_mPath = path;
	}

	private void dumpFileMetaData(Context context, Uri uri) {
		if (context == null || uri == null)
			return;

		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			_mPath = getDisplayName(uri.toString());
			return;
		}

		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

		if (cursor != null)
		try {
			if (cursor.moveToFirst())
				_mPath = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Keeps the text after the last backslash, then the text after the last forward slash, so
	 * dir\sub/file.txt becomes sub/file.txt and then file.txt; a string with neither separator
	 * comes back unchanged.
	 */
	private String getDisplayName(String path) {
		int lastSlash = path.lastIndexOf('\\');
		if (lastSlash >= 0)
			path = path.substring(lastSlash + 1);

		lastSlash = path.lastIndexOf('/');
		if (lastSlash >= 0)
			path = path.substring(lastSlash + 1);

		return path;
	}

	private void readData(FileInputStream stream) throws IOException {
		final long fileSize = stream.getChannel().size();
		if (fileSize > MAX_FILE_SIZE)
			throw new OutOfMemoryError();

		final byte[] tmpRaw = new byte[(int)fileSize];

		// Reads in a single call and requires that call to fill the whole buffer; a short read is
		// reported as an IOException.
		if (stream.read(tmpRaw) != fileSize)
			throw new IOException("error while reading file");

		setData(tmpRaw);
	}

	private void setData(byte[] rawData) {
		_mRaw = rawData;
		float limitPx = DeviceUtils.dpToPx(MAX_PREVIEW_SIZE);
		_mPreview = BitmapFactory.decodeStream(getStream());
		if (_mPreview == null)
			return;

		// scale the preview down to fit the limit, never up
		float widthScale = Math.min(1.0f, limitPx / _mPreview.getWidth());
		// Taking the minimum with widthScale gives one factor for both sides, which keeps the
		// aspect ratio; with a 320-pixel limit, a 1280x640 image gives widthScale 0.25,
		// heightScale min(0.25, 0.5) = 0.25, and a 320x160 preview.
		float heightScale = Math.min(widthScale, limitPx / _mPreview.getHeight());

		int width = (int)(_mPreview.getWidth() * heightScale);
		int height = (int)(_mPreview.getHeight() * heightScale);

		_mPreview = Bitmap.createScaledBitmap(_mPreview, width, height, true);
	}

	public Bitmap getBitmap() {
		return _mPreview;
	}

	public String getPath() {
		return _mPath == null ? "" : _mPath;
	}

	public String getShortName() {
		return getDisplayName(getPath());
	}

	public long getSize() {
		return _mRaw == null ? 0 : _mRaw.length;
	}

	public InputStream getStream() {
		return new ByteArrayInputStream(_mRaw);
	}
}
