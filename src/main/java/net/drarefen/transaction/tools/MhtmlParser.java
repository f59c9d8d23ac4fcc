package net.drarefen.transaction.tools;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.LinkedList;
import java.util.List;

public class MhtmlParser {

	private static final String[] CHARSETS = new String[] {"UTF-8", "UTF-16", "UTF-16LE"};
	private final List<String> contentLocations = new LinkedList<>();
	private final List<String> lines = new LinkedList<>();
	private final List<String> partLines = new LinkedList<>();
	private String outputDir;
	private final StringBuilder htmlBody = new StringBuilder();
	private final StringBuilder partBody = new StringBuilder();

	private void reset() {
		lines.clear();
		partLines.clear();
		contentLocations.clear();
		outputDir = null;
		htmlBody.setLength(0);
		partBody.setLength(0);
	}

	private static String decodeText(byte[] bytes) {
		if (bytes == null) {
			return null;
		} else {
			for (String charset : CHARSETS) {
				try {
					final String s = new String(bytes, charset);
					// The first charset whose decoding has both '<' and '>' wins. A UTF-8 decode
					// never throws, because bad sequences are replaced, so any bytes holding ASCII
					// angle brackets are returned as UTF-8.
					if (s.indexOf('<') != -1 && s.indexOf('>') != -1) {
						return s;
					}
				} catch (UnsupportedEncodingException ignored) {
				}
			}
			return null;
		}
	}

	private static boolean saveBase64File(
			String source_b64enc,
			String transferEncoding,
			String destFilePath
	) {
		if (source_b64enc == null || source_b64enc.isEmpty()
				|| transferEncoding == null || !transferEncoding.equalsIgnoreCase("base64")
				|| destFilePath == null || destFilePath.isEmpty()) {
			return false;
		}
		try {
			final FileOutputStream f = new FileOutputStream(destFilePath);
			final byte[] s = Base64.decode(source_b64enc, Base64.DEFAULT);
			f.write(s, 0, s.length);
			f.close();
			return true;
		} catch (IllegalArgumentException | IOException e) {
			return false;
		}
	}

