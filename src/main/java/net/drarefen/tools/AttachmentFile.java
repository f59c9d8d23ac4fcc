/*
 * Wraps a File together with a flag saying whether it sits in app storage or in the shared
 * Downloads directory. Four factories pick the directory and how strictly it must already exist;
 * the instance then writes the file, measures it, or hands it to another app through a content
 * URI. createInCache and createInDownloads create the subdirectory and return null if that fails,
 * findShared returns null unless the file already exists, and openLocal always returns an
 * instance.
 */
package net.drarefen.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A file that receives a mail or chat attachment: in the application's cache or files directory,
 * or in the shared Downloads directory.
 */
public class AttachmentFile {
	/**
	 * Where the file lives: the application's own storage or the shared storage.
	 */
	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_SHARED = 1;

	private final File file;
	private final int type;

	private AttachmentFile(File file, int type) {
		this.file = file;
		this.type = type;
	}

	/**
	 * A file "name" in the subdirectory of the application's cache.
	 */
	public static AttachmentFile createInCache(Context context, String name, String subdir) {
		final File dir = new File(context.getCacheDir(), subdir);
		// isDirectory is checked first because mkdirs returns false for a directory that already
		// exists, which would otherwise read as a failure.
		return dir.isDirectory() || dir.mkdirs() ? new AttachmentFile(new File(dir, name), TYPE_LOCAL) : null;
	}

	/**
	 * A file "name" in the subdirectory of the shared Downloads directory.
	 */
	public static AttachmentFile createInDownloads(String name, String subdir) {
		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subdir);
		return dir.isDirectory() || dir.mkdirs() ? new AttachmentFile(new File(dir, name), TYPE_SHARED) : null;
	}

	/**
	 * The file in the directory of the shared Downloads directory, or null when it is not there.
	 */
	public static AttachmentFile findShared(String fileName, String dir) {
		final File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dir), fileName);
		return file.isFile() ? new AttachmentFile(file, TYPE_SHARED) : null;
	}

	/**
	 * The file in the subdirectory of the application's files directory, whether it exists or not.
	 */
	public static AttachmentFile openLocal(Context context, String fileName, String subdir) {
		final File dir = new File(context.getFilesDir(), subdir);
		// Unlike createInCache, the mkdirs result is not checked; if the directory can't be made,
		// openOutputStream later logs and returns null.
		dir.mkdirs();
		return new AttachmentFile(new File(dir, fileName), TYPE_LOCAL);
	}

	/**
	 * A new stream writing the file from its start; null when it can't be created.
	 */
	public FileOutputStream openOutputStream() {
		try {
			// FileOutputStream truncates an existing file, so earlier content is overwritten, not
			// appended; the caller must close the stream.
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Journal.add("Files", "can't write %1$s: %2$s", file.getPath(), e.getMessage());
			return null;
		}
	}

	/**
	 * Shows the file in an application that views its type; false when there is none.
	 */
	public boolean openWithApp(Context context) {
		// The file is shared as a content URI from FileProviderHelper with the app's authority; a
		// null URI means it can't be shared, and the method gives up.
		final Uri uri = FileProviderHelper.getUriForFile(context, "net.drarefen.transaction", file);
		if (uri == null)
			return false;
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mime == null ? "*/*" : mime);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * True when the file exists and holds data.
	 */
	public boolean isComplete() {
		// A zero-length file counts as incomplete, so an empty file left by a failed write is not
		// taken as done.
		return file.isFile() && file.length() > 0;
	}

	public long getSize() {
		return file.length();
	}

	public int getType() {
		return type;
	}
}
