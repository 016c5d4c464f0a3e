/*
 * A column-count picker that shows a separate inner Dialog holding a NumberPicker, in place of the
 * AlertDialog it extends. show and setOnDismissListener are both redirected to that inner dialog.
 * The instance initializer builds the dialog at construction, localizes its buttons, sets the
 * picker range by device type and preselects the stored count. Set saves the picked value through
 * ElrorixApplication and closes the dialog; Cancel only closes it.
 */
package net.elrorix.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.TabletUtils;

public class GridColumnsCountDialog extends AlertDialog {
    
    public static final int DEFAULT_TABLET_MIN_NUMBER_OF_COLUMNS = 4;
    public static final int DEFAULT_TABLET_MAX_NUMBER_OF_COLUMNS = 6;
    public static final int DEFAULT_PHONE_MIN_NUMBER_OF_COLUMNS = 2;
    public static final int DEFAULT_PHONE_MAX_NUMBER_OF_COLUMNS = 3;

    /**
     * Field initializers run after super(context) returns, so getContext() is already available
     * when this dialog is created.
     */
    final Dialog numberPickerDialog = new Dialog(getContext());
    
    
    protected GridColumnsCountDialog(Context context) {
        super(context);
    
    }

    {
        numberPickerDialog.setTitle(Localizer.get(KEYS.SETTINGS_NUM_COLUMNS));
        numberPickerDialog.setContentView(R.layout.elrorix_number_picker_dialog);
        
        //Cancel
        Button cancelButton = (Button) numberPickerDialog.findViewById(R.id.number_pick_cancel);
        cancelButton.setText(Localizer.get(KEYS.FORM_BUTTON_CANCEL));
        
        Button setButton = (Button) numberPickerDialog.findViewById(R.id.number_pick_set);
        setButton.setText(Localizer.get(KEYS.VERSION_UPGRADE_OK));
        
        final NumberPicker np = (NumberPicker) numberPickerDialog.findViewById(R.id.numberPicker1);
        // Blocks focus to the picker's inner text field, so a value is chosen by scrolling rather
        // than by typing.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Tablets offer 4 to 6 columns and phones 2 to 3.
        if (TabletUtils.isTablet()) {
            np.setMinValue(DEFAULT_TABLET_MIN_NUMBER_OF_COLUMNS);
            np.setMaxValue(DEFAULT_TABLET_MAX_NUMBER_OF_COLUMNS);
        } else {
            np.setMinValue(DEFAULT_PHONE_MIN_NUMBER_OF_COLUMNS);
            np.setMaxValue(DEFAULT_PHONE_MAX_NUMBER_OF_COLUMNS);
        }
        np.setValue(ElrorixApplication.getNumberOfColumnsInGrid(true));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                numberPickerDialog.dismiss();
            }
        });
        
        setButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only this button saves; closing the dialog any other way leaves the stored count
                // unchanged.
                ElrorixApplication.setNumberOfColumnsInGrid(true, np.getValue());
                numberPickerDialog.dismiss();
            }
        });
        
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (null != numberPickerDialog) {
            numberPickerDialog.setOnDismissListener(listener);
        }
    }
    
    @Override
    public void show() {
        // The AlertDialog itself is never shown, only the inner dialog.
        numberPickerDialog.show();
    }


}
