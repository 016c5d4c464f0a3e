/*
 * Redemption-step fragments take their layout from getViewId and their controller from the hosting
 * activity in onAttach. Because onAttach runs first, controllerInterface is already set when
 * onCreateView and every later callback run.
 */
package net.elrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the redemption steps. The hosting activity is the flow controller; each step reports to
 * it through controllerInterface.
 */
public abstract class RedemptionFlowFragment extends GoogleApiFragment {

    protected RedemptionFlowControllerInterface controllerInterface;

    /**
     * Layout of this step.
     */
    protected abstract int getViewId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // RedemptionFlowControllerInterface.
        controllerInterface = (RedemptionFlowControllerInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs the base steps (ads, orientation, page view); its null view is ignored.
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getViewId(), container, false);
    }
}
