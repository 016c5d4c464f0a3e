/*
 * Builds the settings tab: it inflates a layout of tappable rows, fills their labels from
 * Localizer, and routes every row tap through one onClick. That onClick opens the profile,
 * preference or web-view screens, or, for debug rows, a single-choice pick list. The debug rows
 * sit inside a layout that stays as the XML sets it until a long hold on the version row makes it
 * visible. Pick lists come from launchPickList and a SettingsPickListListener, which supplies the
 * item count and text and also receives the chosen index. Search hooks do nothing, and only the
 * help menu item is offered.
 */
package net.elrorix.android.fragment.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.AppHandler;
import net.elrorix.android.util.FlavorAppHandler;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.AppPreferencesActivity;
import net.elrorix.android.view.ProfileViewActivity;
import net.elrorix.android.view.WebViewActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;

/**
 * Serves as the click listener for every settings row, so onViewCreated must register this on each
 * row whose id onClick switches on; a row that is not registered does nothing when tapped.
 */
public class SettingsTabFragment extends ElrorixTabFragment implements View.OnClickListener, ElrorixOptionItemsResponseInterface {

    /**
     * Request code passed when opening the profile screen; onActivityResult matches it to detect a
     * logout that happened there.
     */
    static final int PROFILE_VIEW_REQUEST = 12903;

    /**
     * Kept as a field so the GeoIP pick-list callback can refresh the shown country after a new
     * choice, long after onViewCreated has returned; it is null if the layout lacks the view.
     */
    TextView debugGeoIpValue;

    /**
     * Container of the debug rows; it is looked up before the version row so the touch listener
     * below can make it visible.
     */
    View debugModeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_page, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        debugModeLayout = v.findViewById(R.id.setting_debug_mode_layout);

        // Each lookup is null-checked, so a layout that omits a row just skips that row's listener
        // and label.
        RelativeLayout profileRow = (RelativeLayout) v.findViewById(R.id.settings_profile_row);
        if (profileRow != null) {
            profileRow.setOnClickListener(this);
        }
        TextView profileLabel = (TextView) v.findViewById(R.id.settings_profile_maintext);
        if (profileLabel != null) {
            profileLabel.setText(Localizer.get(KEYS.SETTINGS_PROFILE));
        }
        TextView usernameLabel = (TextView) v.findViewById(R.id.settings_username_maintext);
        if (usernameLabel != null) {
            // The name is read only once here, so a login or logout while the view exists is not
            // reflected until the view is recreated; onResume refreshes only the profile row's
            // visibility.
            if (ElrorixApplication.isLoggedin()) {
                usernameLabel.setText(ElrorixApplication.getUserFirstname() + " " + ElrorixApplication.getUserLastname());
            } else {
                usernameLabel.setText("");
            }
        }

        RelativeLayout preferenceRow = (RelativeLayout) v.findViewById(R.id.settings_preference_row);
        if (preferenceRow != null) {
            preferenceRow.setOnClickListener(this);
        }
        TextView preferenceLabel = (TextView) v.findViewById(R.id.settings_preference_maintext);
        if (preferenceLabel != null) {
            preferenceLabel.setText(Localizer.get(KEYS.SETTINGS_PREFERENCES));
        }

        TextView supportFeedbackHeader = (TextView) v.findViewById(R.id.settings_support_feedback);
        if (supportFeedbackHeader != null) {
            supportFeedbackHeader.setText(Localizer.get(KEYS.SETTINGS_SUPPORT_AND_FEEDBACK));
        }

        RelativeLayout faqRow = (RelativeLayout) v.findViewById(R.id.settings_faq_row);
        if (faqRow != null) {
            faqRow.setOnClickListener(this);
        }
        TextView faqLabel = (TextView) v.findViewById(R.id.settings_faq_maintext);
        if (faqLabel != null) {
            faqLabel.setText(Localizer.get(KEYS.HELP_FAQ));
        }

