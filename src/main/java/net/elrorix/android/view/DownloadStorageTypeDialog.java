/*
 * A single-choice list dialog for download storage. Row positions in the adapter match CHOICES,
 * the current setting from ElrorixApplication is pre-checked, and a tap writes the new type back
 * and dismisses the dialog.
 */
package net.elrorix.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.DownloadHelper;

/**
 * Lets the user store new downloads in internal or removable storage. A pick is saved at once and
 * closes the dialog.
 */
public class DownloadStorageTypeDialog extends AlertDialog {

    /**
     * The order must match the adapter's labels (position 0 is internal, 1 is removable), because
     * onItemClick indexes this array by row.
     */
    private static final DownloadHelper.StorageType[] CHOICES = {
            DownloadHelper.StorageType.INTERNAL, DownloadHelper.StorageType.REMOVABLE
    };

    public DownloadStorageTypeDialog(Context context) {
        super(context);
        setTitle(Localizer.get(KEYS.DOWNLOAD_CHOOSE_STORAGE_TITLE));
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice,
                new String[] { Localizer.get(KEYS.DOWNLOAD_CHOOSE_STORAGE_INTERNAL),
                        Localizer.get(KEYS.DOWNLOAD_CHOOSE_STORAGE_REMOVABLE) }));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Any stored type other than REMOVABLE checks the internal row.
        list.setItemChecked(
                ElrorixApplication.getDownloadStorageType() == DownloadHelper.StorageType.REMOVABLE ? 1 : 0, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There is no OK button; the tap itself saves, even when the row that is already
                // checked is picked again.
                ElrorixApplication.setDownloadStorageType(CHOICES[position]);
                dismiss();
            }
        });
        setView(list);
    }
}
