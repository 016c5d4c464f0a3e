/*
 * Shows a promotional grid cell for UV linking and resizes it to the grid. initUI looks up the
 * header, body, footer, button and layout views in a recycled row view and wires the button.
 * updateUI then fills those views with localized strings. Any view reference may be null when the
 * inflated layout lacks it, so every use is guarded. initUI must run first, because updateUI only
 * touches the views it found.
 */
package net.elrorix.android.view.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.view.DialogBuilder;

public class CollectionItemUVPromo extends AbstractCollectionItem {

    private Activity mActivity;

    private TextView header;
    private TextView body;
    private TextView footer;
    private Button getStartedButton;
    private View layout;

    private Context mContext;
    private int numOfColumns = 1;

    /**
     * The context supplies resources and screen density; the activity is what the click handler
     * logs against, launches from and shows dialogs over.
     */
    public CollectionItemUVPromo(Context context, Activity activity){
        mContext = context;
        mActivity = activity;
    }

    @Override
    public void initUI(View convertView, final int numColumns) {
        numOfColumns = numColumns;
        this.header = (TextView) convertView.findViewById(R.id.textView_uv_promo_header);
        this.body = (TextView) convertView.findViewById(R.id.textView_uv_promo_body);
        this.footer = (TextView) convertView.findViewById(R.id.textView_uv_promo_footer);
        this.getStartedButton = (Button) convertView.findViewById(R.id.button_uv_promo);
        this.layout = convertView.findViewById(R.id.uv_promo_layout);

        // A layout without the button leaves this null, and the cell then has no click action at
        // all.
        if(this.getStartedButton != null){
            this.getStartedButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ElrorixLogger.logButtonClick(mActivity, "Start");
                    // Only when the app reports a connection does it open the linking web view
                    // through Starter; offline it shows the no-internet dialog instead.
                    if (ElrorixApplication.isConnected()) {
                        Starter.launchUVLinkingWebView(mActivity, null);
                    } else {
                        DialogBuilder.showNoInternetDialog(mActivity);
                    }
                }
            });
        }
    }

    @Override
    public void updateUI(ElrorixContent content, int position) {
        numOfColumns = position;
        if(header != null) {
            this.header.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_HEADER));
        }
        if(body != null) {
            this.body.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_INFO1));
        }

        if(footer != null){
            this.footer.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_INFO2));
        }

        if(this.getStartedButton != null){
            this.getStartedButton.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_GET_STARTED));
        }
    }

    /**
     * Sizes the layout to one column of a numOfColumns-wide grid at a 2:3 ratio. Example: density
     * 2 gives 20px spacing and 40px total, so a 1080px screen leaves 1040px. With 2 columns the
     * width is 1040/2 - 20 = 500 and the height is 3 * 250 = 750. numOfColumns must be nonzero or
     * the division throws ArithmeticException.
     */
    private void resizeView(){
        /* Get usable space taking into consideration padding and phone/tablet dimensions*/
        float scale = ElrorixApplication.getScreenDensity(mContext);
        //10dp
        int spaceBetweenColumns = (int) (10*scale);
        int totalSpaceBetweenColumns = spaceBetweenColumns*2;
        int usableWidth = mContext.getResources().getDisplayMetrics().widthPixels - totalSpaceBetweenColumns;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();

        if(TabletUtils.isTablet()){
            int heightPixels = mContext.getResources().getDisplayMetrics().heightPixels;
            int width = usableWidth/numOfColumns - spaceBetweenColumns;
            // Halving before tripling uses integer division, so an odd width rounds down first:
            // 501 gives 3 * 250 = 750.
            int height = 3 * (width / 2);
            layoutParams.width = width;
            layoutParams.height = height;
        } else {
            int width = usableWidth/numOfColumns - spaceBetweenColumns;
            layoutParams.width = width;
            layoutParams.height = 3 * (width / 2);
        }

        layout.setLayoutParams(layoutParams);
    }
}
