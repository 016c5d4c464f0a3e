/*
 * Shows a single scrolling list where the user picks one audio locale and one subtitle locale,
 * then returns both to the calling activity as a result. The caller passes the locale arrays and
 * the current choices as intent extras. onCreate copies them into fields and puts a Subtitles Off
 * entry at the front of the subtitle array. getRowType maps a flat list position to one of four
 * row kinds, and both the adapter and the view holder use it to turn a position into an index in
 * audio_list or subtitle_list. A row tap writes the chosen locale into m_SelectedAudio or
 * m_SelectedSubtitle and rebinds every row, so only the chosen buttons stay selected. OK returns
 * those fields with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package net.elrorix.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixActivity;

public class AudioSubtitleSelectionViewActivity extends ElrorixActivity {

    //intent is passed with a Bundle with the following extras;
    public static final String AUDIO_LIST = "audio_list";
    public static final String SUBTITLE_LIST = "subtitle_list";
    /**
     * These keys are read from the incoming bundle and are also used as the keys of the result
     * intent built by the OK button.
     */
    public static final String SELECTED_AUDIO_LOCALE = "selected_audio_locale";
    public static final String SELECTED_SUBTITLE_LOCALE = "selected_subtitle_locale";
    private String[] audio_list;
    private String[] subtitle_list;
    private RecyclerView recyclerView;
    private Button okBtn;
    private Button cancelBtn;
    private AudioSubsPageAdaptor adapter;
    private String m_SelectedAudio;
    private String m_SelectedSubtitle;
    /**
     * These are offsets from a list position to an array index. One header comes before the audio
     * rows and two headers come before the subtitle rows, so subtitle lookups also subtract
     * audio_list.length.
     */
    private static final int AUDIO_SECTION = 1;
    private static final int SUBTITLE_SECTION = 2;

    /**
     * These are the kinds of rows in the list. intValue is the view type the adapter reports,
     * which lets onCreateViewHolder choose a header layout or a language layout.
     */
    enum AS_ROW_TYPE {
        AUDIO_HEADER(0),
        AUDIO_ROW(1),
        SUBTITLE_HEADER(2),
        SUBTITLE_ROW(3);

        final int intValue;

        AS_ROW_TYPE(int value) {
            intValue = value;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        bShouldLockOrientation = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_subtitle_selection_page);

        recyclerView = (RecyclerView) findViewById(R.id.language_selection_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        Intent callerIntent = getIntent();
        Bundle callerBundle = callerIntent.getExtras();
        // The caller must supply AUDIO_LIST, because getRowType and getItemCount read its length
        // without a null check.
        audio_list = (String[]) callerBundle.getCharSequenceArray(AUDIO_LIST);
        // subtitle list may be null or an array with a length of zero so to avoid null pointer exceptions when you access it we prepend a
        // Subtitles Off item to the subtitle list here
        String[] subs = (String[]) callerBundle.getCharSequenceArray(SUBTITLE_LIST);
        // In both branches index 0 holds the Subtitles Off locale, so two supplied subtitles give
        // the array [off, s0, s1] with length 3.
        if (subs == null || subs.length == 0) {
            subtitle_list = new String[1];
            subtitle_list[0] = ElrorixConfig.LanguageObj.getSubtitleOffObj().getLocale();
        } else {
            subtitle_list = new String[subs.length + 1];
            subtitle_list[0] = ElrorixConfig.LanguageObj.getSubtitleOffObj().getLocale();
            for (int i = 0; i < subs.length; i++) {
                subtitle_list[i + 1] = subs[i];
            }
        }
        m_SelectedAudio = callerBundle.getString(SELECTED_AUDIO_LOCALE);
        m_SelectedSubtitle = callerBundle.getString(SELECTED_SUBTITLE_LOCALE);
        // Defaulting to the Subtitles Off locale makes that first subtitle row show as selected
        // when the caller passed no subtitle.
        if (StringHelper.isEmpty(m_SelectedSubtitle)) {
            m_SelectedSubtitle = ElrorixConfig.LanguageObj.getSubtitleOffObj().getLocale();
        }

        // The adapter holds the same arrays that the row click handler indexes, so both resolve
        // positions the same way.
        adapter = new AudioSubsPageAdaptor(getApplicationContext(), audio_list, subtitle_list);
        recyclerView.setAdapter(adapter);

        okBtn = (Button) findViewById(R.id.language_selection_ok_btn);
        if (okBtn != null) {
            // OK stays disabled when no audio locale was passed in; the view holder's onClick
            // enables it once an audio row is picked.
            if (StringHelper.isEmpty(m_SelectedAudio)) {
                okBtn.setEnabled(false);
            }
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra(SELECTED_AUDIO_LOCALE, m_SelectedAudio);
                    // This falls back to the Subtitles Off locale when no subtitle was chosen, so
                    // the result carries a subtitle value.
                    if (StringHelper.isEmpty(m_SelectedSubtitle)) {
                        m_SelectedSubtitle = ElrorixConfig.LanguageObj.getSubtitleOffObj().getLocale();
                    }
                    data.putExtra(SELECTED_SUBTITLE_LOCALE, m_SelectedSubtitle);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
        cancelBtn = (Button) findViewById(R.id.language_selection_cancel_btn);
        if (cancelBtn != null) {
            cancelBtn.setText(Localizer.get(KEYS.REGISTRATION_FORM_CANCEL));

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }//onCreate

    /**
     * Maps a flat list position to a row kind. With two audio locales and three subtitle entries,
     * position 0 is the audio header, 1 and 2 are audio rows, 3 (audio_list.length + 1) is the
     * subtitle header, and 4 to 6 are subtitle rows.
     */
    private AS_ROW_TYPE getRowType(int index) {
        if (index == 0) { // audio header goes in 1st slot
            return AS_ROW_TYPE.AUDIO_HEADER;
        } else if ((index - 1) < audio_list.length) { // audio list next
            return AS_ROW_TYPE.AUDIO_ROW;
        } else {
            if (index == audio_list.length + 1) { //next slot after audio list is subtitle header
                return AS_ROW_TYPE.SUBTITLE_HEADER;
            } else {
                return AS_ROW_TYPE.SUBTITLE_ROW;
            }
        }
    }

    /**
     * This adapter works over the two locale arrays and resolves each row's locale string into a
     * LanguageObj through the app config at bind time. Selection state stays in the activity's
     * fields.
     */
    class AudioSubsPageAdaptor
        extends RecyclerView.Adapter<AudioSubtitleViewHolder> {

        private String[] audioList;
        private String[] subtitleList;

        AudioSubsPageAdaptor(Context context, String[] audio, String[] subtitle) {
            audioList = audio;
            subtitleList = subtitle;
        }

        @Override
        public AudioSubtitleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v;
            if (viewType == AS_ROW_TYPE.SUBTITLE_HEADER.intValue) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audio_subtitle_selection_header_row, viewGroup, false);
                TextView sbutitleText = (TextView) v.findViewById(R.id.header_title_text);
                sbutitleText.setText(Localizer.get(KEYS.LABEL_SELECT_SUBTITLE));
            } else if (viewType == AS_ROW_TYPE.AUDIO_HEADER.intValue) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audio_subtitle_selection_header_row, viewGroup, false);
                TextView audioText = (TextView) v.findViewById(R.id.header_title_text);
                audioText.setText(Localizer.get(KEYS.LABEL_SELECT_AUDIO));
            } else {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.language_selection_table_row, viewGroup, false);
            }
            // The holder is created without an item; onBindViewHolder supplies the item and
            // position later through setItem.
            AudioSubtitleViewHolder pvh = new AudioSubtitleViewHolder(v, null, viewType);
            return pvh;
        }

        @Override
        public void onBindViewHolder(AudioSubtitleViewHolder holder, int position) {
            ElrorixConfig.LanguageObj lo = getItem(position);
            holder.setItem(lo, position);
        }

        /**
         * With 2 audio and 3 subtitle entries this reports 7 rows.
         */
        @Override
        public int getItemCount() {
            // the 2 is for audio and subtitle header
            return audioList.length + subtitleList.length + 2;

        }

        /**
         * Returns null for header rows. For a subtitle row at position 4 with two audio locales,
         * subIndex is 2, and 2 - SUBTITLE_SECTION gives 0, the Subtitles Off entry.
         */
        public ElrorixConfig.LanguageObj getItem(int index) {
            ElrorixConfig.LanguageObj lo = null;
            switch (getRowType(index)) {
                case AUDIO_HEADER:
                    break;
                case AUDIO_ROW:
                    //-1 to account for header
                    lo = ElrorixApplication.getElrorixConfig().getLanguageObjectForLocale(audioList[index - AUDIO_SECTION]);
                    break;
                case SUBTITLE_HEADER:
                    break;
                case SUBTITLE_ROW:
                    //-2 to account for both headers
                    int subIndex = index - audioList.length;
                    lo = ElrorixApplication.getElrorixConfig().getLanguageObjectForLocale(subtitleList[subIndex - SUBTITLE_SECTION]);
                    break;
            }
            return lo;
        }

        /**
         * The position itself serves as the item id.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            return getRowType(position).intValue;
        }

    }


    /**
     * Holds one row and handles taps on it. itemIndex is the adapter position last bound, and
     * onClick turns it back into an array index.
     */
    public class AudioSubtitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView languageText;
        Button languageButton;
        Object currentItem;
        int itemIndex;

        AudioSubtitleViewHolder(View itemView, Object item, int index) {
            super(itemView);
            languageText = (TextView) itemView.findViewById(R.id.language_selection_row_text_name);

            languageButton = (Button) itemView.findViewById(R.id.language_selection_row_checkbox_button);
            if (languageButton != null && item != null && item instanceof ElrorixConfig.LanguageObj) {

                switch (getRowType(itemIndex)) {
                case AUDIO_ROW:
                    if (((ElrorixConfig.LanguageObj) item).isLocaleMatch(m_SelectedAudio)) {
                        languageButton.setSelected(true);
                    } else {
                        languageButton.setSelected(false);
                    }
                    break;
                case SUBTITLE_ROW:
                    if (((ElrorixConfig.LanguageObj) item).isLocaleMatch(m_SelectedSubtitle)) {
                        languageButton.setSelected(true);
                    } else {
                        languageButton.setSelected(false);
                    }
                    break;
                }
            }
            // record the details of the loaded row
            currentItem = item;
            itemIndex = index;
            itemView.setOnClickListener(this);
        }

        /**
         * Runs on every bind, including after notifyDataSetChanged. It recomputes the selected
         * state against m_SelectedAudio or m_SelectedSubtitle, which is how a previously chosen
         * row loses its highlight.
         */
        public void setItem(Object item, int position) {
            currentItem = item;
            itemIndex = position;

            switch (getRowType(position)) {
                // Text will stay cleared for the header rows
                case AUDIO_ROW:
                    if (item != null && item instanceof ElrorixConfig.LanguageObj) {
                        ElrorixConfig.LanguageObj lo = (ElrorixConfig.LanguageObj) item;
                        languageText.setText(lo.getLocaleDisplayLanguage());
                    }

                    if (((ElrorixConfig.LanguageObj) item).isLocaleMatch(m_SelectedAudio)) {
                        languageButton.setSelected(true);
                    } else {
                        languageButton.setSelected(false);
                    }
                    break;
                case SUBTITLE_ROW:
                    if (item != null && item instanceof ElrorixConfig.LanguageObj) {
                        ElrorixConfig.LanguageObj lo = (ElrorixConfig.LanguageObj) item;
                        languageText.setText(lo.getLocaleDisplayLanguage());
                    }

                    if (((ElrorixConfig.LanguageObj) item).isLocaleMatch(m_SelectedSubtitle)) {
                        languageButton.setSelected(true);
                    } else {
                        languageButton.setSelected(false);
                    }
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            ElrorixLogger.logButtonClick(AudioSubtitleSelectionViewActivity.this, "Select Row " + itemIndex);
            Button languageButton = (Button) v.findViewById(R.id.language_selection_row_checkbox_button);
            // It acts only when the tapped row's button is not yet selected, so tapping the
            // current choice again changes nothing.
            if (!languageButton.isSelected()) {
                languageButton.setSelected(true);
                int subIndex;
                switch (getRowType(itemIndex)) {
                case AUDIO_ROW:
                    if (languageButton.isSelected()) {
                        // Position 1 maps to audio_list[0], because one header comes before the
                        // audio rows.
                        m_SelectedAudio = audio_list[itemIndex - AUDIO_SECTION];
                        okBtn.setEnabled(true);
                        // Rebinding every row lets setItem clear the button of the audio row
                        // chosen before.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case SUBTITLE_ROW:
                    //-2 to account for both headers
                    subIndex = itemIndex - audio_list.length - SUBTITLE_SECTION;
                    if (languageButton.isSelected()) {
                        m_SelectedSubtitle = subtitle_list[subIndex];
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }

            }
        }
    }


}
