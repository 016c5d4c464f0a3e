/*
 * Shows a country picker the user has to complete. The back button is ignored, and the confirm
 * button stays disabled until a row is tapped; confirming stores the chosen code through
 * ElrorixApplication.setClientCountryCode and finishes the activity. Country codes come from the
 * application config. Each row shows the code's display name and a flag cut from one sprite image
 * laid out as 2 rows of 11 columns. A static code-to-cell table and a per-code cache of cropped
 * drawables let getView crop each mapped flag only once, while a code without a cell, such as
 * "XX", gets a blank drawable of the same size.
 */
package net.elrorix.android.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.TabletUtils;

public class CountryGateViewActivity extends Activity implements View.OnClickListener {

    /**
     * Maps a country code, exactly as the config supplies it, to its row and column in the flags
     * sprite.
     */
    private static final HashMap<String, FlagImageMatrix> flagImageMatrixMap = new HashMap<String, FlagImageMatrix>();

    static {
        flagImageMatrixMap.put("AU", new FlagImageMatrix(0, 0));
        flagImageMatrixMap.put("AT", new FlagImageMatrix(0, 1));
        flagImageMatrixMap.put("BE", new FlagImageMatrix(0, 2));
        flagImageMatrixMap.put("BR", new FlagImageMatrix(0, 3));
        flagImageMatrixMap.put("CA", new FlagImageMatrix(0, 4));
        flagImageMatrixMap.put("DK", new FlagImageMatrix(0, 5));
        flagImageMatrixMap.put("FI", new FlagImageMatrix(0, 6));
        flagImageMatrixMap.put("FR", new FlagImageMatrix(0, 7));
        flagImageMatrixMap.put("DE", new FlagImageMatrix(0, 8));
        flagImageMatrixMap.put("IR", new FlagImageMatrix(0, 9));
        flagImageMatrixMap.put("IT", new FlagImageMatrix(0, 10));
        flagImageMatrixMap.put("JP", new FlagImageMatrix(1, 0));
        flagImageMatrixMap.put("LU", new FlagImageMatrix(1, 1));
        flagImageMatrixMap.put("MX", new FlagImageMatrix(1, 2));
        flagImageMatrixMap.put("NL", new FlagImageMatrix(1, 3));
        flagImageMatrixMap.put("NZ", new FlagImageMatrix(1, 4));
        flagImageMatrixMap.put("NO", new FlagImageMatrix(1, 5));
        flagImageMatrixMap.put("ES", new FlagImageMatrix(1, 6));
        flagImageMatrixMap.put("SE", new FlagImageMatrix(1, 7));
        flagImageMatrixMap.put("CH", new FlagImageMatrix(1, 8));
        flagImageMatrixMap.put("GB", new FlagImageMatrix(1, 9));
        flagImageMatrixMap.put("US", new FlagImageMatrix(1, 10));

    }

    List<Country> countryList = new ArrayList<Country>();

    CountryListAdapter listAdaptor;
    /**
     * Empty until a row is tapped; confirm is disabled until then, so onClick cannot store the
     * initial empty value.
     */
    String currentSelectedCode = "";

    ListView countryListView;
    Button confirmBtn;
    // flags bitmap
    Bitmap countryFlagsBitmap;
    /**
     * Size of one sprite cell, derived in onCreate from the sprite's dimensions.
     */
    int flagIconWidth;
    int flagIconHeight;

