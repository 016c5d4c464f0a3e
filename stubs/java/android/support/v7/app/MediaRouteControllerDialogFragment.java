// Stand-in for mediarouter-v7's MediaRouteControllerDialogFragment: names the selected route and offers to stop casting.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouter;

public class MediaRouteControllerDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MediaRouter router = MediaRouter.getInstance(getActivity());
        // This is a plain AlertDialog. Mediarouter's controller dialog also has volume and media
        // controls.
        return new AlertDialog.Builder(getActivity())
                .setTitle(router.getSelectedRoute().getName())
                .setPositiveButton("Stop casting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        router.getDefaultRoute().select();
                    }
                })
                .create();
    }
}
