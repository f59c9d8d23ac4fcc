// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// reads the stand-in's fixed data from one plain text file.
package engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Data {
	private static List<String> _sLines;

	private Data() {
	}

	/**
	 * Returns the fields after the first one of every line whose first '|'-separated field is kind.
	 * Blank lines and lines starting with '#' are skipped. The file is the system property
	 * "engine.data", by default "stubs/engine/engine.txt", and is read once.
	 */
	public static synchronized List<String[]> lines(String kind) {
		if (_sLines == null) {
			String path = System.getProperty("engine.data", "stubs/engine/engine.txt");
			try {
				_sLines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException("engine data file " + path, e);
			}
		}
		List<String[]> result = new ArrayList<>();
		for (String line : _sLines) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals(kind))
				result.add(Arrays.copyOfRange(fields, 1, fields.length));
		}
		return result;
	}
}