	private static String decodeTransfer(
			String source,
			String transferEncoding,
			String charset
	) {
		if (source == null || transferEncoding == null || source.isEmpty()) {
			return null;
		}
		if (transferEncoding.equalsIgnoreCase("base64")) {
			final byte[] bytes;
			try {
				bytes = Base64.decode(source, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				// Uncoded character has been found in the data source
				return null;
			}
			try {
				if (charset == null) {
					return decodeText(bytes);
				} else if (charset.equalsIgnoreCase("utf-8")) {
					return new String(bytes, "UTF-8");
				} else if (charset.equalsIgnoreCase("unicode")) {
					// Here "unicode" is read as little-endian UTF-16.
					return new String(bytes, "UTF-16LE");
				} else if (isCharsetSupported(charset)) {
					return new String(bytes, Charset.forName(charset));
				} else {
					return decodeText(bytes);
				}
			} catch (UnsupportedEncodingException uee) {
				return decodeText(bytes);
			}
		} else if (transferEncoding.equalsIgnoreCase("quoted-printable")) {
			final byte[] bytes = decodeQuotedPrintable(source);
			if (charset == null || !isCharsetSupported(charset)) {
				return decodeText(bytes);
			}
			return new String(bytes, Charset.forName(charset));
		} else if (transferEncoding.equalsIgnoreCase("7bit")) {
			try {
				return charset == null || charset.isEmpty() ? source : new String(source.getBytes(), charset);
			} catch (UnsupportedEncodingException uee) {
				return null;
			}
		}
		return null;
	}

	private static byte[] decodeQuotedPrintable(String source) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < source.length(); i++) {
			final char c = source.charAt(i);
			if (c == '=' && i + 1 < source.length() && source.charAt(i + 1) == '\n') {
				i++;
			} else if (c == '=' && i + 2 < source.length()
					&& Character.digit(source.charAt(i + 1), 16) >= 0
					&& Character.digit(source.charAt(i + 2), 16) >= 0) {
				out.write(Character.digit(source.charAt(i + 1), 16) * 16
						+ Character.digit(source.charAt(i + 2), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return out.toByteArray();
	}

	private static String findBoundary(List<String> lines) {
		while (!lines.isEmpty()) {
			// Example of "line" value
			// Content-Type: multipart/related; boundary="----=_NextPart_01D1F4D2.266AC560"
			final String line = lines.remove(0);
			if (line != null && !line.isEmpty()) {
				final int tag = line.indexOf("boundary=");
				if (tag >= 0) {
					// Only a quoted value is accepted. The result gets the "--" prefix used on
					// delimiter lines, so boundary="abc" gives "--abc". Lines up to and including
					// this header are consumed.
					final int quote = line.indexOf('\"', tag);
					final int start = quote + 1,
							end = line.indexOf('\"', start);
					if (quote >= 0 && end >= 0 && quote != end) {
						return "--" + line.substring(start, end);
					}
				}
			}
		}
		return null;
	}

	private String buildFileName(int partNumber, String sourceName) {
		if (sourceName == null || sourceName.isEmpty()) {
			return null;
		}
		final int index = sourceName.lastIndexOf('.');
		// The part number keeps the source extension, for example (2, "logo.png") gives "2.png".
		return index >= 0
				? Integer.toString(partNumber) + sourceName.substring(index)
				: Integer.toString(partNumber);
	}

	private static boolean collectPart(List<String> all, List<String> part, String boundary) {
		if (all == null || part == null || boundary == null) {
			return false;
		}
		part.clear();
		final String end = boundary + "--";
		while (!all.isEmpty()) {
			String line = all.remove(0);
			// Lines are compared exactly. This works because splitLines has already trimmed them.
			if (line.compareTo(boundary) == 0) {
				break;
			} else if (line.compareTo(end) == 0) {
				all.clear();
				break;
			} else {
				part.add(line);
			}
		}
		return !part.isEmpty();
	}

	private static boolean isCharsetSupported(String charset) {
		try {
			return Charset.isSupported(charset);
		} catch (IllegalCharsetNameException icne) {
			return false;
		}
	}

	/**
	 * Lines end at LF, CR or CRLF and are trimmed, so "a\r\nb\n" gives ["a", "b"]. Text after the
	 * last line break is not added.
	 */
	private static void splitLines(String wrapped, List<String> lines) {
		lines.clear();

		int from = 0;
		while (true) {
			final int separator,
					lf = wrapped.indexOf('\n', from), cr = wrapped.indexOf('\r', from);
			if (Math.max(lf, cr) == -1) {
				break;
			} else {
				final int lfi = lf >= 0 ? lf : cr;
				final int cri = cr >= 0 ? cr : lf;
				separator = Math.min(lfi, cri);
			}

			lines.add(wrapped.substring(from, separator).trim());
			from = separator + 1;

			// Escape DOS issue when both LF and CR have been found
			if (wrapped.charAt(separator) == '\r' && from < wrapped.length() && wrapped.charAt(from) == '\n') {
				++from;
			}
		}
	}

	private boolean parsePart(List<String> lines) {
		// mhtml part structure
		// Content-Type: text/html; charset="utf-8"
		// Content-Transfer-Encoding: quoted-printable
		// Content-Location: personal/2006-04/item5007.htm
		//
		// <html><head>
		if (lines == null) {
			return false;
		}
		String line,
				contentType = "",
				contentLocation = "",
				contentEncoding = "",
				contentCharset = "";
		boolean isContent = false;
		partBody.setLength(0);
		while (!lines.isEmpty()) {
			line = lines.remove(0);
			if (!isContent) {
				if (!isContent && line.isEmpty()) {
					isContent = true;
					continue;
				}
				if (line.regionMatches(true, 0, "content-type:", 0, 13)) {
					int s = line.indexOf(';'); // cut out additional fields (if exist)
					if (s < 0) {
						s = line.length();
					}
					contentType = line.substring(13, s).trim();
				} else if (line.regionMatches(true, 0, "charset=", 0, 8)) {
					int s = line.indexOf('\"', 8) + 1;
					final int e = line.indexOf('\"', s);
					if (s > 0 && e > 0 && s < e) {
						contentCharset = line.substring(s, e);
					}
				} else if (line.regionMatches(true, 0, "content-transfer-encoding:", 0, 26)) {
					final int s = line.indexOf(' ');
					if (s > 0) {
						contentEncoding = line.substring(s + 1);
					}
				} else if (line.regionMatches(true, 0, "content-location:", 0, 17)) {
					contentLocation = line.substring(17, line.length()).trim();
				}
			} else {
				// Body lines are joined without separators, which base64 decoding tolerates.
				// Quoted-printable lines keep a line break so soft breaks can be recognised.
				partBody.append(line);
				if (contentEncoding.equalsIgnoreCase("quoted-printable")) {
					partBody.append('\n');
				}
			}
		}
		// A later text/html part replaces the body kept from an earlier one.
		if (contentType.equalsIgnoreCase("text/html")) {
			htmlBody.setLength(0);
			final String html = decodeTransfer(partBody.toString(), contentEncoding, contentCharset);
			if (html != null) {
				htmlBody.append(html);
			}
			partBody.setLength(0);
		} else {
			// The location is recorded before saving, so the file number equals its list position.
			// The first non-HTML part becomes "0" plus its extension. Only base64 parts can be
			// saved, so any other encoding makes the conversion fail.
			contentLocations.add(contentLocation);
			if (!saveBase64File(
					partBody.toString(),
					contentEncoding,
					outputDir + buildFileName(contentLocations.size() - 1, contentLocation)
			)
			) {
				return false;
			}
		}
		return true;
	}

	private void replaceReference(String referencePath, String toReference) {
		if (htmlBody.length() == 0
				|| referencePath == null || referencePath.isEmpty()
				|| toReference == null || toReference.isEmpty()) {
			return;
		}

		// When the HTML body references the data whith a hyperlink, e.g. image
		// 1) The path might not be interpreted by IS
		// 2) The link has to reference a local file
		// So the hyperlink has to be replaced with toReference

		// Normalize the hyperlink (clear the "file:///" prefix and all back slashes)
		String path = (referencePath.startsWith("file:///")
				? referencePath.substring(8) : referencePath).replace('\\', '/');
		int offset,
				end,
				start;

		// Cut out all path elements and leave file name only
		offset = path.lastIndexOf('/');
		final String href = offset == -1 ? path : path.substring(offset + 1);

		// Find the first whole match of file name
		offset = htmlBody.indexOf(href);
		// Check, if the name-match is whole
		while (offset != -1) {

			// Next to the found hyperlink should be a separator
			end = offset + href.length();
			// Offset and end are set to the file name only (path elements are not covered yet)
			char s = htmlBody.charAt(end);
			// A whole-name match needs a closing quote or a space after it. For an unquoted
			// attribute the space stands in, and the walk back stops at '='.
			if (s == '\'' || s == '\"' || s == ' ') {

				if (s == ' ') {
					s = '=';
				}

				// Cut out all parent directories and compare the collected path with the reference one
				// by each element

				// Prev points to the previous character (1st char of the path element)
				char prev = htmlBody.charAt(start = offset);

				// Run back and end up at the beginning of previous directory or attribute
				while ((start > 0) && (prev != s) && (prev != '<')) {
					prev = htmlBody.charAt(--start);
				}
				if (prev == s) {

					// Compare the reference hyperlink and the collected path (from start to end)
					String previous = htmlBody.substring(start + 1, offset).replace('\\', '/');
					// Clean the collected value (remove possible prefix "file:///" and escape "\")
					if (previous.startsWith("file:///")) {
						previous = previous.substring(8);
					}
					previous = previous.replace('\\', '/');
					if (path.startsWith("file:///")) {
						path = path.substring(8);
					}
					path = path.replace('\\', '/');

					// If they are equal, then stages 1 and 2 are done
					// in other case, the hyperlink has to be checked again
					if (path.compareTo(previous + href) == 0) {

						// The targeting data has to be replaced with the new one
						htmlBody.replace(start + 1, end, toReference);

						// Continue searching from the end of the replaced match
						offset = htmlBody.indexOf(href, end);

					} else {

						// Keep in mind, some data files might be referred more than once
						offset = htmlBody.indexOf(href, end);

					}

				} else {

					// Keep in mind, some data files might be referred more than once
					offset = htmlBody.indexOf(href, end);

				}

			} else {

				// Keep in mind, some data files might be referred more than once
				offset = htmlBody.indexOf(href, end);

			}
		}
	}

	/**
	 * The outputDir value is joined to file names without a separator, so it needs its own
	 * trailing one. State is kept in fields, so one instance must not run two conversions at once.
	 */
	public String convert(String mhtml, String outputDir) {
		reset();
		if (mhtml == null || mhtml.isEmpty() || outputDir == null || outputDir.isEmpty()) {
			return null;
		}
		this.outputDir = outputDir; // full path to the destination location
		splitLines(mhtml, lines);
		final String boundary = findBoundary(lines);
		if (boundary == null) {
			return null;
		}
		// Collect the "head" of mhtml
		// Example of fields
		// From: <Saved by Blink>
		// Date: Wed Apr 12 2006 10:03:00 GMT+0400
		// MIME-Version: 1.0
		//
		//------=_NextPart
		while (!lines.isEmpty()) {
			if (lines.remove(0).compareTo(boundary) == 0) {
				break;
			}
		}

		// An empty part stops the loop as well as the closing boundary does. Any part that fails
		// to parse aborts the whole conversion, and files already written stay on disk.
		while (collectPart(lines, partLines, boundary)) {
			if (!parsePart(partLines)) {
				return null;
			}
		}

		String original;
		// indexOf returns the first match, so a location listed twice is rewritten to the number
		// of its first occurrence.
		for (String link : contentLocations) {
			original = buildFileName(contentLocations.indexOf(link), link);
			replaceReference(link, original);
		}
		return htmlBody.toString();
	}
}
