/*
 * A process-wide list of distinct messages that is later read back as a single newline-separated
 * text. Every method is synchronized on the class.
 */
package net.drarefen.transaction.tools;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Vector;

public class MessageList {
    private static final Vector<String> messages = new Vector<>();

    /**
     * A missing resource or a null context is ignored, and nothing is added.
     */
    public static synchronized void addResource(Context context, int resId) {
        try {
            add(context.getString(resId));
        }
        catch (Resources.NotFoundException | NullPointerException ignore) {
        }
    }

    /**
     * Skips a message that is already in the list; TextUtils.equals also treats two nulls as
     * equal.
     */
    public static synchronized void add(String message) {
        for (int i = 0; i < messages.size(); i++) {
            String value = messages.get(i);
            if (TextUtils.equals(value, message))
                return;
        }
        messages.add(message);
    }

    /**
     * Each message is followed by '\n', so the text ends with a newline; an empty list gives "".
     */
    public static synchronized CharSequence getText() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            String value = messages.get(i);
            builder.append(value).append('\n');
        }
        return builder.toString();
    }

    public static synchronized boolean hasMessages() {
        return (messages.size() > 0);
    }
}
