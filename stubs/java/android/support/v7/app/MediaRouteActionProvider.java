// Stand-in for mediarouter-v7's MediaRouteActionProvider: puts a MediaRouteButton in the action bar.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector mSelector;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    /**
     * A null selector is stored here as it is. Mediarouter's provider throws
     * IllegalArgumentException for a null selector.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
        if (mButton != null) {
            mButton.setRouteSelector(selector);
        }
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
        if (mButton != null) {
            mButton.setDialogFactory(factory);
        }
    }

    @Override
    public View onCreateActionView() {
        mButton = new MediaRouteButton(getContext());
        mButton.setRouteSelector(mSelector);
        mButton.setDialogFactory(mDialogFactory);
        return mButton;
    }

    /** A click on the item in the overflow menu opens the dialog as the button would. */
    @Override
    public boolean onPerformDefaultAction() {
        return mButton != null && mButton.showDialog();
    }
}
