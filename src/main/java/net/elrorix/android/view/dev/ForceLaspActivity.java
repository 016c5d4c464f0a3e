/*
 * Shows developer settings and lets each row change one value stored through ElrorixApplication's
 * static getters and setters. onCreate wires the rows to this activity as their click listener and
 * fills each value label from the stored setting. onClick changes the setting for the tapped row
 * and re-reads it to refresh that label. The client-country row is different: it opens the country
 * gate screen, and onResume refreshes the country label when this screen comes back.
 */
package net.elrorix.android.view.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.CountryGateViewActivity;
import net.elrorix.android.view.WebViewActivity;
import net.elrorix.android.view.common.ElrorixActivity;

/**
 * Developer settings screen. Each row flips or cycles a value held by ElrorixApplication and then
 * rewrites that row's value label, so the label mirrors the stored setting.
 */
public class ForceLaspActivity extends ElrorixActivity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult when the country gate screen is opened from
     * the client-country row.
     */
    private static int COUNTRY_GATE_REQUEST = 291;
    private TextView laspText;
    private TextView serverFallbackText;
    private TextView androidFallbackText;
    private TextView showAssetInfoText;
    private TextView clientCountryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_page);
        
        setTitle("Dev Setting");
        
        // findViewById returns null when the inflated layout has no view with that id. In that
        // case the row is simply left without a click listener instead of failing.
        RelativeLayout laspRow = (RelativeLayout)findViewById(R.id.lasp_row);
        if (laspRow != null) {
            laspRow.setOnClickListener(this);
        }
        RelativeLayout serverFallbackRow = (RelativeLayout)findViewById(R.id.server_fallback_row);
        if (serverFallbackRow != null) {
            serverFallbackRow.setOnClickListener(this);
        }
        RelativeLayout androidFallbackRow = (RelativeLayout)findViewById(R.id.android_fallback_row);
        if (androidFallbackRow != null) {
            androidFallbackRow.setOnClickListener(this);
        }
        RelativeLayout androidAssetInfoRow = (RelativeLayout)findViewById(R.id.android_show_asset_info_row);
        if (androidAssetInfoRow != null) {
            androidAssetInfoRow.setOnClickListener(this);
        }
        final RelativeLayout androidClientCountryRow = (RelativeLayout)findViewById(R.id.android_client_country_row);
        if (androidClientCountryRow != null) {
            androidClientCountryRow.setOnClickListener(this);
        }
        
        
        // Each label is filled from the current stored value. Booleans show as "ON"/"OFF", and the
        // forced value shows its enum name, so the screen opens showing the real state.
        laspText = (TextView)findViewById(R.id.lasp_value_text);
        if (laspText != null) {
            String lasp = ElrorixApplication.getForcedLasp().toString();
            laspText.setText(lasp);
        }
        serverFallbackText = (TextView)findViewById(R.id.server_fallback_value);
        if (serverFallbackText != null) {
            serverFallbackText.setText(ElrorixApplication.getServerFallback() ? "ON" : "OFF");
        }
        
        androidFallbackText = (TextView)findViewById(R.id.android_fallback_value);
        if (androidFallbackText != null) {
            androidFallbackText.setText(ElrorixApplication.getDeviceFallback() ? "ON" : "OFF");
        }
        showAssetInfoText = (TextView)findViewById(R.id.android_show_asset_info_value);
        if (showAssetInfoText != null) {
            showAssetInfoText.setText(ElrorixApplication.getShowPlaybackAssetInfo() ? "ON" : "OFF");
        }
        // An empty or missing country code shows the literal "Not Set" rather than a blank label.
        clientCountryText = (TextView) findViewById(R.id.android_client_country_value);
        if(clientCountryText != null){
            if(!StringHelper.isEmpty(ElrorixApplication.getClientCountryCode())){
                clientCountryText.setText(ElrorixApplication.getClientCountryCode());
            } else {
                clientCountryText.setText("Not Set");
            }
        }
        
    }
    @Override
    public void onClick(View v) {
        // Setup WebViewActivity Intent
        Intent intent = new Intent(this, WebViewActivity.class);
        
        // Only the five row ids are handled. Any other view passed in falls through the switch and
        // changes nothing.
        switch (v.getId()) {

            case R.id.lasp_row:
                // Cycles UNKNOWN -> WB -> SONIC -> UNKNOWN
                ContentLocker.Lasp currentValue = ElrorixApplication.getForcedLasp();
                // Starting from the current value means an enum constant not named in the cycle
                // keeps its value, and the label still gets rewritten with it.
                ContentLocker.Lasp newValue = currentValue;
                switch (currentValue) {
                    case UNKNOWN:
                        newValue = ContentLocker.Lasp.WB;
                        break;
                    case WB:
                        newValue = ContentLocker.Lasp.SONIC;
                        break;
                    case SONIC:
                        newValue = ContentLocker.Lasp.UNKNOWN;
                        break;
                }

                // The new value is stored before the label is updated, so the label and
                // ElrorixApplication stay in step even if the activity is recreated.
                ElrorixApplication.setForceLasp(newValue);

                if (laspText != null) {
                    laspText.setText(newValue.toString());
                }
                break;

            case R.id.server_fallback_row:
                // Each toggle writes the negation of the stored flag, then reads it back for the
                // label. For example, OFF becomes true and is shown as "ON".
                ElrorixApplication.setServerFallback(!ElrorixApplication.getServerFallback());
                
                if (serverFallbackText != null) {
                    serverFallbackText.setText(ElrorixApplication.getServerFallback() ? "ON" : "OFF");
                }
                break;

            case R.id.android_fallback_row:
                ElrorixApplication.setDeviceFallback(!ElrorixApplication.getDeviceFallback());

                
                if (androidFallbackText != null) {
                    androidFallbackText.setText(ElrorixApplication.getDeviceFallback() ? "ON" : "OFF");
                }
                break;
                
            case R.id.android_show_asset_info_row:
                ElrorixApplication.setShowPlaybackAssetInfo(!ElrorixApplication.getShowPlaybackAssetInfo());
                if (showAssetInfoText != null) {
                    showAssetInfoText.setText(ElrorixApplication.getShowPlaybackAssetInfo() ? "ON" : "OFF");
                }
                break;
            case R.id.android_client_country_row:
                // The country is not changed here; this only opens CountryGateViewActivity, tagged
                // with COUNTRY_GATE_REQUEST.
                Intent countryGateActivity = new Intent(ForceLaspActivity.this,CountryGateViewActivity.class);
                startActivityForResult(countryGateActivity,COUNTRY_GATE_REQUEST);
                break;
        
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        // This repeats the onCreate country logic because onResume also runs after returning from
        // the country gate screen. The label then shows whatever code is stored at that moment. On
        // first launch it runs right after onCreate and writes the same text again.
        if(clientCountryText != null){
            if(!StringHelper.isEmpty(ElrorixApplication.getClientCountryCode())){
                clientCountryText.setText(ElrorixApplication.getClientCountryCode());
            } else {
                clientCountryText.setText("Not Set");
            }
        }
    }
}
