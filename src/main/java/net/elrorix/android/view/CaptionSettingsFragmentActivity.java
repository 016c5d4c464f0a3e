/*
 * Hosts the caption settings fragment and adds an action-bar switch that turns captions on or off,
 * plus a dialog for picking the caption font. Both controls write to the CaptionPreferences
 * singleton and then ask the fragment at R.id.captions_page_fragment to refresh, through
 * enableButtons or updateFontDisplay. The fragment must therefore be in the layout before either
 * control is used.
 */
package net.elrorix.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.elrorix.android.captioning.CaptionPreferences;
import com.elrorix.video.R;

import net.elrorix.android.fragment.CaptionSettingsFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.common.ElrorixActivity;

public class CaptionSettingsFragmentActivity extends ElrorixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captions_page_activity);
        setTitle(Localizer.get(KEYS.HEADER_CLOSED_CAPTIONS));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final CaptionSettingsFragment frag = (CaptionSettingsFragment) getSupportFragmentManager()
            .findFragmentById(R.id.captions_page_fragment);

        Switch cc_switch;

        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.captions_menu_switch, menu);

        // Set the initial state of the switch
        if (menu.getItem(0).getActionView() != null) {
            menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            cc_switch = (Switch) menu.getItem(0).getActionView().findViewById(R.id.captions_switch);

            cc_switch.setTextOff(Localizer.get(KEYS.CAPTION_OFF_TEXT));
            cc_switch.setTextOn(Localizer.get(KEYS.CAPTION_ON_TEXT));

            // The initial state is set before the listener is attached, so setting it does not
            // write the preference.
            cc_switch.setChecked(CaptionPreferences.instance().getCaptionsEnabled());

            // event handler for toggling the switch
            cc_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean on_off) {
                    // The new state is the stored preference inverted rather than the on_off
                    // argument. It is saved, and the fragment's buttons are enabled or disabled to
                    // match.
                    boolean enabled = false;
                    CaptionPreferences prefs = CaptionPreferences.instance();
                    if (!prefs.getCaptionsEnabled()) {
                        enabled = true;
                    }
                    prefs.setCaptionsEnabled(enabled);
                    frag.enableButtons(enabled);
                }
            });
        }
        return true;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog id 1 is the font picker. The value of which is the tapped position in the
            // captions_fonts array, and it is stored as the font type.
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Localizer.get(KEYS.CAPTION_FONT_HEADER));
                builder.setCancelable(true);
                builder.setItems(R.array.captions_fonts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CaptionPreferences.instance().setFontType(which);
                        CaptionSettingsFragment frag = (CaptionSettingsFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.captions_page_fragment);
                        frag.updateFontDisplay();
                    }
                });
                dialog = builder.create();
                break;
            default:
                // Any other dialog id falls back to the platform default.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
}
