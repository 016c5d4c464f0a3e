/*
 * Rebuilds its children on every loadWithContent, with one entry per known score: critic first,
 * then fan. Each entry is an optional icon followed by a text block whose score and title are laid
 * out per titleOrientation. IconSize sets both the icon's side and the spacing derived from it.
 */
package net.elrorix.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.AbstractVideoAssetContent;

/**
 * The critic and fan scores of a title, each as icon, percentage and title. A score of -1 (none)
 * is left out, and the panel hides when neither is known.
 */
public class RatingPanel extends LinearLayout {

    public enum IconSize {
        MEDIUM(24);

        /**
         * In density-independent pixels; addScore converts this to pixels for the icon and its
         * gaps.
         */
        final int dp;

        IconSize(int dp) {
            this.dp = dp;
        }
    }

    public RatingPanel(Context context) {
        super(context);
    }

    public RatingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param titleOrientation LinearLayout.HORIZONTAL or VERTICAL: how each score and its title are
     *            laid out
     */
    public void loadWithContent(AbstractVideoAssetContent content, IconSize iconSize, int titleOrientation) {
        // Clearing first makes a repeated load replace the entries rather than add to them.
        removeAllViews();
        setOrientation(HORIZONTAL);
        // A score of 0 still shows, as "0%"; only negative values are skipped.
        if (content.getTomatoScore() >= 0) {
            addScore(content.getCriticIconDrawableId(), content.getTomatoScore(),
                    Localizer.get(KEYS.RATING_ROTTEN_TOMATO_SCORE_TITLE), iconSize, titleOrientation);
        }
        if (content.getFanScore() >= 0) {
            addScore(content.getFanScoreIconDrawableId(), content.getFanScore(),
                    Localizer.get(KEYS.RATING_ELRORIX_FANS_SCORE_TITLE), iconSize, titleOrientation);
        }
        // GONE also frees the panel's space in its parent.
        setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addScore(int iconId, int score, String title, IconSize iconSize, int titleOrientation) {
        LinearLayout entry = new LinearLayout(getContext());
        entry.setOrientation(HORIZONTAL);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        // For MEDIUM at density 2.0, 24 dp becomes 48 px. That gives a 48 px icon, 48 px of right
        // padding between entries and 12 px (48 / 4) before the texts.
        int iconPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSize.dp,
                getResources().getDisplayMetrics());
        entry.setPadding(0, 0, iconPx, 0);
        // getCriticIconDrawableId and getFanScoreIconDrawableId give -1 when no icon is known.
        if (iconId != -1) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconId);
            entry.addView(icon, new LayoutParams(iconPx, iconPx));
        }
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(titleOrientation);
        texts.setPadding(iconPx / 4, 0, 0, 0);
        TextView scoreText = new TextView(getContext());
        // For example, a score of 87 shows as "87%".
        scoreText.setText(score + "%");
        texts.addView(scoreText);
        TextView titleText = new TextView(getContext());
        titleText.setText(title);
        // A gap before the title is needed only side by side; stacked under the score, it needs
        // none.
        if (titleOrientation == HORIZONTAL) {
            titleText.setPadding(iconPx / 4, 0, 0, 0);
        }
        texts.addView(titleText);
        entry.addView(texts);
        addView(entry);
    }
}
