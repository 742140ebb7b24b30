/*
 * Turns HTML snippets into display text and fills an HTML asset template. fromHtml parses with the
 * platform Html class, using the nested handler to lay out ul/li tags as tab-indented bullet
 * lines, and then trims trailing whitespace. loadHtmlTemplate substitutes the current app's
 * primary colour and the given text into the bundled template.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.io.InputStream;

import org.xml.sax.XMLReader;

public class HtmlUtils {

    private static final WhitelabelLogger log = WhitelabelLogger.getLogger("Html");

    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null)
            return "";
        // Walks i back from the end past whitespace. For "ab" followed by a space and a newline
        // (length 4), it stops at i = 1 and returns "ab". All-whitespace input ends at i = -1 and
        // returns an empty sequence.
        int i = source.length();

        // loop back to the last non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i + 1);
    }

    public static CharSequence fromHtml(String source) {
        // API 24 and later use the flags overload. Both branches pass the same tag handler and
        // trim the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return trimTrailingWhitespace(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler()));
        else
            return trimTrailingWhitespace(Html.fromHtml(source, null, new ListTagHandler()));
    }

    /**
     * Each opening li starts a new line with a tab and a bullet. Each closing ul adds a newline so
     * the following text starts on its own line.
     */
    private static class ListTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equals("ul") && !opening)
                output.append("\n");
            if (tag.equals("li") && opening)
                output.append("\n\t" + '\u2022');
        }
    }

    /**
     * Every $color and every $text is replaced. Any failure, such as a missing asset or no current
     * app, is logged and returns null.
     */
    public static String loadHtmlTemplate(Context context, final String text) {
        try {
            final InputStream in = context.getAssets().open("text_template.html");
            final byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            final String htmlTemplate = new String(buffer);
            return htmlTemplate
                    .replace("$color", MeridianApplication.getCurrentApp().getTheme().getPrimaryColorHex())
                    .replace("$text", text);
        }
        catch (Throwable t) {
            log.debug("Error trying to open asset", t);
            return null;
        }
    }
}
