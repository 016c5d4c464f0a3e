/*
 * Swaps the fragment in a container view while keeping the old content visible. It snapshots the
 * container's drawing cache into a drawable and sets that as the container's background. It then
 * replaces the fragment, with an optional enter animation, so the outgoing image stays behind the
 * incoming fragment.
 */
package net.elrorix.android.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import net.elrorix.android.ElrorixApplication;

public class ElrorixFragmentUtils {

    private static Drawable getScreenShot(View v) {
        v.setDrawingCacheEnabled(true);
        // Without it the view will have a dimension of 0,0 and the bitmap will be null
        v.buildDrawingCache();

        Bitmap bitmap = v.getDrawingCache();
        if (bitmap == null) {
            return null;
        }
        Rect rect = new Rect();
        v.getWindowVisibleDisplayFrame(rect);

        // With the offset at 0, the crop keeps the whole cache. For example, a 1080x1920 cache
        // gives a 1080x1920 bitmap.
        int statusBarHeight = 0;
        bitmap = Bitmap.createBitmap(bitmap, 0,
                statusBarHeight,
                bitmap.getWidth(),
                bitmap.getHeight() - statusBarHeight);

        //cleanup
        v.destroyDrawingCache();

        Drawable screenShot = new BitmapDrawable(ElrorixApplication.getContext().getResources(),
                bitmap);
        return screenShot;
    }

    public static void fragmentTransaction(FragmentManager fragmentManger, View targetFrame, Fragment newFragment, int enter) {
        Drawable screenShot = getScreenShot(targetFrame);
        if (screenShot != null) {
            targetFrame.setBackground(screenShot);
        }
        FragmentTransaction trans = fragmentManger.beginTransaction();
        // Zero or a negative value means no enter animation. The exit animation is always 0.
        if (enter > 0) {
            trans.setCustomAnimations(enter, 0);
        }
        // The class name is used as the tag so the fragment can later be found by tag.
        trans.replace(targetFrame.getId(), newFragment, newFragment.getClass().getName());
        // This commits even after the activity's state has been saved, so the change may be lost
        // on restore rather than throwing.
        trans.commitAllowingStateLoss();
    }
}
