/*
 * Callback that receives the clicked view and the link text that was clicked.
 */
package net.elrorix.android.view.widget;

import android.view.View;

/**
 * Told which link text of a LinkEnabledTextView was clicked.
 */
public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);
}
