/*
 * Builds every path from the files or cache directory of a context. rootPath and directory create
 * the directory with mkdirs and return null when there is no context or the directory can't be
 * made. The backup paths and getStorageRoot only build paths and create nothing. deleteFile works
 * on any File and recurses depth-first.
 */
package net.drarefen.tools;

import android.content.Context;

import java.io.File;

import net.drarefen.transaction.MetaTrader5;

/**
 * Paths of the application's storage. Directory paths are built as StringBuilders ending in '/'
 * (so that callers append file names) and the directories are created; null when there is no
 * storage yet.
 *
 * Layout under the files directory: bases/&lt;server&gt;/{&lt;name&gt;,trades/&lt;login&gt;,history,mail/&lt;login&gt;}/,
 * backup/&lt;server&gt;/..., icons/, indicators/, charts/, alerts/, logs/.
 */
public final class DeviceInfo {
	private DeviceInfo() {
	}

	/**
	 * Root of the application's storage (the files directory), or null without an application context.
	 */
	public static File getStorageRoot() {
		final Context context = MetaTrader5.getContext();
		return context == null ? null : context.getFilesDir();
	}

	public static StringBuilder getStoragePath(Context context) {
		// Takes the context as an argument instead of the application context the other methods
		// read.
		return context == null ? null : directory(context.getFilesDir().getAbsolutePath() + '/');
	}

	/**
	 * Directory of the server icons.
	 */
	public static StringBuilder getStorageDir() {
		return rootPath("icons/");
	}

	public static String getAlertsPath() {
		final StringBuilder path = rootPath("alerts/");
		// The only path getter returning a String; a null from rootPath passes straight through.
		return path == null ? null : path.toString();
	}

	public static StringBuilder serverDirectory(String server) {
		return rootPath("bases/" + server + '/');
	}

	public static StringBuilder serverPath(String server, String name) {
		return rootPath("bases/" + server + '/' + name + '/');
	}

	public static StringBuilder tradePath(String server, long login) {
		// Example: server demo and login 1234 give <files>/bases/demo/trades/1234/, created when
		// absent.
		return rootPath("bases/" + server + "/trades/" + login + '/');
	}

	/**
	 * Where trade files of an older layout wait to be moved into the trade directory (not created).
	 */
	public static StringBuilder tradeBackupPath(String server, long login) {
		final File root = getStorageRoot();
		// directory is not called here, so reading this path never creates the backup tree.
		return root == null ? null : new StringBuilder(root.getAbsolutePath()).append("/backup/").append(server)
				.append("/trades/").append(login).append('/');
	}

	public static StringBuilder historyPath(String server) {
		return rootPath("bases/" + server + "/history/");
	}

	public static StringBuilder mailPath(String server, long login) {
		return rootPath("bases/" + server + "/mail/" + login + '/');
	}

	/**
	 * Where mail files of an older layout wait to be moved into the mail directory (not created).
	 */
	public static StringBuilder mailBackupPath(String server, long login) {
		final File root = getStorageRoot();
		return root == null ? null : new StringBuilder(root.getAbsolutePath()).append("/backup/").append(server)
				.append("/mail/").append(login).append('/');
	}

	public static StringBuilder indicatorsPath() {
		return rootPath("indicators/");
	}

	public static StringBuilder chartsPath() {
		return rootPath("charts/");
	}

	public static StringBuilder cachePath() {
		final Context context = MetaTrader5.getContext();
		return context == null ? null : directory(context.getCacheDir().getAbsolutePath() + '/');
	}

	/**
	 * Deletes a file, or a directory with all its content.
	 */
	public static void deleteFile(File file) {
		// listFiles returns null for a plain file or an unreadable directory, which ends the
		// recursion; children go first because File.delete fails on a non-empty directory.
		final File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteFile(child);
		file.delete();
	}

	private static StringBuilder rootPath(String relative) {
		final File root = getStorageRoot();
		return root == null ? null : directory(root.getAbsolutePath() + '/' + relative);
	}

	private static StringBuilder directory(String path) {
		final File dir = new File(path);
		// isDirectory is checked first because mkdirs returns false for a directory that already
		// exists; a failed mkdirs makes the whole result null.
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		// Each call returns a new StringBuilder, so a caller appending a file name changes no path
		// handed to anyone else.
		return new StringBuilder(path);
	}
}
