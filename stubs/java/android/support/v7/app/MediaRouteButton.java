// Stand-in for mediarouter-v7's MediaRouteButton: draws the remote indicator; a click opens the route chooser, or the
// controller while a matching route is selected.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.mediarouter.R;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

public class MediaRouteButton extends View {
    private static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private MediaRouteSelector mSelector;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private Drawable mRemoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    /** Styled by the MediaRouter theme: its button style gives the remote indicator and the minimum size. */
    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new ContextThemeWrapper(context, R.style.Theme_MediaRouter), attrs, defStyleAttr);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MediaRouteButton, defStyleAttr, 0);
        setRemoteIndicatorDrawable(a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable));
        setMinimumWidth(a.getDimensionPixelSize(R.styleable.MediaRouteButton_android_minWidth, 0));
        setMinimumHeight(a.getDimensionPixelSize(R.styleable.MediaRouteButton_android_minHeight, 0));
        a.recycle();
        setClickable(true);
        setFocusable(true);
    }

    /**
     * A null selector is stored as it is. Mediarouter's button throws IllegalArgumentException for
     * null.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setCallback(null);
            unscheduleDrawable(mRemoteIndicator);
        }
        mRemoteIndicator = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        requestLayout();
        invalidate();
    }

    /** Opens the chooser, or the controller while a route of the selector is selected. */
    public boolean showDialog() {
        // There is no attached-to-window check here. Mediarouter's button returns false from
        // showDialog while it is detached.
        FragmentActivity activity = findActivity();
        if (activity == null) {
            throw new IllegalStateException("The activity must be a subclass of FragmentActivity");
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        MediaRouter.RouteInfo route = MediaRouter.getInstance(getContext()).getSelectedRoute();
        if (route.isDefault() || !route.matchesSelector(mSelector)) {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
                return false;
            }
            MediaRouteChooserDialogFragment fragment = mDialogFactory.onCreateChooserDialogFragment();
            fragment.setRouteSelector(mSelector);
            fragment.show(fm, CHOOSER_FRAGMENT_TAG);
        } else {
            if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
                return false;
            }
            mDialogFactory.onCreateControllerDialogFragment().show(fm, CONTROLLER_FRAGMENT_TAG);
        }
        return true;
    }

    private FragmentActivity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return showDialog() || handled;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mRemoteIndicator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (mRemoteIndicator != null) {
            width += mRemoteIndicator.getIntrinsicWidth();
            height += mRemoteIndicator.getIntrinsicHeight();
        }
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the plain indicator is drawn, and no router callback is registered. Mediarouter's
        // button follows the selected route and changes the indicator's drawable state while a
        // route connects or is connected.
        if (mRemoteIndicator == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        int drawWidth = Math.min(width, mRemoteIndicator.getIntrinsicWidth());
        int drawHeight = Math.min(height, mRemoteIndicator.getIntrinsicHeight());
        left += (width - drawWidth) / 2;
        top += (height - drawHeight) / 2;
        mRemoteIndicator.setBounds(left, top, left + drawWidth, top + drawHeight);
        mRemoteIndicator.draw(canvas);
    }
}
