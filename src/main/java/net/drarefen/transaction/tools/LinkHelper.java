/*
 * Helpers for small UI tasks: coloring the text between a pair of bracket tags, opening a URL with
 * a VIEW intent, and showing the soft keyboard. createLinkSpan uses the nested LinkMarkup to build
 * the opening and closing tags for a tag word. The form of the closing tag depends on the language
 * code passed as mark. setLink hands the resulting span straight to a TextView.
 */
package net.drarefen.transaction.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.drarefen.tools.Journal;

public class LinkHelper {
    /**
     * Removes both tags from locale and colors the text that was between them. The end index is
     * moved back by the opening tag's length because that tag is removed from the text in front of
     * it. Example with mark "en": locale "Read [link]terms[/link]." gives start 5, closing tag at
     * 16, end 16-6=10, and line "Read terms." with "terms" colored.
     */
    public static SpannableString createLinkSpan(String text, int linkColor, String locale, String mark) {
        LinkMarkup markup = new LinkMarkup(mark);
        String linkOpen = markup.formatPlain(text);
        String linkClose = markup.formatRtlAware(text);
        int spanStart = locale.indexOf(linkOpen);
        int spanEnd = locale.indexOf(linkClose);
        spanEnd -= linkOpen.length();
        String line = locale.replace(linkOpen, "");
        line = line.replace(linkClose, "");
        try {
            SpannableString span = new SpannableString(line);
            // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. A missing tag makes indexOf return -1,
            // so the bounds are negative or reversed, setSpan throws, and the caller gets null.
            span.setSpan(new ForegroundColorSpan(linkColor), spanStart, spanEnd, 33);
            return span;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * A null context does nothing. A URL with no app to handle it is ignored without notice, while
     * a SecurityException is written to the journal.
     */
    public static void openUrl(Context context, String url) {
        if (context == null)
            return;
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri link = Uri.parse(url);
            intent.setData(link);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignore) {

        }
        catch (SecurityException e) {
            Journal.add("Terminal", "unable to start activity: " + e.getMessage());
        }
    }

    /**
     * The tag word is always "link". If the span cannot be built, the view gets null text but
     * still gets the listener.
     */
    public static void setLink(TextView control, int linkColor, String locale, View.OnClickListener listener, String mark) {
        SpannableString span = createLinkSpan("link", linkColor, locale, mark);
        control.setText(span);
        control.setOnClickListener(listener);
    }

    public static void showKeyboard(Activity activity, EditText edit) {
        // The view is focused first, since showSoftInput works on the view that has focus; flag 2
        // is InputMethodManager.SHOW_FORCED.
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService("input_method");
        if (imm != null)
            imm.showSoftInput(edit, 2);
    }

    /**
     * Builds tags for one language code: "ar" and "fa" get the closing form "[word/]", and every
     * other code gets "[/word]". The match is exact, so a code such as "ar-EG" gets the
     * left-to-right form.
     */
    private static class LinkMarkup {
        private static String[] rtlLanguages = new String[] {
                "ar",
                "fa"
        };

        private String language;

        public LinkMarkup(String languageSetting) {
            language = languageSetting;
        }

        private boolean isRtl(String language) {
            for (String check : rtlLanguages) {
                if (language.equals(check))
                    return true;
            }
            return false;
        }

        public String formatRtlAware(String word) {
            String result;
            if (isRtl(language))
                result = "[" + word + "/]";
            else
                result = "[/" + word + "]";
            return result;
        }

        public String formatPlain(String word) {
            String result = "[" + word + "]";
            return result;
        }
    }
}
