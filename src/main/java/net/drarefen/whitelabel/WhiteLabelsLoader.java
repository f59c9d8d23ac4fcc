/*
 * Keeps the white-label list in memory and in a cache file, and feeds it into the preferential
 * server labels. At startup, load reads the cache through readLabels and parseLines and merges it
 * straight into the stored labels. When a download completes, onText parses the text, overwrites
 * the cache through writeCache, stamps the update time and hands the labels to
 * ServersBase.addLabels. The static loaded flag is shared by every instance, so one successful
 * read or download stops later unforced loads in the whole process.
 */
package net.drarefen.whitelabel;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.ui.Publisher;

/**
 * The broker white-label list: server labels, one a line, downloaded from the web API
 * (GET {api base}whitelabels) and cached in {storage}/whitelabels.dat. A downloaded list is added
 * to the preferential labels of ServersBase, "WhiteLabels.LastUpdate" records the time, and event
 * 44 tells the server lists (and a waiting fast demo allocation) to reload.
 */
public class WhiteLabelsLoader extends WhiteLabelRequest {
    /**
     * Set only when a non-empty cache was read or a download arrived; an empty cache leaves it
     * false, so the next load tries again.
     */
    private static volatile boolean loaded = false;
    private final boolean forced;
    private final boolean fromApplication;
    private List<String> labels;

    public WhiteLabelsLoader(boolean forced, boolean fromApplication) {
        super("whitelabels");
        this.forced = forced;
        this.fromApplication = fromApplication;
    }

    /**
     * True once a list has been read from the cache or downloaded in this process.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the cached list (no download) and adds it to the stored preferential labels. It does
     * not go through ServersBase.addLabels, as ServersBase calls this while it is being built.
     * Unless forced, nothing is read once a list is loaded.
     */
    public void load(Context context) {
        if (loaded && !forced) {
            return;
        }
        labels = readLabels();
        if (labels.isEmpty()) {
            return;
        }
        // Marked loaded even when white labels are disabled below, so a disabled build also stops
        // rereading the cache.
        loaded = true;
        if (!WhiteLabel.isEnabled()) {
            return;
        }
        List<String> current = ServersBase.getPreferentialLabels();
        // Example: stored labels [A, B] and cached [B, C] give [A, B, C]; the existing order is
        // kept and only new labels are appended.
        ArrayList<String> merged = current == null ? new ArrayList<String>() : new ArrayList<>(current);
        for (String label : labels) {
            if (!merged.contains(label)) {
                merged.add(label);
            }
        }
        Settings.putObject("Preferential.Labels", merged);
    }

    public void release() {
        labels = null;
    }

    @Override
    void onText(String text) {
        labels = parseLines(text);
        // The raw text is cached, not the parsed list, so readLabels parses it the same way on the
        // next start; a failed write is only journalled and the labels are still used.
        writeCache(text);
        Settings.putLong("WhiteLabels.LastUpdate", System.currentTimeMillis());
        loaded = true;
        Journal.add("WhiteLabels", "%1$d labels loaded%2$s", labels.size(), fromApplication ? " on request" : "");
        if (!labels.isEmpty()) {
            ServersBase.addLabels(labels);
        }
        // Published even for an empty list, so listeners still reload.
        Publisher.publish(44);
    }

    /**
     * The cached list, empty when there is none.
     */
    static List<String> readLabels() {
        File file = cacheFile();
        if (file == null || !file.exists()) {
            return new ArrayList<>();
        }
        try (InputStream input = new FileInputStream(file)) {
            String text = readText(input);
            return text == null ? new ArrayList<String>() : parseLines(text);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static List<String> parseLines(String text) {
        List<String> result = new ArrayList<>();
        for (String line : text.split("\n")) {
            // trim also removes a trailing carriage return, so CRLF line endings work; e.g. lines
            // A, blank, B, A yield [A, B], as blanks and repeats are dropped and first order is
            // kept.
            String label = line.trim();
            if (!TextUtils.isEmpty(label) && !result.contains(label)) {
                result.add(label);
            }
        }
        return result;
    }

    private static File cacheFile() {
        StringBuilder dir = DeviceInfo.getStorageDir();
        return dir == null ? null : new File(dir.toString(), "whitelabels.dat");
    }

    private static void writeCache(String text) {
        File file = cacheFile();
        if (file == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            Journal.add("WhiteLabels", "Can't write %1$s: %2$s", file.getAbsolutePath(), e.getMessage());
        }
    }
}
