/*
 * Builds its page in code rather than from a layout: an optional name header, the prompt, one
 * button per Definition and, for streaming, a note on automatic quality. Each button carries its
 * Definition as its tag. onClick turns that tag into the result intent and echoes the style back,
 * so the caller can tell which flow the answer belongs to.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.PhysicalAsset.Definition;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixActivity;

/**
 * HD or SD choice before a stream (dialog style 0) or a download (style 2). A pick returns
 * RESULT_OK with the Definition name under "selected_definition" and the style it was started
 * with; Back returns RESULT_CANCELED.
 */
public class DefinitionSelectionPageActivity extends ElrorixActivity implements View.OnClickListener {

    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_STYLE = "defintition_dialog_style";
    private static final String EXTRA_SELECTED = "selected_definition";

    private int style;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing style extra counts as 0, the streaming dialog.
        style = getIntent().getIntExtra(EXTRA_STYLE, 0);
        setTitle(Localizer.get(KEYS.TITLEDETAIL_SELECT_QUALITY));

        // Converts 16 dp to pixels for the current density, e.g. 32 px at density 2.0. It is used
        // as the page padding and as the gaps around the prompt.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(padding, padding, padding, padding);

        // The header appears only when a non-empty name was passed.
        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (!StringHelper.isEmpty(name)) {
            TextView nameText = new TextView(this);
            nameText.setText(name);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            page.addView(nameText);
        }
        TextView prompt = new TextView(this);
        prompt.setText(Localizer.get(KEYS.TITLEDETAIL_SELECT_QUALITY));
        prompt.setPadding(0, padding, 0, padding);
        page.addView(prompt);

        // HD is listed above SD. onClick relies on each button's tag being a Definition.
        for (Definition definition : new Definition[] { Definition.HD, Definition.SD }) {
            Button button = new Button(this);
            button.setText(definition.toString());
            button.setTag(definition);
            button.setOnClickListener(this);
            page.addView(button);
        }
        // A stream adapts its quality to the connection; a download keeps the one picked.
        if (style == 0) {
            TextView autoAdjust = new TextView(this);
            autoAdjust.setText(Localizer.get(KEYS.TITLEDETAIL_QUALITY_AUTO_ADJUST));
            autoAdjust.setPadding(0, padding, 0, 0);
            page.addView(autoAdjust);
        }
        setContentView(page);
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        // The tag set in onCreate tells which button was pressed, since one listener serves both.
        result.putExtra(EXTRA_SELECTED, ((Definition) v.getTag()).toString());
        result.putExtra(EXTRA_STYLE, style);
        setResult(RESULT_OK, result);
        finish();
    }
}
