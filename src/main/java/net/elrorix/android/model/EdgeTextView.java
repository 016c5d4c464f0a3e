/*
 * Draws a text view's text twice: first as a black stroked outline using its own Paint, then the
 * normal fill through TextView's drawing on top, so the glyphs get a dark edge.
 */
package net.elrorix.android.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class EdgeTextView extends TextView {

    private final Paint mPaint = new Paint();

    public EdgeTextView(Context context) {
        this(context, null);
    }

    public EdgeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EdgeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint.setAntiAlias(true);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setTextSize(getTextSize());
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The stroke is 5% of the text size read at construction, so 40px text gives a 2px
        // outline; the size is copied once, and later setTextSize calls don't resize the outline.
        mPaint.setStrokeWidth(getTextSize() * 0.05f);
        mPaint.setFlags(getPaintFlags());
    }

    /**
     * The outline paint aligns CENTER, so the outline is drawn at half the view's width on
     * getBaseline(), and the fill from super.onDraw lands over it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        final Rect r = new Rect();
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), r);

        // Draw the outline first, then the regular text on top of it
        canvas.drawText(String.valueOf(getText()), getWidth() * 0.5f, getBaseline(), mPaint);
        super.onDraw(canvas);
    }
}
