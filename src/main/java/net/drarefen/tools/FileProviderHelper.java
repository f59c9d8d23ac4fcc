/*
 * Turns a file into a content URI through the FileProvider of the given authority. For a file
 * outside the provider's configured paths, the provider's IllegalArgumentException is logged to
 * the journal and null is returned instead.
 */
package net.drarefen.tools;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * content:// URIs of the application's files for other applications.
 */
public final class FileProviderHelper {
	private FileProviderHelper() {
	}

	/**
	 * The URI of the file under the FileProvider of the authority; null when the file is outside
	 * the provider's paths.
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			return FileProvider.getUriForFile(context, authority, file);
		} catch (IllegalArgumentException e) {
			Journal.add("Files", "can't share %1$s: %2$s", file.getPath(), e.getMessage());
			return null;
		}
	}
}
