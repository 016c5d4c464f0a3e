/*
 * Container view that pairs a progress bar with a percentage label, both found among its own
 * children.
 */
package net.elrorix.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.video.R;

public class ElrorixProgressBar extends RelativeLayout {

	private ProgressBar mProgressBar;
	private TextView mProgressTextView;
	
	public ElrorixProgressBar(Context context) {
		super(context);
	}

	public ElrorixProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ElrorixProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The children are looked up on every layout pass, so a setProgress call made before the
		// first layout changes nothing.
		mProgressBar = (ProgressBar) findViewById(R.id.pie_progress_bar);
		mProgressTextView = (TextView) findViewById(R.id.pie_progress_text);
	}
	
	/**
	 * Update the progress value displayed in the progress bar
	 * 
	 * @param progressValue	Progress value (0 - 100)
	 */
	public synchronized void setProgress(int progressValue) {
		// Example: 42 shows "42%" and sets the bar to 42; the value is passed through unclamped.
		if (mProgressTextView != null) {
			mProgressTextView.setText(progressValue + "%");
		}
		if (mProgressBar != null) {
			mProgressBar.setProgress(progressValue);
		}
	}
}
