/*
 * Supplies the ApiCommand parts shared by these GET commands. The URL is the API point's base plus
 * the path given to the constructor, and the body is null. A non-null response stream is decoded
 * as UTF-8 before the subclass's onText gets it. A null stream or a read error ends the response
 * without calling onText.
 */
package net.drarefen.whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.drarefen.mql5.ApiPoint;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;

/**
 * A GET of {api base}path without a body whose whole answer is read as text and handed to
 * onText. A queued request merges with another of its own class.
 */
abstract class WhiteLabelRequest extends ApiService.ApiCommand {
    private final String path;

    WhiteLabelRequest(String path) {
        this.path = path;
    }

    /**
     * The answer's text, each line ended by '\n'.
     */
    abstract void onText(String text);

    @Override
    public boolean canMerge(ApiService.ApiCommand command) {
        // Exact class match: two WhiteLabel commands merge, but commands of different classes
        // never do.
        return command.getClass() == getClass();
    }

    @Override
    public String buildUrl(ApiPoint point) {
        return point.getUrl() + path;
    }

    @Override
    public String getBody(ApiService instance, ApiPoint point) {
        return null;
    }

    @Override
    public void onResponse(InputStream stream, int responseCode) {
        // The response code is not checked, so any answer that has a stream is read.
        if (stream == null) {
            return;
        }
        String text = readText(stream);
        if (text != null) {
            onText(text);
        }
    }

    /**
     * Reads a whole UTF-8 stream; null on an I/O error.
     */
    static String readText(InputStream input) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips every line ending, and '\n' is appended after each line, so the
                // text always ends with '\n' even when the answer had none.
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            Journal.add("WhiteLabels", "I/O error while read: %s", e.getMessage());
            return null;
        }
        return builder.toString();
    }
}
