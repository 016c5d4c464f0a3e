/*
 * A help screen built from the help_page layout; despite its name it is a fragment. onViewCreated
 * sets the title, localizes the row labels, hides the feedback row and wires the report-problem
 * and FAQ rows to onClick, which opens WebViewActivity pages. launchReportProblemPage opens the
 * support page. When a user email is stored, it prefills the user's name and email through a
 * JavaScript call passed as an intent extra.
 */
package net.elrorix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.fragment.tab.ElrorixTabFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

public class HelpActivity extends ElrorixTabFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(Localizer.get(KEYS.SETTINGS_HELP_SUPPORT_CENTER));
        RelativeLayout feedback = (RelativeLayout) getView().findViewById(R.id.help_send_feedback_row);
        // The feedback row is hidden and gets no click listener here, so its onClick case cannot
        // be triggered from this screen.
        if (null != feedback)
            feedback.setVisibility(View.GONE);
        TextView feedbackTxt = (TextView) getView().findViewById(R.id.help_send_feedback_maintext);
        if (null != feedbackTxt)
            feedbackTxt.setText(Localizer.get(KEYS.PROFILE_SEND_FEEDBACK));
        RelativeLayout report = (RelativeLayout) getView().findViewById(R.id.help_report_problem_row);
        if (null != report)
            report.setOnClickListener(this);
        TextView reportTxt = (TextView) getView().findViewById(R.id.help_report_problem_maintext);
        if (null != reportTxt)
            reportTxt.setText(Localizer.get(KEYS.PROFILE_REPORT_PROBLEM));
        RelativeLayout helpFAQRow = (RelativeLayout) getView().findViewById(R.id.help_faq_row);
        if (null != helpFAQRow)
            helpFAQRow.setOnClickListener(this);
        TextView helpTxt = (TextView) getView().findViewById(R.id.help_faq_maintext);
        if (null != helpTxt)
            helpTxt.setText(Localizer.get(KEYS.HEADER_HELP));
    }

    @Override
    public void onClick(View view) {
        // The intent is built up front but used only by the FAQ case.
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        switch (view.getId()) {
            case R.id.help_report_problem_row:
                ElrorixLogger.logButtonClick(this, "Report a Problem");
                launchReportProblemPage(getActivity());
                break;

            case R.id.help_send_feedback_row:
                ElrorixLogger.logButtonClick(this, "Send Feedback");
                ElrorixLogger.emailSupport(getActivity(), ElrorixLogger.EmailTypeEnum.TYPE_FEEDBACK);
                break;

            case R.id.help_faq_row:
                ElrorixLogger.logButtonClick(this, "Help");
                intent.putExtra("FLIX_URL", ElrorixAPI.getHelpPageUrl());
                intent.putExtra("ZOOM_TAG", true);
                // CLEAR_TOP removes any activities above an existing WebViewActivity in the task
                // before this intent is delivered.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    /**
     * The method is static, so other activities can open the support page without this fragment.
     */
    public static void launchReportProblemPage(Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("FLIX_URL", ElrorixAPI.getSupportPageUrl());
        intent.putExtra("ZOOM_TAG", true);
        // Without a stored email the page opens with no prefill script.
        if (!StringHelper.isEmpty(ElrorixApplication.getCurrentUserEmail())) {
            // Example: first name A, last name B and email e give javascript:populateUserDetails({
            // name: "A B", email: "e" }, "Android").
            String js = "javascript:populateUserDetails({" + " name: \"" + escapeJs(ElrorixApplication.getUserFirstname()) + " " + escapeJs(ElrorixApplication.getUserLastname())
                    + "\"," + " email: \"" + escapeJs(ElrorixApplication.getCurrentUserEmail()) + "\"" + " }, \"Android\")";
            intent.putExtra("JAVA_NATIVEBRIDGE", js);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    // Keeps user details inside the JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: x"y becomes x\"y and a\b becomes a\\b. String.valueOf turns a null
        // value into the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