    // an empty BitmapDrawable to avoid jumping text. Also avoids repeat object
    // creating
    private BitmapDrawable emptyFlagBitMapDrawable;
    // country code to cropped flag image map, to avoid repeat cropping and creating
    // bitmaps
    private HashMap<String, BitmapDrawable> flagImageBitmapMap = new HashMap<String, BitmapDrawable>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_gate_page);

        // phones are locked to portrait
        if (!TabletUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The sprite is divided into 2 rows and 11 columns using integer division; for example, a
        // 440x60 image gives cells of 40x30 pixels.
        countryFlagsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flags);
        flagIconHeight = countryFlagsBitmap.getHeight() / 2;
        flagIconWidth = countryFlagsBitmap.getWidth() / 11;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        // The placeholder is one pixel smaller in each direction, the same size as every cropped
        // flag, so rows without a flag keep the same text offset.
        Bitmap bmp = Bitmap.createBitmap(flagIconWidth - 1, flagIconHeight - 1, conf);
        emptyFlagBitMapDrawable = new BitmapDrawable(getResources(), bmp);

        ArrayList<String> countryCodeList = ElrorixApplication.getElrorixConfig().getCountryCodeList();
        // A null or empty config list leaves the list empty, so nothing can be selected and
        // confirm never becomes enabled.
        if (countryCodeList != null && countryCodeList.size() > 0) {
            for (int i = 0; i < countryCodeList.size(); i++) {
                countryList.add(new Country(countryCodeList.get(i)));
            }
        }

        TextView titleText = (TextView) findViewById(R.id.country_where_txt);
        // Each of these labels is optional: if the layout lacks the view, it is skipped instead of
        // failing.
        if (titleText != null) {
            titleText.setText(Localizer.get(KEYS.COUNTRY_GATE_WHERE_TEXT));
        }

        TextView subText = (TextView) findViewById(R.id.country_gate_sub_txt);
        if (subText != null) {
            subText.setText(Localizer.get(KEYS.COUNTRY_GATE_SUB_TEXT));
        }

        TextView chooseText = (TextView) findViewById(R.id.country_choose_country_txt);
        if (chooseText != null) {
            chooseText.setText(Localizer.get(KEYS.COUNTRY_GATE_CHOOSE_TEXT));
        }

        confirmBtn = (Button) findViewById(R.id.country_confirm_button);
        confirmBtn.setEnabled(false);
        confirmBtn.setOnClickListener(this);

        countryListView = (ListView) findViewById(R.id.country_list_view);
        listAdaptor = new CountryListAdapter();
        countryListView.setAdapter(listAdaptor);
        countryListView.setOnItemClickListener(listAdaptor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the cached flag drawables together with the activity.
        flagImageBitmapMap.clear();
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is wired to this listener, so any click here commits the
        // selected code.
        ElrorixApplication.setClientCountryCode(currentSelectedCode);
        finish();

    }

    /**
     * Left empty so the back button cannot dismiss the gate; confirming a country is the only way
     * out shown here.
     */
    @Override
    public void onBackPressed()
    {

    }

    /**
     * Holds a config code and its display name: the platform's country name in the current default
     * locale, or the localized "other" label for the special code "XX".
     */
    private class Country implements Comparable<Country> {
        public final String code;
        public final String name;

        public Country(String code) {
            this.code = code;
            if(!"XX".equals(code)) {
                name = new Locale("", code).getDisplayCountry();
            } else {
                name = Localizer.get(KEYS.PARATURE_CONTACT_OTHER);
            }
        }

        @Override
        public int compareTo(Country another) {
            // Returns 0 for equal codes and -1 when only the other country has code "XX", so that
            // entry sorts after this one; every other pair of distinct codes compares as 1.
            return another.code.equals(this.code)?0:("XX".equals(another.code)?("XX".equals(this.code)?this.name.compareTo(another.name):-1):1);
        }
    }

    private static class FlagImageMatrix {
        final int row;
        final int column;

        public FlagImageMatrix(int row, int column) {
            this.column = column;
            this.row = row;
        }
    }

    class CountryListAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {

        /**
         * The check mark that is currently visible, so the next selection can hide it; because
         * rows are recycled, getView also moves this reference when it binds the selected code.
         */
        ImageView currentCheckedView = null;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            // Records the tapped row's code, moves the single visible check mark to that row and
            // enables confirm.
            Country country = countryList.get(position);
            currentSelectedCode = country.code;
            ImageView checkView = (ImageView) view.findViewById(R.id.country_selected);

            if (currentCheckedView != null) {
                currentCheckedView.setVisibility(View.INVISIBLE);
            }
            currentCheckedView = checkView;
            checkView.setVisibility(View.VISIBLE);
            confirmBtn.setEnabled(true);
            this.notifyDataSetChanged();
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public boolean isEmpty() {

            return false;
        }

        @Override
        public boolean hasStableIds() {

            return false;
        }

        @Override
        public int getViewTypeCount() {

            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.country_gate_list_item,
                        parent, false);
            }
            Country countryCode = getItem(position);
            final ImageView flagView = (ImageView) convertView.findViewById(R.id.country_flag_img);
            final TextView countryName = (TextView) convertView.findViewById(R.id.country_text);
            final ImageView checkView = (ImageView) convertView.findViewById(R.id.country_selected);
            // Starts with the blank placeholder, which stays in place whenever no flag can be cut.
            BitmapDrawable countryFlagImg = emptyFlagBitMapDrawable;

            if(flagImageBitmapMap.containsKey(countryCode.code)) {
                countryFlagImg = flagImageBitmapMap.get(countryCode.code);
            } else {
                try {
                    // For a code with no sprite cell the lookup returns null and the crop throws;
                    // the exception is swallowed, the blank stays and nothing is cached, so this
                    // lookup repeats on every bind.
                    FlagImageMatrix imageMatrix = flagImageMatrixMap.get(countryCode.code);
                    // The crop skips the first pixel row and column of the cell and takes width-1
                    // by height-1; with 40x30 cells, "JP" at row 1, column 0 starts at (1, 31) and
                    // is 39x29.
                    Bitmap bitmapFlag = Bitmap.createBitmap(countryFlagsBitmap, imageMatrix.column * flagIconWidth + 1, imageMatrix.row * flagIconHeight + 1, flagIconWidth - 1, flagIconHeight - 1);
                    countryFlagImg = new BitmapDrawable(getResources(), bitmapFlag);
                    flagImageBitmapMap.put(countryCode.code, countryFlagImg);
                } catch(Exception ignore) {

                }
            }
            flagView.setBackground(countryFlagImg);

            countryName.setText(countryCode.name);
            // Because row views are recycled, the check mark is set from currentSelectedCode on
            // every bind instead of being kept from whichever row last used this view.
            if (countryCode.code.equals(currentSelectedCode)) {
                checkView.setVisibility(View.VISIBLE);
                if (currentCheckedView != null) {
                    currentCheckedView.setVisibility(View.INVISIBLE);
                }
                currentCheckedView = checkView;
            } else {
                checkView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {

            return 1;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public Country getItem(int position) {

            return countryList.get(position);
        }

        @Override
        public int getCount() {

            return countryList.size();
        }

        /**
         * Every row can be tapped.
         */
        @Override
        public boolean isEnabled(int position) {

            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {

            return true;
        }

    }
}