        TextView aboutHeader = (TextView) v.findViewById(R.id.settings_about_text_row);
        if (aboutHeader != null) {
            // The localized header holds an app_name placeholder, which is swapped for the running
            // app's name through the parallel key and value arrays.
            aboutHeader.setText(StringHelper.formatStringWithParameterMappings_iOSStyle(Localizer.get(KEYS.SETTINGS_ABOUT_HEADER), new String[] { "app_name" }, new String[] { ElrorixApplication.getAppName() }));
        }

        RelativeLayout versionRow = (RelativeLayout) v.findViewById(R.id.settings_version_row);
        if (versionRow != null) {
            // holding the version row for more than 3 seconds reveals the debug settings
            versionRow.setLongClickable(true);
            versionRow.setOnTouchListener(new View.OnTouchListener() {
                // Time of the last ACTION_DOWN in milliseconds, kept in the anonymous listener so
                // later events of the same gesture can be measured against it.
                long then = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        then = Long.valueOf(System.currentTimeMillis());
                        if ((Long.valueOf(System.currentTimeMillis()) - then) > 3000) {
                            if (debugModeLayout != null) {
                                debugModeLayout.setVisibility(View.VISIBLE);
                            }
                            return true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Checked on UP and on each MOVE, so the layout appears once a finger that
                        // went down more than 3000 ms earlier moves or lifts. For example, down at
                        // 10000 and a move at 13500 gives 3500 and reveals it. Returning true
                        // consumes that event; returning false leaves it to the row's normal touch
                        // handling.
                        if ((Long.valueOf(System.currentTimeMillis()) - then) > 3000) {
                            if (debugModeLayout != null) {
                                debugModeLayout.setVisibility(View.VISIBLE);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        TextView versionLabel = (TextView) v.findViewById(R.id.settings_version_maintext);
        if (versionLabel != null) {
            // replaceAll takes a regex, but %@ has no special characters, so every occurrence is
            // replaced literally; a format of "Version %@" with version text 2.1 becomes "Version
            // 2.1".
            String ver = Localizer.get(KEYS.ABOUT_VERSION_FORMAT).replaceAll("%@", ElrorixApplication.getVersionText());
            ver = ver.replaceAll("％@", ElrorixApplication.getVersionText()); // full-width percent placeholder

            versionLabel.setText(ver);
        }

        RelativeLayout termsRow = (RelativeLayout) v.findViewById(R.id.settings_terms_row);
        if (termsRow != null) {
            termsRow.setOnClickListener(this);
        }
        TextView termsLabel = (TextView) v.findViewById(R.id.settings_terms_maintext);
        if (termsLabel != null) {
            termsLabel.setText(Localizer.get(KEYS.FOOTER_TERMS_USE));
        }

        RelativeLayout privacyRow = (RelativeLayout) v.findViewById(R.id.settings_privacy_row);
        if (privacyRow != null) {
            privacyRow.setOnClickListener(this);
        }
        TextView privacyLabel = (TextView) v.findViewById(R.id.settings_privacy_maintext);
        if (privacyLabel != null) {
            privacyLabel.setText(Localizer.get(KEYS.FOOTER_PRIVACY));
        }

        RelativeLayout debugEnvRow = (RelativeLayout) v.findViewById(R.id.settings_debug_env_row);
        if (debugEnvRow != null) {
            debugEnvRow.setOnClickListener(this);
        }

        RelativeLayout debugWebAppRow = (RelativeLayout) v.findViewById(R.id.settings_debug_webapp_row);
        if (debugWebAppRow != null) {
            debugWebAppRow.setOnClickListener(this);
        }

        RelativeLayout debugGeoIpRow = (RelativeLayout) v.findViewById(R.id.settings_debug_geoip_row);
        if (debugGeoIpRow != null) {
            debugGeoIpRow.setOnClickListener(this);
        }
        debugGeoIpValue = (TextView) v.findViewById(R.id.settings_debug_geoip_vartext);
        if (debugGeoIpValue != null) {
            // Shows the country name of the current GeoIP locale, in the device's display
            // language.
            debugGeoIpValue.setText(ElrorixApplication.getGeoIPLocale().getDisplayCountry());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide the profile for guests
        RelativeLayout profileRow = (RelativeLayout) getView().findViewById(R.id.settings_profile_row);
        if (ElrorixApplication.isLoggedin()) {
            profileRow.setVisibility(View.VISIBLE);
        } else {
            profileRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Built for every click, but only the FAQ, terms and privacy rows fill and start it. Each
        // of those opens a URL from ElrorixAPI with zoom enabled and clears any activities above
        // the web view.
        Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);

        // Each case is keyed by the row's view id; a click from any other view falls through the
        // switch and does nothing.
        switch (v.getId()) {
            case R.id.settings_profile_row: {
                ElrorixLogger.logButtonClick(this, "Profile");
                // Started for a result so onActivityResult can react to a logout made in the
                // profile screen.
                startActivityForResult(new Intent(getActivity(), ProfileViewActivity.class), PROFILE_VIEW_REQUEST);
                break;
            }
            case R.id.settings_preference_row: {
                ElrorixLogger.logButtonClick(this, "App Preferences");
                startActivity(new Intent(getActivity(), AppPreferencesActivity.class));
                break;
            }
            case R.id.settings_faq_row: {
                ElrorixLogger.logButtonClick(this, "Terms");
                webViewIntent.putExtra("FLIX_URL", ElrorixAPI.getHelpPageUrl());
                webViewIntent.putExtra("ZOOM_TAG", true);
                webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(webViewIntent);
                break;
            }
            case R.id.settings_terms_row: {
                ElrorixLogger.logButtonClick(this, "Terms");
                webViewIntent.putExtra("FLIX_URL", ElrorixAPI.getTermsUrl());
                webViewIntent.putExtra("ZOOM_TAG", true);
                webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(webViewIntent);
                break;
            }
            case R.id.settings_privacy_row: {
                ElrorixLogger.logButtonClick(this, "Privacy");
                webViewIntent.putExtra("FLIX_URL", ElrorixAPI.getPrivacyUrl());
                webViewIntent.putExtra("ZOOM_TAG", true);
                webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(webViewIntent);
                break;
            }
            case R.id.settings_debug_webapp_row: {
                // This row's behaviour is handed to the flavor-specific handler, which also
                // receives this fragment.
                FlavorAppHandler.handleSettingDebugWebAppClicked(getActivity(), this);
                break;
            }
            case R.id.settings_debug_env_row: {
                // These names are passed to changeAppEnvironment as they are, and each is matched
                // against the current environment's string form to mark the active one.
                final String[] envs = {"DEV_MODE", "QA_MODE", "PRODUCTION_MODE" };

                launchPickList(new SettingsPickListListener() {
                    @Override
                    public int getCount() {
                        return envs.length;
                    }

                    @Override
                    public String getItemText(int position) {
                        // endsWith still matches when the environment's string form has text
                        // before the mode name.
                        if (ElrorixApplication.getAppEnvironment().toString().endsWith(envs[position])) {
                            return envs[position] + " (current)";
                        } else {
                            return envs[position];
                        }
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index and equals the envs index, because the
                        // adapter maps positions one to one. When the change reports that a reboot
                        // is needed, the startup activity reloads the landing tab.
                        boolean rebootRequired = ElrorixVideoDeepLinkData.changeAppEnvironment(envs[which]);
                        if (rebootRequired) {
                            AbstractStartupActivity.getInstance().loadLandingPageTab();
                        }
                    }
                });

                break;
            }
            case R.id.settings_debug_geoip_row: {
                // Each locale entry is split at its first hyphen, so "fr-CA" gives language fr and
                // country CA. Entries with no hyphen or an empty side, such as "en" or "en-", are
                // skipped.
                String[] supportedLocales = getResources().getStringArray(R.array.locales);
                List<Locale> locales = new ArrayList<Locale>();
                for (String str : supportedLocales) {
                    if (str.contains("-")) {
                        String language = str.substring(0, str.indexOf('-'));
                        String country = str.substring(str.indexOf('-') + 1);
                        if (!StringHelper.isEmpty(language) && !StringHelper.isEmpty(country)) {
                            locales.add(new Locale(language, country));
                        }
                    }
                }
                // Final array so the anonymous listener below can index it by dialog position.
                final Locale[] countries = locales.toArray(new Locale[locales.size()]);

                launchPickList(new SettingsPickListListener() {
                    @Override
                    public int getCount() {
                        return countries.length;
                    }

                    @Override
                    public String getItemText(int position) {
                        // Locale.equals also compares the language, so a GeoIP locale with the
                        // same country but another language is not marked current.
                        if (ElrorixApplication.getGeoIPLocale().equals(countries[position])) {
                            return countries[position].getDisplayCountry() + " (current)";
                        } else {
                            return countries[position].getDisplayCountry();
                        }
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set all of the GeoIP states
                        ElrorixApplication.setGeoIPCountry(countries[which].getCountry());
                        // One choice sets three states: for CA the country and client code become
                        // CA and the address becomes ca. The label is then reread from
                        // getGeoIPLocale rather than taken from the chosen locale.
                        ElrorixApplication.setGeoIPAddress(countries[which].getCountry().toLowerCase());
                        ElrorixApplication.setClientCountryCode(countries[which].getCountry());
                        if (debugGeoIpValue != null) {
                            debugGeoIpValue.setText(ElrorixApplication.getGeoIPLocale().getDisplayCountry());
                        }
                    }
                });

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the profile request is handled, and resultCode is ignored; the login state alone
        // decides whether to switch to the login tab.
        if (requestCode == PROFILE_VIEW_REQUEST) {
            if (ElrorixApplication.isLoggedin() == false) {
                AbstractStartupActivity.getInstance().loadLoginPageTab();
            }
        }
    }

    @Override
    public void handleSearchEnter(String content) {
        // do nothing
    }

    @Override
    public void handleSearchSelect(ElrorixContent content) {
        // do nothing
    }

    @Override
    public void clearSearch() {
        // Passes an empty string to handleSearchEnter, which does nothing here.
        handleSearchEnter("");
    }

    @Override
    public ContentsCollection handleSearchTyping(String typedValue) {
        // do nothing
        return null;
    }

    @Override
    public boolean shouldHandleSearch() {
        // Reports that this tab does not take search input.
        return false;
    }

    @Override
    public int[] getVisibleMenuItems() {
        // Only the help menu item is shown for this tab.
        return new int[] { R.id.menuHelp };
    }

    @Override
    public boolean onSelectItem(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menuHelp:
                AppHandler.handleHelpClick(getActivity(), this.getClass()); break;
        }
        // Returns true for any item, including ids the switch does not handle.
        return true;
    }

    /**
     * Shows a single-choice dialog whose rows come from the listener. The listener is also the
     * dialog's click handler, so its onClick gets the tapped index, and AlertDialog closes the
     * dialog after a list tap.
     */
    public void launchPickList(SettingsPickListListener pickListListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The adapter asks the listener on every request, so counts and texts, including the
        // "(current)" mark, are worked out when rows are drawn.
        ListAdapter adapter = new ListAdapter() {

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return pickListListener.getCount();
            }

            @Override
            public Object getItem(int position) {
                return pickListListener.getItemText(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id.
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (convertView == null) {
                    // A new row is inflated only when no recycled view is offered; a recycled row
                    // just gets its text replaced.
                    row = getActivity().getLayoutInflater().inflate(R.layout.env_selection_row, null);
                }
                TextView txtTitle = (TextView) row.findViewById(R.id.env_text_view);
                txtTitle.setText(pickListListener.getItemText(position));
                return row;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return pickListListener.getCount();
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        };

        // setAdapter makes the listener the click handler, so its which argument is the adapter
        // position.
        builder.setAdapter(adapter, pickListListener);
        builder.show();
    }

    /**
     * Supplies a pick list's contents and, through the inherited onClick, handles the chosen
     * index.
     */
    public interface SettingsPickListListener extends DialogInterface.OnClickListener {

        int getCount();

        String getItemText(int position);

    }

}
