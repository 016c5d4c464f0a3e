/*
 * Builds a caption settings screen where each choice of size, style, edge style, text colour,
 * background colour, opacity or font is written straight into the shared CaptionPreferences
 * singleton, and a CaptionView preview is redrawn after each change. onCreateView binds and
 * localizes the views and seeds the opacity sliders. onActivityCreated then attaches slider
 * listeners and calls enableButtons, which attaches or detaches the option listeners and redraws
 * every highlight from the stored values. A click highlights an option through selectionMade and
 * stores its value; initializeSelections maps stored values back to the same views, so both sides
 * must use one value table.
 */
package net.elrorix.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrorix.android.captioning.CaptionPreferences;
import com.elrorix.android.captioning.CaptionView;
import com.elrorix.video.R;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.SubHeader;

public class CaptionSettingsFragment extends Fragment {

    /**
     * Group keys passed to selectionMade. Each one names a row of mutually exclusive option views
     * whose highlights are cleared together before one of them is marked.
     */
    private static final int SIZE_FIELD = 0;
    private static final int STYLE_FIELD = 1;
    private static final int TEXT_COLOR_FIELD = 2;
    private static final int BG_COLOR_FIELD = 3;
    private static final int EDGE_FIELD = 4;

    /**
     * Highlight colour for the chosen size, style or edge button. setBgForView packs these
     * channels into Color.argb(204, 0, 153, 204), which is 0xCC0099CC: a blue at 80% opacity,
     * since 204/255 = 0.8.
     */
    private static final int SELECTION_RED = 0;
    private static final int SELECTION_GREEN = 153;
    private static final int SELECTION_BLUE = 204;
    private static final int SELECTION_ALPHA = 204;

    /**
     * Preview of the current settings. Handlers call applyPreferences on it after they change
     * CaptionPreferences, so it redraws from the stored values.
     */
    private CaptionView example;
    private TextView text_opacity_percentage;
    private TextView bg_opacity_percentage;
    /**
     * Both sliders run from 0 to 100 (set in onCreateView), so a slider's progress is used
     * directly as the opacity percentage shown in the matching label.
     */
    private SeekBar text_opacity_slider;
    private SeekBar bg_opacity_slider;

    /**
     * The click handler maps these buttons to text sizes 10, 15, 20 and 25, and
     * initializeSelections maps the same numbers back to them.
     */
    private TextView size_button_1;
    private TextView size_button_2;
    private TextView size_button_3;
    private TextView size_button_4;

    /**
     * The click handler maps these to text style values 0 to 3 in field order, normal through
     * underlined.
     */
    private TextView style_button_normal;
    private TextView style_button_bold;
    private TextView style_button_italic;
    private TextView style_button_underlined;

    /**
     * The click handler maps these to edge style values 0 to 4 in numeric order.
     */
    private TextView edge_button_1;
    private TextView edge_button_2;
    private TextView edge_button_3;
    private TextView edge_button_4;
    private TextView edge_button_5;

    /**
     * Each swatch stores the matching Color constant. The chosen swatch is marked with the
     * cc_select_arrow drawable rather than a fill colour.
     */
    private ImageView text_color_white;
    private ImageView text_color_red;
    private ImageView text_color_magenta;
    private ImageView text_color_yellow;
    private ImageView text_color_green;
    private ImageView text_color_cyan;
    private ImageView text_color_blue;
    private ImageView text_color_black;

    /**
     * These map to the same Color constants as the text swatches. An unmatched stored background
     * colour highlights black, whereas an unmatched text colour highlights white.
     */
    private ImageView bg_color_white;
    private ImageView bg_color_red;
    private ImageView bg_color_magenta;
    private ImageView bg_color_yellow;
    private ImageView bg_color_green;
    private ImageView bg_color_cyan;
    private ImageView bg_color_blue;
    private ImageView bg_color_black;

    /**
     * Shows the current font name in that typeface (see updateFontDisplay). A click asks the
     * activity for the font dialog.
     */
    private TextView font_button;
    private TextView restore_defaults_button;
    
    /**
     * Overlay that enableButtons shows while captions are disabled and hides while they are
     * enabled.
     */
    private ImageView gray_out;

