/*
 * Shows the signed-in user's profile: email, name, password change, UV link or manage rows, and
 * logout. onViewCreated fills the views from values cached in ElrorixApplication, and onResume,
 * pull-to-refresh and a Facebook link then call doGetUserDetail to refresh them. That method's
 * worker stores the fetched User in logginUser, and its UI listener reads that field to set texts
 * and row visibility. A cancelled child activity sets bReload so the next onResume skips one
 * reload. A UV relink error sets the static uvRelinkDisplayed, which stops onResume reloads while
 * it stays true.
 */
package net.elrorix.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.elrorix.video.R;

import java.util.Locale;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.common.ElrorixFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.AppHandler;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.LoginStatusListener;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.ChangeNameViewActivity;
import net.elrorix.android.view.ChangePasswordViewActivity;

import org.json.JSONObject;

public class ProfileViewFragment extends ElrorixFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, LoginStatusListener {

    /**
     * Static, so it is shared by every instance of this fragment. Once set by a relink error it
     * blocks the automatic reload in onResume and stops the relink screen from being launched
     * again.
     */
    public static boolean uvRelinkDisplayed = false;
    /**
     * Written by the worker in doGetUserDetail and read by its UI listener, so the listener must
     * see the value from the same run. clearUserData sets it back to null on logout.
     */
    private User logginUser;
    private RelativeLayout nameRow;
    private TextView nameText;
    private ImageView editNameArrow;
    private TextView editTextLabel;
    private TextView elrorixEmailText;
    private RelativeLayout changePwRow;
    private RelativeLayout manageUVRow;
    private TextView manageUVEmail;
    private RelativeLayout linkUVRow;
    protected SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_container);
        if (swipeLayout != null)
            swipeLayout.setOnRefreshListener(this);

        RelativeLayout elrorixRow = (RelativeLayout) view
                .findViewById(R.id.profile_elrorix_row);
        if (elrorixRow != null)
            elrorixRow.setOnClickListener(this);
        elrorixEmailText = (TextView) view
                .findViewById(R.id.profile_elrorix_email);
        if (elrorixEmailText != null)
            elrorixEmailText.setText(ElrorixApplication
                    .getCurrentUserEmail());

        nameRow = (RelativeLayout) view.findViewById(R.id.profile_name_row);
        nameText = (TextView) view.findViewById(R.id.profile_name_text);
        if (nameText != null) {
            String firstName = ElrorixApplication.getUserFirstname();
            String lastName = ElrorixApplication.getUserLastname();
            if (StringHelper.isEmpty(firstName)
                    || StringHelper.isEmpty(lastName)) {
                // The name is blanked if either part is missing, so formatName only ever gets two
                // non-empty parts here.
                nameText.setText("");
            } else {
                nameText.setText(formatName(firstName, lastName));
            }
        }

        editTextLabel = (TextView) view.findViewById(R.id.profile_name_edit_text);
        if (null != editTextLabel) {
            // The edit label and arrow start hidden. The detail load makes them visible only when
            // the user's name is editable.
            editTextLabel.setText(Localizer.get(KEYS.PROFILE_INFO_EDIT));
            editTextLabel.setVisibility(View.GONE);
        }

        editNameArrow = (ImageView) view.findViewById(R.id.profile_name_arrow);
        if (null != editNameArrow) {
            editNameArrow.setVisibility(View.GONE);
        }

        changePwRow = (RelativeLayout) view
                .findViewById(R.id.profile_change_password_row);
        if (changePwRow != null)
            changePwRow.setOnClickListener(this);

        TextView changePwLabel = (TextView) view
                .findViewById(R.id.profile_change_password_maintext);
        if (changePwLabel != null)
            changePwLabel.setText(Localizer
                    .get(KEYS.PROFILE_INFO_CHANGE_PASSWORD));

        manageUVRow = (RelativeLayout) view
                .findViewById(R.id.profile_manage_uv_row);
        // The manage row shows only when UV is linked and no forced relink is pending. The link
        // row below uses the exact opposite rule, so exactly one of the two is visible. For
        // example, linked with a forced relink gives manage GONE and link VISIBLE.
        if (manageUVRow != null) {
            manageUVRow.setOnClickListener(this);
            manageUVRow
                    .setVisibility(ElrorixApplication.getUvLinked()
                            && !ElrorixApplication
                                    .getForceUVRelinkRequired() ? View.VISIBLE
                            : View.GONE);
        }

        manageUVEmail = (TextView) view
                .findViewById(R.id.profile_manage_uv_email);
        if (manageUVEmail != null) {
            manageUVEmail.setText("");
        }

        linkUVRow = (RelativeLayout) view.findViewById(R.id.profile_link_uv_row);
        if (linkUVRow != null) {
            linkUVRow.setVisibility(ElrorixApplication.getUvLinked()
                    && !ElrorixApplication.getForceUVRelinkRequired() ? View.GONE
                    : View.VISIBLE);
        }
        Button linkUVButton = (Button) view
                .findViewById(R.id.profile_link_uv_button);
        if (linkUVButton != null)
            linkUVButton.setOnClickListener(this);

        Button logoutButton = (Button) view.findViewById(R.id.profile_logout_button);
        if (logoutButton != null) {
            logoutButton.setText(Localizer.get(KEYS.HEADER_LOGOUT));
            logoutButton.setOnClickListener(this);
        }

        if (TabletUtils.isTablet())
            modifyUIAccordingToOrientation(getResources()
                    .getConfiguration().orientation);

        View uvManageHelpImage = view.findViewById(R.id.profile_manage_uv_help);
        if (uvManageHelpImage != null) {
            uvManageHelpImage.setOnClickListener(this);
        }
        View uvLinkHelpImage = view.findViewById(R.id.profile_link_uv_help);
        if (uvLinkHelpImage != null) {
            uvLinkHelpImage.setOnClickListener(this);
        }
        // Paired with the removal in onDestroyView, so logout notifications only reach this
        // fragment while its views exist.
        ElrorixApplication.addLoginStatusListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ElrorixApplication.removeLoginStatusListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Set to false by onActivityResult when a child activity is cancelled. Android delivers that
     * result before onResume, so the reload is skipped once, then the flag is reset to true for
     * later resumes.
     */
    public boolean bReload = true;

    @Override
    public void onResume() {
        super.onResume();
        // Reloading is skipped when a UV relink screen has already been shown, or when the user
        // just cancelled a child activity.
        if (!uvRelinkDisplayed && bReload) {
            doGetUserDetail();
        }
        bReload = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        modifyUIAccordingToOrientation(newConfig.orientation);
    }

    private void modifyUIAccordingToOrientation(int orientation) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Both the name and password screens use request code 1. onActivityResult does not tell
        // them apart and looks only at the result code.
        case R.id.profile_name_row:
            Intent changeNameIntent = new Intent(getActivity(), ChangeNameViewActivity.class);
            startActivityForResult(changeNameIntent, 1);
            break;
        case R.id.profile_change_password_row:
            Intent changePasswordIntent = new Intent(getActivity(),
                    ChangePasswordViewActivity.class);
            startActivityForResult(changePasswordIntent, 1);
            break;
        case R.id.profile_manage_uv_row:
            // The URL only gates the launch. The web view is started from this fragment without
            // receiving the string.
            String url = ElrorixAPI.getManageUvURL();
            if (url != null) {
                Starter.launchManageUVWebView(this);
            }
            break;
        case R.id.profile_manage_uv_help:
            AppHandler.handleHelpClickOnTopic(getActivity(), AppHandler.HelpTopics.HELP_UV_MANAGE);
            break;
        case R.id.profile_link_uv_help:
            AppHandler.handleHelpClickOnTopic(getActivity(), AppHandler.HelpTopics.HELP_UV_LINKING);
            break;
        case R.id.profile_link_uv_button:
            Starter.launchUVLinkingWebView(this, null);
            break;
        case R.id.profile_logout_button:
            // The hosting activity is finished before the application-wide logout runs.
            getActivity().finish();
            ElrorixApplication.logout(false);
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from either child screen suppresses the next onResume reload, so the
        // profile is not fetched again for nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            bReload = false;
        }
        // Facebook authorization result
        if (requestCode == 32665) {
            // Results with this request code are handed to the shared Facebook object so it can
            // finish its authorization flow.
            ElrorixApplication.getFacebook().authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the Facebook profile, links the account with the given token through UserDao, and
     * stores the returned id, token and email in ElrorixApplication. A successful UI result then
     * reloads the profile through doGetUserDetail.
     */
    private void doConnectWithFacebook(final String access_token) {
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean success = false;
                String firstname = "";
                String lastname = "";
                try {
                    String json = ElrorixApplication.getFacebook().request("/me");
                    JSONObject profile = Util.parseJson(json);
                    String userId = profile.getString("id");
                    profile.getString("email");
                    String name = profile.getString("name");
                    lastname = profile.getString("last_name");
                    // The first name is the full name minus the last name's length, trimmed. For
                    // example, name "Ab Cd" (5) and last_name "Cd" (2) give len 3, then substring
                    // "Ab " trimmed to "Ab".
                    int len = name.length() - lastname.length();
                    firstname = name.substring(0, len);
                    firstname = firstname.trim();
                    ElrorixApplication.setFacebookId(userId);
                } catch (FacebookError e) {
                }

                // This runs even if the Graph request above threw FacebookError. In that case
                // firstname and lastname stay empty and the name setters below are skipped.
                User aUser = UserDao.linkUserWithFB(access_token);
                // The link counts as successful only when a user with a non-empty id comes back.
                // Otherwise the session values are left untouched and false is returned.
                if (aUser != null && aUser.getUser_id() != null && aUser.getUser_id().length() > 0) {
                    ElrorixApplication.setUserID(aUser.getUser_id());
                    ElrorixApplication.setAuthToken(aUser.getAuth_token());
                    ElrorixApplication.setCurrentUserEmail(aUser.getEmail());
                    if (firstname != null && !"".equals(firstname))
                        ElrorixApplication.setCurrentUserFirstname(firstname);
                    if (lastname != null && !"".equals(lastname))
                        ElrorixApplication.setCurrentUserLastname(lastname);
                    success = true;
                }
                return success;
            }
        }, new ResultListenerOnUI<Boolean>() {
            @Override
            public void onResultOnUI(Boolean result) {
                GAnalytics.trackEvent("FacebookConnect", "Success",
                        ElrorixApplication.getCurrentUserEmail());
                doGetUserDetail();
            }

            @Override
            public <E extends Exception> void onExceptionOnUI(E exception) {
                ExceptionHandler.handleException(exception, getActivity(), ProfileViewFragment.this);
                // On failure the stored Facebook login info is dropped after the error has been
                // reported.
                ElrorixApplication.removeFacebookLoginInfo();
            }
        });
    }

    // we are also using the same worker for getting the uv relink info.
    private void doGetUserDetail() {
        // The spinner is turned on here and turned off in both listener branches, so it stops
        // whether the load succeeds or fails.
        if (null != swipeLayout) {
            swipeLayout.setRefreshing(true);
        }
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean success = false;
                // The cached UV-linked flag is passed to the lookup. The cached first and last
                // names are updated only when the user has a non-empty id.
                logginUser = UserDao.getUserDetail(ElrorixApplication.getUvLinked());
                if (logginUser != null && logginUser.getUser_id() != null
                        && logginUser.getUser_id().length() > 0) {
                    success = true;
                    ElrorixApplication.setCurrentUserFirstname(logginUser.getFirst_name());
                    ElrorixApplication.setCurrentUserLastname(logginUser.getLast_name());
                }
                return success;
            }
        }, new ResultListenerOnUI<Boolean>() {
            @Override
            public void onResultOnUI(Boolean result) {
                // The UI is updated whenever logginUser is non-null, whatever the returned flag.
                // Null leaves every view as it was except the spinner.
                if (logginUser != null) {
                    // The name row gets its click handler only here, so tapping it does nothing
                    // until a load reports the name as editable.
                    if (logginUser.isNameEditable()) {
                        nameRow.setOnClickListener(ProfileViewFragment.this);
                        editTextLabel.setVisibility(View.VISIBLE);
                        editNameArrow.setVisibility(View.VISIBLE);
                    } else {
                        editTextLabel.setVisibility(View.GONE);
                        editNameArrow.setVisibility(View.GONE);
                    }
                    if (elrorixEmailText != null)
                        elrorixEmailText.setText(ElrorixApplication.getCurrentUserEmail());
                    if (nameText != null) {
                        nameText.setText(formatName(logginUser.getFirst_name(),
                                logginUser.getLast_name()));
                    }

                    // The row is both disabled and hidden when the password cannot be changed,
                    // which also blocks its click handler.
                    changePwRow.setEnabled(logginUser.canChangePassword());
                    changePwRow
                            .setVisibility(logginUser.canChangePassword() ? View.VISIBLE
                                    : View.GONE);
                    // The same rule as in onViewCreated, but using the server's linked flag. When
                    // not linked, the link row shows only if the server asks for a link prompt, so
                    // both UV rows can end up hidden.
                    if (logginUser.isUvLinked()
                            && !ElrorixApplication.getForceUVRelinkRequired()) {
                        linkUVRow.setVisibility(View.GONE);
                        manageUVRow.setVisibility(View.VISIBLE);
                        if (logginUser.getUvPrimaryEmail() != null)
                            manageUVEmail.setText(logginUser.getUvPrimaryEmail());
                    } else {
                        if (logginUser.isUvLinkPrompt())
                            linkUVRow.setVisibility(View.VISIBLE);
                        else {
                            linkUVRow.setVisibility(View.GONE);
                        }
                        manageUVRow.setVisibility(View.GONE);
                    }
                }
                if (null != swipeLayout) {
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public <E extends Exception> void onExceptionOnUI(E exception) {
                // A relink error from the DAO opens the relink screen at most once while
                // uvRelinkDisplayed is false. Setting that flag also stops later onResume reloads
                // from retrying.
                if (exception instanceof DaoException
                        && ExceptionHandler.isUVRelinkDaoException((DaoException) exception)) {
                    ElrorixLogger
                            .d("FlxMain", "ProfileViewActivity.doGetUserDetail: UV_40009");
                    if (!uvRelinkDisplayed) {
                        Starter.launchUVRelinkWebViewActivity(getActivity());
                        uvRelinkDisplayed = true;
                    }
                } else {
                    // The activity check keeps errors that arrive after the fragment has detached
                    // from being passed to the handler.
                    if (getActivity() != null) {
                        ExceptionHandler.handleException(exception, getActivity(), ProfileViewFragment.this);
                    }
                }
                if (null != swipeLayout) {
                    swipeLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        doGetUserDetail();
    }

    @Override
    public void onUserLoggedInStatusChanged(net.elrorix.android.util.LoginStatusListener.LoginStatus newStatus) {
        // Only the logged-out status has an effect. Any other status is ignored.
        if(newStatus.equals(LoginStatus.USER_LOGGED_OUT)) {
            clearUserData();
        }
    }
    
    /**
     * Locale.JAPAN matches only the ja_JP locale, so other Japanese locales use the default order.
     * For example, first "A" and last "B" give "B Aさん" under ja_JP and "A B" otherwise.
     */
    private String formatName(String first, String last) {
        Locale locale = ElrorixApplication.getLocale();
        String nameStr;
        if (Locale.JAPAN.equals(locale)) {
            nameStr = last + " " + first + "さん";
        } else {
            nameStr = first + " " + last;
        }
        return nameStr;
    }

    /**
     * Clears the cached user and the name and UV email texts. The email label and the visibility
     * of each row keep their last state.
     */
    private void clearUserData() {
        logginUser = null;
        if (nameText != null) {
            nameText.setText("");
        }
        if (manageUVEmail != null) {
            manageUVEmail.setText("");
        }

    }

}
