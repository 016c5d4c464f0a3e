// Stand-in for mediarouter-v7's MediaRouteChooserDialog: lists the routes that match the selector; choosing one selects it.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteChooserDialog extends Dialog {
    private MediaRouteSelector mSelector;

    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    public MediaRouteChooserDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The left icon can be set (or cleared) once the dialog is created.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setTitle("Cast to");
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        // There is no isEnabled filter, no sorting and no refresh on route changes. Mediarouter's
        // chooser drops disabled routes, sorts them by name and updates the list as routes change.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
            if (!route.isDefault() && route.matchesSelector(mSelector)) {
                routes.add(route);
            }
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, routes));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                routes.get(position).select();
                dismiss();
            }
        });
        setContentView(list);
    }
}
