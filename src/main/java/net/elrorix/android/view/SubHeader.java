/*
 * TextView styled as a section sub-header: each constructor applies dimension-based padding, a
 * background and vertical centering, and applies the text style outside the layout editor. Text
 * set or appended through this class is upper-cased using US locale rules.
 */
package net.elrorix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.Locale;

public class SubHeader extends TextView {

	private final Context context;

	public SubHeader(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public SubHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public SubHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	private void initialize() {

		int l = this.getResources().getDimensionPixelSize(R.dimen.subheader_padding_l);
		int b = this.getResources().getDimensionPixelSize(R.dimen.subheader_padding_b);
		int r = this.getResources().getDimensionPixelSize(R.dimen.subheader_padding_r);
		int t = this.getResources().getDimensionPixelSize(R.dimen.subheader_padding_t);

		this.setBackgroundResource(R.drawable.subheader_bg);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(l, t, r, b);
		
		// The text style is only applied at runtime; in edit mode the preview keeps the default
		// text appearance.
		if (!isInEditMode()) {
			this.setTextAppearance(context, R.style.subheader_text);
		}
	}

	/**
	 * Null text is ignored, so the previous text stays. Locale.US keeps casing stable, e.g.
	 * "title" becomes "TITLE" even where the device default locale would produce a different
	 * capital I.
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (text != null) {
			super.setText(text.toString().toUpperCase(Locale.US), type);
		}
	}

	public void appendText(CharSequence text) {
		if (text != null) {
			super.append(text.toString().toUpperCase(Locale.US));
		}
	}
}