    /** DIALOG IDS */
    public static final int DIALOG_LANGUAGE_SELECT = 0;
    /**
     * Passed to Activity.showDialog when the font button is clicked, so the hosting activity's
     * onCreateDialog must build the font dialog for this id.
     */
    public static final int DIALOG_FONT_SELECT = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.captions_page_fragment, container, false);

        example = (CaptionView) v.findViewById(R.id.captions_example_text);
        example.setText(Localizer.get(KEYS.CAPTION_EXAMPLE_TEXT));
        restore_defaults_button = (TextView)v.findViewById(R.id.captions_restore_defaults);
        restore_defaults_button.setText(Localizer.get(KEYS.CAPTION_BUTTON_DEFAULTS));

        SubHeader fontHeader = (SubHeader)v.findViewById(R.id.captions_font_header);
        fontHeader.setText(Localizer.get(KEYS.CAPTION_FONT_HEADER));
        font_button = (TextView)v.findViewById(R.id.captions_font);

        SubHeader textSizeHeader = (SubHeader)v.findViewById(R.id.captions_size_header);
        textSizeHeader.setText(Localizer.get(KEYS.CAPTION_SIZE_HEADER));
        size_button_1 = (TextView)v.findViewById(R.id.captions_size_1);
        size_button_1.setText(Localizer.get(KEYS.CAPTION_SIZE_SMALL));
        size_button_2 = (TextView)v.findViewById(R.id.captions_size_2);
        size_button_2.setText(Localizer.get(KEYS.CAPTION_SIZE_MEDIUM));
        size_button_3 = (TextView)v.findViewById(R.id.captions_size_3);
        size_button_3.setText(Localizer.get(KEYS.CAPTION_SIZE_LARGE));
        size_button_4 = (TextView)v.findViewById(R.id.captions_size_4);
        size_button_4.setText(Localizer.get(KEYS.CAPTION_SIZE_HUGE));

        SubHeader textStyleHeader = (SubHeader)v.findViewById(R.id.captions_style_header);
        textStyleHeader.setText(Localizer.get(KEYS.CAPTION_STYLE_HEADER));
        style_button_normal = (TextView)v.findViewById(R.id.captions_style_normal);
        style_button_bold = (TextView)v.findViewById(R.id.captions_style_bold);
        style_button_italic = (TextView)v.findViewById(R.id.captions_style_italic);
        style_button_underlined = (TextView)v.findViewById(R.id.captions_style_underline);

        SubHeader textEdgeStyleHeader = (SubHeader)v.findViewById(R.id.captions_edge_header);
        textEdgeStyleHeader.setText(Localizer.get(KEYS.CAPTION_EDGE_HEADER));
        edge_button_1 = (TextView)v.findViewById(R.id.captions_edge_1);
        edge_button_2 = (TextView)v.findViewById(R.id.captions_edge_2);
        edge_button_3 = (TextView)v.findViewById(R.id.captions_edge_3);
        edge_button_4 = (TextView)v.findViewById(R.id.captions_edge_4);
        edge_button_5 = (TextView)v.findViewById(R.id.captions_edge_5);

        SubHeader textColorHeader = (SubHeader)v.findViewById(R.id.captions_text_color_header);
        textColorHeader.setText(Localizer.get(KEYS.CAPTION_TEXT_COLOR_HEADER));
        text_color_white = (ImageView)v.findViewById(R.id.captions_text_color_white);
        text_color_red = (ImageView)v.findViewById(R.id.captions_text_color_red);
        text_color_magenta = (ImageView)v.findViewById(R.id.captions_text_color_magenta);
        text_color_yellow = (ImageView)v.findViewById(R.id.captions_text_color_yellow);
        text_color_green = (ImageView)v.findViewById(R.id.captions_text_color_green);
        text_color_cyan = (ImageView)v.findViewById(R.id.captions_text_color_cyan);
        text_color_blue = (ImageView)v.findViewById(R.id.captions_text_color_blue);
        text_color_black = (ImageView)v.findViewById(R.id.captions_text_color_black);

        SubHeader bgColorHeader = (SubHeader)v.findViewById(R.id.captions_bg_color_header);
        bgColorHeader.setText(Localizer.get(KEYS.CAPTION_BG_COLOR_HEADER));
        bg_color_white = (ImageView)v.findViewById(R.id.captions_bg_color_white);
        bg_color_red = (ImageView)v.findViewById(R.id.captions_bg_color_red);
        bg_color_magenta = (ImageView)v.findViewById(R.id.captions_bg_color_magenta);
        bg_color_yellow = (ImageView)v.findViewById(R.id.captions_bg_color_yellow);
        bg_color_green = (ImageView)v.findViewById(R.id.captions_bg_color_green);
        bg_color_cyan = (ImageView)v.findViewById(R.id.captions_bg_color_cyan);
        bg_color_blue = (ImageView)v.findViewById(R.id.captions_bg_color_blue);
        bg_color_black = (ImageView)v.findViewById(R.id.captions_bg_color_black);

        SubHeader textOpHeader = (SubHeader)v.findViewById(R.id.captions_text_opacity_header);
        textOpHeader.setText(Localizer.get(KEYS.CAPTION_TEXT_OPACITY_HEADER));
        text_opacity_slider = (SeekBar)v.findViewById(R.id.captions_text_opacity_slider);
        text_opacity_percentage = (TextView)v.findViewById(R.id.captions_text_opacity_percentage);

        SubHeader bgOpHeader = (SubHeader)v.findViewById(R.id.captions_bg_opacity_header);
        bgOpHeader.setText(Localizer.get(KEYS.CAPTION_BG_OPACITY_HEADER));
        bg_opacity_slider = (SeekBar)v.findViewById(R.id.captions_bg_opacity_slider);
        bg_opacity_percentage= (TextView)v.findViewById(R.id.captions_bg_opacity_percentage);

        // Each style button previews its own style by spanning the whole sample "Aa" (characters 0
        // to 2) with bold, italic or underline.
        SpannableString spanString = new SpannableString("Aa");
        spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);  
        style_button_bold.setText(spanString);

        SpannableString spanString1 = new SpannableString("Aa");
        spanString1.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, spanString1.length(), 0);  
        style_button_italic.setText(spanString1);

        SpannableString spanString2 = new SpannableString("Aa");
        spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);  
        style_button_underlined.setText(spanString2);

        // No listener is attached yet, so this only positions the thumb and cannot write anything
        // back into CaptionPreferences.
        text_opacity_slider.setMax(100);
        text_opacity_slider.setProgress(CaptionPreferences.instance().getTextOpacity());

        bg_opacity_slider.setMax(100);
        bg_opacity_slider.setProgress(CaptionPreferences.instance().getBgOpacity());

        // For example, a stored opacity of 75 puts the slider at 75 of 100 and shows "75%".
        text_opacity_percentage.setText(CaptionPreferences.instance().getTextOpacity() + "%");
        bg_opacity_percentage.setText(CaptionPreferences.instance().getBgOpacity() + "%");
        
        gray_out = (ImageView)v.findViewById(R.id.captions_gray_out); 

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // reapply preferences to the example text
        example.applyPreferences();

        // fromUser is not checked, so a drag and a later setProgress call (as in resetSelections)
        // both store the value, redraw the preview and update the label. This keeps the slider,
        // label and preference equal.
        text_opacity_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
            {
                CaptionPreferences.instance().setTextOpacity(value);
                example.applyPreferences();
                text_opacity_percentage.setText(value + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Do nothing
            }
        });

        // Same flow as the text slider, but it stores through setBgOpacity and updates the
        // background label.
        bg_opacity_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
            {
                CaptionPreferences.instance().setBgOpacity(value);
                example.applyPreferences();
                bg_opacity_percentage.setText(value + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Do nothing
            }
        });
        
        // Called last, after the sliders have listeners. The stored captions-enabled flag decides
        // whether the options accept input and whether any highlight is drawn.
        enableButtons(CaptionPreferences.instance().getCaptionsEnabled());
    }


    /**
     * Shared by the font, restore and option views while captions are enabled, and it dispatches
     * on the view id. For an option, selectionMade runs before the preference setter. The order
     * does not matter, because selectionMade reads only the captions-enabled flag, not the new
     * value.
     */
    private final View.OnClickListener captionsPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
            case R.id.captions_font:
                // Only requests the dialog; no preference changes here. The applyPreferences call
                // below therefore still shows the old font.
                getActivity().showDialog(DIALOG_FONT_SELECT);
                break;

            // Sizes 10, 15, 20 and 25 must stay in step with initializeSelections. Otherwise a
            // stored size would be highlighted as its fallback, size_button_2.
            case R.id.captions_size_1:
                selectionMade(v, SIZE_FIELD);
                CaptionPreferences.instance().setTextSize(10);
                break;
            case R.id.captions_size_2:
                selectionMade(v, SIZE_FIELD);
                CaptionPreferences.instance().setTextSize(15);
                break;
            case R.id.captions_size_3:
                selectionMade(v, SIZE_FIELD);
                CaptionPreferences.instance().setTextSize(20);
                break;
            case R.id.captions_size_4:
                selectionMade(v, SIZE_FIELD);
                CaptionPreferences.instance().setTextSize(25);
                break;

            // Style values 0 to 3 mirror initializeSelections, where any other stored value
            // highlights the normal button.
            case R.id.captions_style_normal:
                selectionMade(v, STYLE_FIELD);
                CaptionPreferences.instance().setTextStyle(0);
                break;
            case R.id.captions_style_bold:
                selectionMade(v, STYLE_FIELD);
                CaptionPreferences.instance().setTextStyle(1);
                break;
            case R.id.captions_style_italic:
                selectionMade(v, STYLE_FIELD);
                CaptionPreferences.instance().setTextStyle(2);
                break;
            case R.id.captions_style_underline:
                selectionMade(v, STYLE_FIELD);
                CaptionPreferences.instance().setTextStyle(3);
                break;

            // Edge values 0 to 4 mirror initializeSelections, where any other stored value
            // highlights edge_button_1.
            case R.id.captions_edge_1:
                selectionMade(v, EDGE_FIELD);
                CaptionPreferences.instance().setTextEdgeStyle(0);
                break;
            case R.id.captions_edge_2:
                selectionMade(v, EDGE_FIELD);
                CaptionPreferences.instance().setTextEdgeStyle(1);
                break;
            case R.id.captions_edge_3:
                selectionMade(v, EDGE_FIELD);
                CaptionPreferences.instance().setTextEdgeStyle(2);
                break;
            case R.id.captions_edge_4:
                selectionMade(v, EDGE_FIELD);
                CaptionPreferences.instance().setTextEdgeStyle(3);
                break;
            case R.id.captions_edge_5:
                selectionMade(v, EDGE_FIELD);
                CaptionPreferences.instance().setTextEdgeStyle(4);
                break;

            // Stores the exact Color constant. initializeSelections matches only these ints, so
            // any other stored text colour highlights white.
            case R.id.captions_text_color_white:
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.WHITE);
                break;
            case R.id.captions_text_color_black: 
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.BLACK);
                break;
            case R.id.captions_text_color_red:
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.RED);
                break;
            case R.id.captions_text_color_magenta:
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.MAGENTA);
                break;
            case R.id.captions_text_color_yellow:
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.YELLOW);
                break;
            case R.id.captions_text_color_green:
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.GREEN);
                break;
            case R.id.captions_text_color_cyan:
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.CYAN);
                break;
            case R.id.captions_text_color_blue:
                selectionMade(v, TEXT_COLOR_FIELD);
                CaptionPreferences.instance().setTextColor(Color.BLUE);
                break;

            // Any background colour other than these eight constants is highlighted as black by
            // initializeSelections.
            case R.id.captions_bg_color_white:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.WHITE);
                break;
            case R.id.captions_bg_color_black:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.BLACK);
                break;
            case R.id.captions_bg_color_red:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.RED);
                break;
            case R.id.captions_bg_color_magenta:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.MAGENTA);
                break;
            case R.id.captions_bg_color_yellow:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.YELLOW);
                break;
            case R.id.captions_bg_color_green:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.GREEN);
                break;
            case R.id.captions_bg_color_cyan:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.CYAN);
                break;
            case R.id.captions_bg_color_blue:
                selectionMade(v, BG_COLOR_FIELD);
                CaptionPreferences.instance().setBgColor(Color.BLUE);
                break;

            // The store is reset first, then resetSelections rereads it to move every highlight,
            // slider, label and the font button to the defaults. selectionMade is not used here
            // because all groups change at once.
            case R.id.captions_restore_defaults:
                CaptionPreferences.instance().restoreDefaults();
                resetSelections();
                break;

            }
            // Runs after every click, including the font button and any id without a case, so the
            // preview always redraws.
            example.applyPreferences();
        }
    };

    /**
     * On gaining focus, an option view runs its own click listener through performClick, so moving
     * focus onto an option selects it. The font and restore buttons are not listed, so focusing
     * them does nothing, and losing focus is ignored.
     */
    private final View.OnFocusChangeListener captionsPageFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if( hasFocus )
            {
                switch( v.getId() )
                {
                case R.id.captions_size_1:
                case R.id.captions_size_2:
                case R.id.captions_size_3:
                case R.id.captions_size_4:
                case R.id.captions_style_normal:
                case R.id.captions_style_bold:
                case R.id.captions_style_italic:
                case R.id.captions_style_underline:
                case R.id.captions_edge_1:
                case R.id.captions_edge_2:
                case R.id.captions_edge_3:
                case R.id.captions_edge_4:
                case R.id.captions_edge_5:
                case R.id.captions_text_color_white:
                case R.id.captions_text_color_black:
                case R.id.captions_text_color_red:
                case R.id.captions_text_color_magenta:
                case R.id.captions_text_color_yellow:
                case R.id.captions_text_color_green:
                case R.id.captions_text_color_cyan:
                case R.id.captions_text_color_blue:
                case R.id.captions_bg_color_white:
                case R.id.captions_bg_color_black:
                case R.id.captions_bg_color_red:
                case R.id.captions_bg_color_magenta:
                case R.id.captions_bg_color_yellow:
                case R.id.captions_bg_color_green:
                case R.id.captions_bg_color_cyan:
                case R.id.captions_bg_color_blue:
                    // performClick runs the listener on v. enableButtons attaches the click and
                    // focus listeners together, so this only happens while the click listener is
                    // present.
                    v.performClick();
                    break;
                }
            }
        }
    };

    /**
     * Called from onActivityCreated with the stored enabled flag. When on is true it attaches the
     * shared listeners, gives the two text buttons their pressed-state drawable and hides the
     * overlay. When false it passes null to detach every listener, paints those buttons white and
     * shows the overlay. Highlight drawing in selectionMade follows the stored flag, not this
     * argument.
     */
    public void enableButtons(boolean on)
    {
        View.OnClickListener ocl = null;
        View.OnFocusChangeListener ofcl = null;

        if(on)
        {
            ocl = captionsPageClickListener;
            ofcl = captionsPageFocusListener;

            restore_defaults_button.setBackgroundResource(R.drawable.white_pressed_holo);
            font_button.setBackgroundResource(R.drawable.white_pressed_holo);
            gray_out.setVisibility(View.GONE);
        }
        else
        {
            restore_defaults_button.setBackgroundColor(Color.WHITE);
            font_button.setBackgroundColor(Color.WHITE);
            gray_out.setVisibility(View.VISIBLE);
        }

        // A null listener removes any earlier one, so a disabled screen ignores clicks and focus
        // on these views.
        restore_defaults_button.setOnClickListener(ocl);
        font_button.setOnClickListener(ocl);

        size_button_1.setOnClickListener(ocl);
        size_button_2.setOnClickListener(ocl);
        size_button_3.setOnClickListener(ocl);
        size_button_4.setOnClickListener(ocl);

        style_button_normal.setOnClickListener(ocl);
        style_button_bold.setOnClickListener(ocl);
        style_button_italic.setOnClickListener(ocl);
        style_button_underlined.setOnClickListener(ocl);

        text_color_white.setOnClickListener(ocl);
        text_color_red.setOnClickListener(ocl);
        text_color_magenta.setOnClickListener(ocl);
        text_color_yellow.setOnClickListener(ocl);
        text_color_green.setOnClickListener(ocl);
        text_color_cyan.setOnClickListener(ocl);
        text_color_blue.setOnClickListener(ocl);
        text_color_black.setOnClickListener(ocl);

        bg_color_black.setOnClickListener(ocl);
        bg_color_red.setOnClickListener(ocl);
        bg_color_magenta.setOnClickListener(ocl);
        bg_color_yellow.setOnClickListener(ocl);
        bg_color_green.setOnClickListener(ocl);
        bg_color_cyan.setOnClickListener(ocl);
        bg_color_blue.setOnClickListener(ocl);
        bg_color_white.setOnClickListener(ocl);

        edge_button_1.setOnClickListener(ocl);
        edge_button_2.setOnClickListener(ocl);
        edge_button_3.setOnClickListener(ocl);
        edge_button_4.setOnClickListener(ocl);
        edge_button_5.setOnClickListener(ocl);

        size_button_1.setOnFocusChangeListener(ofcl);
        size_button_2.setOnFocusChangeListener(ofcl);
        size_button_3.setOnFocusChangeListener(ofcl);
        size_button_4.setOnFocusChangeListener(ofcl);

        style_button_normal.setOnFocusChangeListener(ofcl);
        style_button_bold.setOnFocusChangeListener(ofcl);
        style_button_italic.setOnFocusChangeListener(ofcl);
        style_button_underlined.setOnFocusChangeListener(ofcl);

        text_color_white.setOnFocusChangeListener(ofcl);
        text_color_red.setOnFocusChangeListener(ofcl);
        text_color_magenta.setOnFocusChangeListener(ofcl);
        text_color_yellow.setOnFocusChangeListener(ofcl);
        text_color_green.setOnFocusChangeListener(ofcl);
        text_color_cyan.setOnFocusChangeListener(ofcl);
        text_color_blue.setOnFocusChangeListener(ofcl);
        text_color_black.setOnFocusChangeListener(ofcl);

        bg_color_black.setOnFocusChangeListener(ofcl);
        bg_color_red.setOnFocusChangeListener(ofcl);
        bg_color_magenta.setOnFocusChangeListener(ofcl);
        bg_color_yellow.setOnFocusChangeListener(ofcl);
        bg_color_green.setOnFocusChangeListener(ofcl);
        bg_color_cyan.setOnFocusChangeListener(ofcl);
        bg_color_blue.setOnFocusChangeListener(ofcl);
        bg_color_white.setOnFocusChangeListener(ofcl);

        edge_button_1.setOnFocusChangeListener(ofcl);
        edge_button_2.setOnFocusChangeListener(ofcl);
        edge_button_3.setOnFocusChangeListener(ofcl);
        edge_button_4.setOnFocusChangeListener(ofcl);
        edge_button_5.setOnFocusChangeListener(ofcl);  

        // The slider listeners stay attached, but a disabled SeekBar does not respond to touch.
        text_opacity_slider.setEnabled(on);
        bg_opacity_slider.setEnabled(on);

        // Redraws the highlights, which depend on the enabled flag, and the rest of the screen
        // from the stored values.
        resetSelections();
    }
    
    /**
     * Redraws every control from CaptionPreferences in order: group highlights, then slider
     * positions and labels, then the font button, then the preview. If setProgress changes a
     * slider, its listener writes that same value back, so the stored opacity is unchanged.
     */
    private void resetSelections()
    {
        initializeSelections();

        CaptionPreferences prefs = CaptionPreferences.instance();

        int textOpacity = prefs.getTextOpacity();
        int bgOpacity = prefs.getBgOpacity();
        text_opacity_slider.setProgress(textOpacity);
        text_opacity_percentage.setText(textOpacity + "%");

        bg_opacity_slider.setProgress(bgOpacity);
        bg_opacity_percentage.setText(bgOpacity + "%");

        updateFontDisplay();
        example.applyPreferences();
    }

    /**
     * Also called by resetSelections. Font types 0, 1 and 2 show Monospace, Sans-Serif and Serif
     * in that typeface. Any other value leaves the button's text and typeface as they were, and
     * the preview is redrawn in every case.
     */
    public void updateFontDisplay()
    {
        int font = CaptionPreferences.instance().getFontType();

        switch(font)
        {
        case 0:
            font_button.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.NORMAL);
            font_button.setText("Monospace");
            break;
        case 1:
            font_button.setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL);
            font_button.setText("Sans-Serif");
            break;
        case 2:
            font_button.setTypeface(android.graphics.Typeface.SERIF, android.graphics.Typeface.NORMAL);
            font_button.setText("Serif");
            break;
        }

        example.applyPreferences(); 
    }

    /**
     * Works as the reverse of the click handler: it picks the view matching each stored value and
     * calls selectionMade for that group. Unmatched values fall back per group without changing
     * the store. For example, a stored size of 12 highlights size_button_2 (15) while the
     * preference stays 12.
     */
    private void initializeSelections()
    {
        View v;

        switch(CaptionPreferences.instance().getTextSize())
        {
        case 10:
            v = size_button_1;
            break;
        case 15:
            v = size_button_2;
            break;
        case 20:
            v = size_button_3;
            break;
        case 25:
            v = size_button_4;
            break;
        default:
            v = size_button_2;
            break;
        }

        selectionMade(v, SIZE_FIELD);

        switch(CaptionPreferences.instance().getTextStyle())
        {
        case 0:
            v = style_button_normal;
            break;
        case 1:
            v = style_button_bold;
            break;
        case 2:
            v = style_button_italic;
            break;
        case 3:
            v = style_button_underlined;
            break;
        default:
            v = style_button_normal;
            break;
        }

        selectionMade(v, STYLE_FIELD);

        // An int switch matches exact ARGB values only. A colour that differs from a constant,
        // even only in alpha, takes the default branch.
        switch(CaptionPreferences.instance().getTextColor())
        {
        case Color.WHITE:
            v = text_color_white;
            break;
        case Color.BLACK: 
            v = text_color_black;
            break;
        case Color.RED:
            v = text_color_red;
            break;
        case Color.MAGENTA:
            v = text_color_magenta;
            break;
        case Color.YELLOW:
            v = text_color_yellow;
            break;
        case Color.GREEN:
            v = text_color_green;
            break;
        case Color.CYAN:
            v = text_color_cyan;
            break;
        case Color.BLUE:
            v = text_color_blue;
            break;
        default:
            v = text_color_white;
            break;
        }

        selectionMade(v, TEXT_COLOR_FIELD);

        switch(CaptionPreferences.instance().getBgColor())
        {
        case Color.WHITE:
            v = bg_color_white;
            break;
        case Color.BLACK:
            v = bg_color_black;
            break;
        case Color.RED:
            v = bg_color_red;
            break;
        case Color.MAGENTA:
            v = bg_color_magenta;
            break;
        case Color.YELLOW:
            v = bg_color_yellow;
            break;
        case Color.GREEN:
            v = bg_color_green;
            break;
        case Color.CYAN:
            v = bg_color_cyan;
            break;
        case Color.BLUE:
            v = bg_color_blue;
            break;
        default:
            v = bg_color_black;
            break;
        }

        selectionMade(v, BG_COLOR_FIELD);

        switch(CaptionPreferences.instance().getTextEdgeStyle())
        {
        case 0:
            v = edge_button_1;
            break;
        case 1:
            v = edge_button_2;
            break;
        case 2:
            v = edge_button_3;
            break;
        case 3:
            v = edge_button_4;
            break;
        case 4:
            v = edge_button_5;
            break;
        default:
            v=edge_button_1;
        }

        selectionMade(v, EDGE_FIELD);
    }

    /**
     * Clears every view in the group named by field to its unselected background, then marks v
     * only when captions are enabled. With captions off, every group is left unmarked. v must
     * belong to that group, which the method does not check.
     */
    private void selectionMade(View v, int field)
    {
        boolean captions_on = CaptionPreferences.instance().getCaptionsEnabled();

        switch(field)
        {
        case SIZE_FIELD:
            // Alpha 0 makes these cells transparent (0x00FFFFFF), so the 255 colour channels have
            // no visible effect.
            setBgForView(size_button_1, 0, 255, 255, 255);
            setBgForView(size_button_2, 0, 255, 255, 255);
            setBgForView(size_button_3, 0, 255, 255, 255);
            setBgForView(size_button_4, 0, 255, 255, 255);
            if(captions_on)
            {
                setBgForView(v, SELECTION_ALPHA, SELECTION_RED, SELECTION_GREEN, SELECTION_BLUE);
            }
            break;

        case STYLE_FIELD:
            // Unselected style buttons are opaque black (0xFF000000), unlike the transparent size
            // cells.
            setBgForView(style_button_normal, 255, 0, 0, 0);
            setBgForView(style_button_bold, 255, 0, 0, 0);
            setBgForView(style_button_italic, 255, 0, 0, 0);
            setBgForView(style_button_underlined, 255, 0, 0, 0);
            if(captions_on)
            {
                setBgForView(v, SELECTION_ALPHA, SELECTION_RED, SELECTION_GREEN, SELECTION_BLUE);
            }
            break;

        case TEXT_COLOR_FIELD:
            setBgForView(text_color_white, 0, 255, 255, 255);
            setBgForView(text_color_red, 0, 255, 255, 255);
            setBgForView(text_color_magenta, 0, 255, 255, 255);
            setBgForView(text_color_yellow, 0, 255, 255, 255);
            setBgForView(text_color_green, 0, 255, 255, 255);
            setBgForView(text_color_cyan, 0, 255, 255, 255);
            setBgForView(text_color_blue, 0, 255, 255, 255);
            setBgForView(text_color_black, 0, 255, 255, 255);
            if(captions_on)
            {
                // The arrow drawable replaces the transparent background just set. On the next
                // call, setBackgroundColor in the clearing loop replaces the arrow again.
                setColorSelection(v);
            }
            break;

        case BG_COLOR_FIELD:
            setBgForView(bg_color_white, 0, 255, 255, 255);
            setBgForView(bg_color_red, 0, 255, 255, 255);
            setBgForView(bg_color_magenta, 0, 255, 255, 255);
            setBgForView(bg_color_yellow, 0, 255, 255, 255);
            setBgForView(bg_color_green, 0, 255, 255, 255);
            setBgForView(bg_color_cyan, 0, 255, 255, 255);
            setBgForView(bg_color_blue, 0, 255, 255, 255);
            setBgForView(bg_color_black, 0, 255, 255, 255);
            if(captions_on)
            {
                setColorSelection(v);
            }
            break;

        case EDGE_FIELD:
            // Unselected edge buttons are opaque light gray, argb(255, 192, 192, 192) =
            // 0xFFC0C0C0.
            setBgForView(edge_button_1, 255, 192, 192, 192);
            setBgForView(edge_button_2, 255, 192, 192, 192);
            setBgForView(edge_button_3, 255, 192, 192, 192);
            setBgForView(edge_button_4, 255, 192, 192, 192); 
            setBgForView(edge_button_5, 255, 192, 192, 192);
            if(captions_on)
            {
                setBgForView(v, SELECTION_ALPHA, SELECTION_RED, SELECTION_GREEN, SELECTION_BLUE);
            }
            break;
        }
    }  

    /**
     * Packs the channels as alpha<<24 | red<<16 | green<<8 | blue; for example, (204, 0, 153, 204)
     * gives 0xCC0099CC. It then sets that as a plain colour background, which replaces a drawable
     * such as the selection arrow. Every caller here passes channels in 0 to 255.
     */
    private void setBgForView(View v, int alpha, int red, int green, int blue)
    {
        v.setBackgroundColor(Color.argb(alpha, red, green, blue));
        v.invalidate();
    }

    /**
     * Marks a colour swatch by swapping its background for the arrow drawable, then invalidates so
     * it redraws.
     */
    private void setColorSelection(View v)
    {
        v.setBackgroundResource(R.drawable.cc_select_arrow);
        v.invalidate();
    }
}
