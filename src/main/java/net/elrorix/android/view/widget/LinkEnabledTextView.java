/*
 * Turns parts of its text into ClickableSpans that report the clicked text to one listener.
 * gatherLinksForText marks regex matches. gatherLinksForNewFormattedText strips paired variable
 * markers, links the text they enclose and returns a map from link text to variable. Both build a
 * new spannable, replace the shown text and go through addLink.
 */
package net.elrorix.android.view.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView whose link texts report clicks to a TextLinkClickListener. The host installs the
 * LinkMovementMethod that makes the spans clickable.
 */
public class LinkEnabledTextView extends TextView {

    private TextLinkClickListener textLinkClickListener;
    /**
     * Starts empty, so gatherLinksForText with no patterns set shows plain text.
     */
    private List<String> checkPatterns = new ArrayList<String>();

    public LinkEnabledTextView(Context context) {
        super(context);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        textLinkClickListener = listener;
    }

    /**
     * Regular expressions whose matches gatherLinksForText turns into links.
     */
    public void setCheckPatterns(List<String> patterns) {
        // Keeps the caller's list itself, so later changes to that list apply to the next gather.
        checkPatterns = patterns;
    }

    /**
     * Shows text with every match of the check patterns as a link; a click reports the matched
     * text.
     */
    public void gatherLinksForText(String text) {
        SpannableString spannable = new SpannableString(text);
        for (String pattern : checkPatterns) {
            // Patterns are compiled on each call and applied in list order. Matches of different
            // patterns may overlap, and each keeps its own span.
            Matcher matcher = Pattern.compile(pattern).matcher(text);
            while (matcher.find()) {
                addLink(spannable, matcher.group(), matcher.start(), matcher.end());
            }
        }
        setText(spannable);
    }

    /**
     * Shows text where each variable encloses its link text, e.g. "the %termsTerms%terms apply".
     * The variables are dropped from the shown text; a variable that appears only once is itself
     * the link text.
     *
     * @return each link text mapped to its variable
     */
    public HashMap<String, String> gatherLinksForNewFormattedText(String text, List<String> variables) {
        HashMap<String, String> links = new HashMap<String, String>();
        SpannableStringBuilder shown = new SpannableStringBuilder();
        int pos = 0;
        while (true) {
            String variable = null;
            int open = -1;
            // Picks the earliest next occurrence of any variable; on a tie the variable listed
            // first wins, because the test is strict.
            for (String v : variables) {
                int i = text.indexOf(v, pos);
                if (i >= 0 && (open < 0 || i < open)) {
                    open = i;
                    variable = v;
                }
            }
            if (variable == null) {
                break;
            }
            // Trace of "the %termsTerms%terms apply" with the variable %terms: open is 4 and close
            // is 15, so the link text "Terms" spans 4 to 9 in shown. pos becomes 21, and the tail
            // " apply" is appended after the loop.
            shown.append(text, pos, open);
            int close = text.indexOf(variable, open + variable.length());
            String linkText = close < 0 ? variable : text.substring(open + variable.length(), close);
            int start = shown.length();
            shown.append(linkText);
            addLink(shown, linkText, start, shown.length());
            // A link text used twice keeps only the last variable in the map.
            links.put(linkText, variable);
            // After an unpaired variable, scanning resumes just past that variable; after a paired
            // one, it resumes past the closing copy.
            pos = (close < 0 ? open : close) + variable.length();
        }
        shown.append(text, pos, text.length());
        setText(shown);
        return links;
    }

    private void addLink(Spannable spannable, final String clickedString, int start, int end) {
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The listener is read at click time, so one set after gathering still applies;
                // with no listener the click does nothing.
                if (textLinkClickListener != null) {
                    textLinkClickListener.onTextLinkClick(widget, clickedString);
                }
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
