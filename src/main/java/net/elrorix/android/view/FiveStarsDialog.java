/*
 * A rate-the-app prompt whose state lives in a private preferences file: a launch counter and a
 * disabled flag. showAfter bumps the counter on every call and opens the star dialog once the
 * threshold is met. Rating or choosing "never" sets the flag, while "not now" leaves it clear, so
 * the next call asks again. A rating then branches to a store dialog or a feedback-mail dialog,
 * and reset wipes both keys.
 */
package net.elrorix.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

/**
 * Asks for a 1-5 star rating. High ratings (4 or 5), or any rating in force mode, lead to the
 * store page; lower ones to a feedback mail to the support address. After a rating or "never" it
 * is not shown again until reset.
 */
public class FiveStarsDialog {

    private static final String PREFS_NAME = "FiveStarsDialog";
    private static final String PREFS_LAUNCHES = "launches";
    private static final String PREFS_DISABLED = "disabled";
    /**
     * The lowest star count treated as positive: 4 and 5 go to the store, and 1 to 3 go to
     * feedback unless forceMode is on.
     */
    private static final int GOOD_RATING = 4;

    private final Activity activity;
    private final String supportEmail;
    private final SharedPreferences prefs;
    /**
     * False unless setForceMode is called. It is read only when a rating is confirmed, so it can
     * be changed after construction.
     */
    private boolean forceMode;

    public FiveStarsDialog(Activity activity, String supportEmail) {
        this.activity = activity;
        this.supportEmail = supportEmail;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Forgets the launch count and any earlier rating or "never", e.g. after an app update.
     */
    public static void reset(Context context) {
        // clear removes both the counter and the flag, so the count restarts at 0 and the dialog
        // can appear again.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Returns this for chaining, e.g. new FiveStarsDialog(a,
     * mail).setForceMode(true).showAfter(3).
     */
    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    /**
     * Counts this call and shows the dialog once the count reaches numberOfAccess, unless the user
     * already rated or chose "never".
     */
    public void showAfter(int numberOfAccess) {
        // The counter grows on every call, even once disabled. With showAfter(3), calls 1 and 2
        // show nothing and call 3 shows the dialog; after "not now", calls 4, 5 and later show it
        // again.
        int launches = prefs.getInt(PREFS_LAUNCHES, 0) + 1;
        // commit writes synchronously, so the new count is stored before the dialog opens.
        prefs.edit().putInt(PREFS_LAUNCHES, launches).commit();
        if (!prefs.getBoolean(PREFS_DISABLED, false) && launches >= numberOfAccess) {
            show();
        }
    }

    private void show() {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // Only whole stars can be chosen, so the int cast below never drops a fraction.
        ratingBar.setStepSize(1);
        // Wrapped, so that the bar keeps its own width (five stars) and is not stretched to the dialog's.
        FrameLayout stars = new FrameLayout(activity);
        stars.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        new AlertDialog.Builder(activity)
                .setTitle(Localizer.get(KEYS.APP_RATE_DIALOG_TITLE))
                .setMessage(Localizer.get(KEYS.APP_RATE_DIALOG_MSG))
                .setView(stars)
                .setPositiveButton(Localizer.get(KEYS.APP_RATE_RATE_IT_NOW), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a star the dialog just closes and asks again next time.
                        int stars = (int) ratingBar.getRating();
                        if (stars > 0) {
                            // Disabled before the follow-up dialog opens, so cancelling that
                            // dialog still counts as rated.
                            disable();
                            if (forceMode || stars >= GOOD_RATING) {
                                showPositive();
                            } else {
                                showNegative();
                            }
                        }
                    }
                })
                .setNeutralButton(Localizer.get(KEYS.APP_RATE_NOTNOW_BTN_TXT), null)
                .setNegativeButton(Localizer.get(KEYS.APP_RATE_NEVER_BTN_TXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disable();
                    }
                })
                .show();
    }

    private void showPositive() {
        new AlertDialog.Builder(activity)
                .setTitle(Localizer.get(KEYS.APP_RATE_POSITIVE_TITLE))
                .setMessage(Localizer.get(KEYS.APP_RATE_POSITIVE_MSG))
                .setPositiveButton(Localizer.get(KEYS.APP_RATE_WRITE_REVIEW), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name serves as the store id, in both the market: URI and the
                        // web URL.
                        String appId = activity.getPackageName();
                        try {
                            // The market: scheme needs an installed store app to handle it.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                        } catch (ActivityNotFoundException e) {
                            // No store app: the web store page instead
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showNegative() {
        new AlertDialog.Builder(activity)
                .setTitle(Localizer.get(KEYS.APP_RATE_NEGATIVE_TITLE))
                .setMessage(Localizer.get(KEYS.APP_RATE_NEGATIVE_MSG))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_SENDTO with a mailto: URI offers only mail apps, with the message
                        // addressed to supportEmail.
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
                        try {
                            activity.startActivity(mail);
                        } catch (ActivityNotFoundException e) {
                            // No mail app: the feedback is dropped
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void disable() {
        // Set by any star rating or by "never"; showAfter checks it before comparing the count.
        prefs.edit().putBoolean(PREFS_DISABLED, true).commit();
    }
}
