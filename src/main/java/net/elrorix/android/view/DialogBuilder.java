/*
 * Turns integer dialog ids into configured Android dialogs, and also offers show helpers that
 * assemble one-off dialogs from text and listeners. Most dialogs built by createDialog route their
 * buttons through the DialogEvents singleton. DialogEvents notifies every registered
 * DialogListener once and then drops them all, so a caller registers a listener before each show.
 * The show helpers post creation or show() to the UI thread and skip the dialog if the activity is
 * finishing. Static state shared across calls covers the tracked progress dialog, the last server
 * message, and flags that keep the generic-error, upgrade and UV-link dialogs from stacking.
 */
package net.elrorix.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ObjectHolder;

/**
 * Builds and shows the app's dialogs.
 */

public class DialogBuilder {
	/**
	 * Dialog ids passed to createDialog and showDialog(int, Activity); all values in this class
	 * are distinct, so each id selects at most one switch case.
	 */
	public static final int SPLASH = 999999999;
	public static final int PRIVACY = 1000000010;

	// Logout dialogs. Dialogs hosting logout functions begin with "LOGOUT_"
	public static final int LOGOUT_ELRORIX = 1000000100;
	/**
	 * createDialog formats the shared logout title and message strings with the provider name;
	 * only that name differs from LOGOUT_ELRORIX.
	 */
	public static final int LOGOUT_FACEBOOK = 1000000101;
	/**
	 * The decimal string of this value is also the ObjectHolder key from which createDialog takes
	 * an optional custom title.
	 */
	public static final int LOGIN_CHOICE = 1000000102;

	public static final int WATCHNOW_CONFIRM = 1000000300;

	public static final int MSK_INELIGIBLE = 1000000400;
	/**
	 * Built from a custom layout on a transparent Dialog rather than as an AlertDialog.
	 */
	public static final int MSK_TOOLTIP = 1000001001;

	// Download dialogs
	public static final int DOWNLOAD_CONFIRM = 1000000200;
	public static final int DOWNLOAD_CANCEL = 1000000201;
	/**
	 * The decimal string of this value is the ObjectHolder key for the ContentLocker whose
	 * downloaded file size goes into the delete message; the entry is read, not removed.
	 */
	public static final int DOWNLOAD_DELETE = 1000000202;
	public static final int DOWNLOAD_STORAGE = 1000000203;
	public static final int DOWNLOAD_REACHED_LIMIT = 1000000204;
	public static final int DOWNLOAD_NO_SPACE = 1000000205;
	/**
	 * Not cancelable and without buttons, so the dialog stays up until code dismisses it.
	 */
	public static final int DOWNLOAD_INITIALIZING = 1000000206;
	public static final int DOWNLOAD_LICENSE_REFETCH_NEEDED = 1000000207;
	/**
	 * The only id whose dialog uses createDialog's customText argument, as its message.
	 */
	public static final int DOWNLOAD_LANGUAGE_NOTIFICATION = 1000000208;

	/**
	 * The dialog built for this id is also kept in the static dialog field.
	 */
	public static final int PROGRESS_DIALOG = 1000001002;

	public static final int MAX_DOWNLOADS_REACHED_DIALOG = 1000001102;
	public static final int URL_SERVER_ERROR = 1001001103;

	public static final int ALL_DOWNLOADS_CANCELED = 1001001104;
	/**
	 * createDialog has no case for this id; showGalaxyS5SDCardDownloadWarningDialog builds that
	 * dialog itself.
	 */
	public static final int GALAXY_S5_SD_CARD_DOWNLOAD_WARNING = 1001001105;

	// Diagnostic/Test dialogs
	public static final int DIAGNOSTIC_REPORT = 1000001000;

	/**
	 * Several of these error dialogs give their OK button no listener, so a tap on it never
	 * reaches DialogEvents.
	 */
	public static final int ERROR_NETWORK = 1000000900;
	public static final int ERROR_SERVER_DATA = 1000000901;
	public static final int ERROR_SERVER_API = 1000000902;
	/**
	 * The decimal string of this value is the ObjectHolder key that carries the message text;
	 * createDialog takes it with remove.
	 */
	public static final int ERROR_SERVER_MSG = 1000000903;
	public static final int ERROR_USER_ACCT = 1000000904;
	public static final int ERROR_STREAM_CREATE = 1000000905;
	public static final int ERROR_NOT_LICENSED = 1000000906;
	public static final int ERROR_UNKNOWN = 1000000907;
	public static final int ERROR_NETWORK_DOWNLOAD = 1000000908;
	public static final int ERROR_NETWORK_STREAM = 1000000909;

	private static long movieDownloadAssetSizeRaw;
	/**
	 * Size in bytes of the file found for the movie in the latest DOWNLOAD_DELETE build; being
	 * static, the value carries over from one build to the next.
	 */
	private static long movieDownloadedAssetSizeRaw;
	/**
	 * Last text supplied for ERROR_SERVER_MSG or ERROR_STREAM_CREATE. A later build that finds no
	 * new text in ObjectHolder shows this one again. It starts empty.
	 */
	private static String message = "";
	/**
	 * Set after a generic error dialog is posted and cleared by any of its callbacks; while it is
	 * set, further requests are dropped.
	 */
	private static boolean isGenericErrorDialogShown = false;
	/**
	 * True while an upgrade dialog is up; set in showUpgradeDialog and cleared by its buttons.
	 * That dialog is not cancelable, so only a button clears the flag.
	 */
	private static boolean isUpdateDialogShown = false;
	/**
	 * The progress dialog from PROGRESS_DIALOG. showProgressDialog checks it to avoid showing a
	 * second one, and dismissDialog dismisses and nulls it. Local variables named dialog in
	 * several methods shadow this field.
	 */
	private static Dialog dialog;
	/**
	 * Shared listeners that route button taps into the DialogEvents singleton. They pass Android's
	 * button constant as which, or the item index for list dialogs.
	 */
	private static final DialogInterface.OnClickListener dialogEventsPositiveClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			DialogEvents.instance().onPositiveButtonClick(whichButton);
		}
	};

	private static final DialogInterface.OnClickListener dialogEventsNegativeClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			DialogEvents.instance().onNegativeButtonClick(whichButton);
		}
	};

	private static final DialogInterface.OnClickListener dialogEventsNeutralClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			DialogEvents.instance().onNeutralButtonClick(whichButton);
		}
	};

	/**
	 * Back or cancel on a dialog is reported as a neutral click with which 0. A real neutral
	 * button passes BUTTON_NEUTRAL (-3), so which still tells the two apart.
	 */
	private static final DialogInterface.OnCancelListener dialogEventsCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			DialogEvents.instance().onNeutralButtonClick(0);
		}
	};
	
	/**
	 * Keeps showUVLinkRequiredDialog from stacking a second copy; cleared on dismiss and by the
	 * link button.
	 */
	private static boolean bUVLinkRequiredDialogShown = false;



	/**
	 * Callbacks for one dialog interaction. which holds the Android button constant, a list item
	 * index, or 0 for a cancel or a custom-layout button.
	 */
	public interface DialogListener {
		public void onPositiveButtonClick(int which);

		public void onNeutralButtonClick(int which);

		public void onNegativeButtonClick(int which);
	}

	/**
	 * Process-wide dispatcher used by the dialogs built in createDialog and by several show
	 * helpers. Listeners are one-shot: the first button or cancel event notifies all of them in
	 * insertion order and then clears the list.
	 */
	public static class DialogEvents {
		private static final DialogEvents INSTANCE = new DialogEvents();

		/**
		 * Iterated during dispatch. A listener that adds or removes listeners from inside its
		 * callback would make the LinkedList iterator throw ConcurrentModificationException.
		 */
		private final List<DialogListener> listeners = new LinkedList<DialogListener>();

		private DialogEvents() {
		}

		public static DialogEvents instance() {
			return INSTANCE;
		}

		public void addListener(DialogListener listener) {
			this.listeners.add(listener);
		}

		/**
		 * Drops all pending listeners without notifying any of them.
		 */
		public void removeListeners() {
			this.listeners.clear();
		}

		/**
		 * The list is cleared after the loop, so a listener registered for one dialog is consumed
		 * by whichever dialog reports first, whatever button that was.
		 */
		public void onPositiveButtonClick(int which) {
			for (DialogListener listener : this.listeners) {
				listener.onPositiveButtonClick(which);
			}
			this.listeners.clear();
		}

		/**
		 * Also reached on cancel through dialogEventsCancel, with which 0.
		 */
		public void onNeutralButtonClick(int which) {
			for (DialogListener listener : this.listeners) {
				listener.onNeutralButtonClick(which);
			}
			this.listeners.clear();
		}

		public void onNegativeButtonClick(int which) {
			for (DialogListener listener : this.listeners) {
				listener.onNegativeButtonClick(which);
			}
			this.listeners.clear();
		}
	}

	/**
	 * The empty customText only matters for DOWNLOAD_LANGUAGE_NOTIFICATION, which would then show
	 * an empty message.
	 */
	public static Dialog createDialog(final Activity activity, int id) {
		return createDialog(activity, id, "");
	}

	/**
	 * Builds, but does not show, the dialog for id. It returns null for ids with no case, such as
	 * DOWNLOAD_CONFIRM and GALAXY_S5_SD_CARD_DOWNLOAD_WARNING. Some cases read inputs from
	 * ObjectHolder under the id's decimal string, so callers store those inputs first.
	 */
	public static Dialog createDialog(final Activity activity, int id,
			String customText) {
		Dialog dialog = null;
		final Resources res = activity.getResources();

		switch (id) {
		case SPLASH:
			// The splash layout gets no listeners, so cancelling it does not reach DialogEvents.
			dialog = new Dialog(activity, R.style.TransparentDialog);
			dialog.setContentView(R.layout.splash);
			dialog.setCancelable(true);
			break;
		case PRIVACY:
			AlertDialog.Builder privacyBuilder = new AlertDialog.Builder(
					activity);
			// Terms of service is the positive button and privacy policy the negative one, so the
			// callback that fires tells the listener which document was chosen.
			privacyBuilder.setTitle(res.getString(R.string.tos_title));
			privacyBuilder.setMessage(res.getString(R.string.tag_privacy_policy));
			privacyBuilder.setCancelable(true);
			privacyBuilder.setOnCancelListener(dialogEventsCancel);
			privacyBuilder.setPositiveButton(res
					.getString(R.string.terms_of_service),
					dialogEventsPositiveClick);
			privacyBuilder.setNegativeButton(
					res.getString(R.string.privacy_policy),
					dialogEventsNegativeClick);
			dialog = privacyBuilder.create();
			break;
		case LOGOUT_FACEBOOK:
			AlertDialog.Builder fbLogoutBuilder = new AlertDialog.Builder(
					activity);
			// The shared logout strings receive the provider name through %s.
			String fbTitle = String.format(activity.getResources().getString(
					R.string.mymovies_logout_dialog_title), "Facebook");
			String fbMsg = String.format(res
					.getString(R.string.mymovies_logout_dialog_message),
					"Facebook");
			fbLogoutBuilder.setTitle(fbTitle);
			fbLogoutBuilder.setMessage(fbMsg);
			fbLogoutBuilder.setCancelable(true);
			fbLogoutBuilder.setOnCancelListener(dialogEventsCancel);
			// This inline listener does the same as dialogEventsPositiveClick.
			fbLogoutBuilder.setPositiveButton(
					res.getString(R.string.label_logout),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							DialogEvents.instance().onPositiveButtonClick(
									whichButton);
						}
					});
			fbLogoutBuilder.setNegativeButton(
					res.getString(R.string.label_cancel),
					dialogEventsNegativeClick);
			dialog = fbLogoutBuilder.create();
			break;
		case LOGOUT_ELRORIX:
			AlertDialog.Builder flixLogoutBuilder = new AlertDialog.Builder(
					activity);
			String flixTitle = String.format(activity.getResources().getString(
					R.string.mymovies_logout_dialog_title), "Elrorix");
			String flixMsg = String
					.format(res.getString(R.string.mymovies_logout_dialog_message),
							"Elrorix");
			flixLogoutBuilder.setTitle(flixTitle);
			flixLogoutBuilder.setMessage(flixMsg);
			flixLogoutBuilder.setCancelable(true);
			flixLogoutBuilder.setOnCancelListener(dialogEventsCancel);
			flixLogoutBuilder.setPositiveButton(
					res.getString(R.string.label_logout),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							DialogEvents.instance().onPositiveButtonClick(
									whichButton);
						}
					});
			flixLogoutBuilder.setNegativeButton(
					res.getString(R.string.label_cancel),
					dialogEventsNegativeClick);
			dialog = flixLogoutBuilder.create();
			break;
		case LOGIN_CHOICE:
			AlertDialog.Builder loginChoiceBuilder = new AlertDialog.Builder(
					activity);
			// remove, not get, so a custom title applies to one build only; later builds fall back
			// to the default title.
			String lchoice = (String) ObjectHolder.instance().remove(
					String.valueOf(LOGIN_CHOICE));
			if (lchoice != null) {
				loginChoiceBuilder.setTitle(lchoice);
			} else {
				loginChoiceBuilder.setTitle(res
						.getString(R.string.login_choice_title));
			}
			// Tapping an item reports a positive click whose which is its position in
			// R.array.login_choices, for example 0 for the first. The Cancel button reports a
			// negative click.
			loginChoiceBuilder.setItems(R.array.login_choices,
					dialogEventsPositiveClick);
			loginChoiceBuilder.setCancelable(true);
			loginChoiceBuilder.setOnCancelListener(dialogEventsCancel);
			loginChoiceBuilder.setNegativeButton(
					res.getString(R.string.label_cancel),
					dialogEventsNegativeClick);
			dialog = loginChoiceBuilder.create();
			break;
		case WATCHNOW_CONFIRM:
			AlertDialog.Builder watchBuilder = new AlertDialog.Builder(activity);
			watchBuilder.setTitle(Localizer.get(KEYS.TITLEDETAIL_WATCHBTN));
			watchBuilder.setMessage(Localizer.get(KEYS.ANDROID_WATCH_NOW_CONFIRM));
			watchBuilder.setCancelable(true);
			watchBuilder.setOnCancelListener(dialogEventsCancel);
			watchBuilder.setPositiveButton(
					Localizer.get(KEYS.PARATURE_CONTACT_YES),
					dialogEventsPositiveClick);
			// No goes to the neutral callback, so listeners see it like a cancel; which is
			// BUTTON_NEGATIVE (-2) for the button and 0 for a cancel.
			watchBuilder.setNegativeButton(
					Localizer.get(KEYS.PARATURE_CONTACT_NO),
					dialogEventsNeutralClick);
			dialog = watchBuilder.create();
			break;
		case MSK_INELIGIBLE:
			AlertDialog.Builder mskIneligibleBuilder = new AlertDialog.Builder(
					activity);
			mskIneligibleBuilder.setTitle(res
					.getString(R.string.msk_ineligible_title));
			
			mskIneligibleBuilder.setMessage(res
					.getString(R.string.msk_ineligible_msg));
			mskIneligibleBuilder.setCancelable(true);
			mskIneligibleBuilder.setOnCancelListener(dialogEventsCancel);
			mskIneligibleBuilder.setNeutralButton(res.getString(R.string.label_ok),
					dialogEventsNeutralClick);
			dialog = mskIneligibleBuilder.create();
			break;
		case MSK_TOOLTIP:
			// The lookups below assume R.layout.msk_tooltip_dialog contains both the close and
			// pick_your_movie views; calling setOnClickListener on a missing view would throw
			// NullPointerException.
			dialog = new Dialog(activity, R.style.TransparentDialog);
			dialog.setContentView(R.layout.msk_tooltip_dialog);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(dialogEventsCancel);

			// close btn
			dialog.findViewById(R.id.close).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// Reported as a negative click with a null dialog and which 0. The
							// pick button below reports positive with the same arguments, so only
							// the callback identifies the button.
							dialogEventsNegativeClick.onClick(null, 0);
						}
					});

			// pick your movie btn
			ImageView mskButtonImage = (ImageView) dialog
					.findViewById(R.id.pick_your_movie);
			mskButtonImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogEventsPositiveClick.onClick(null, 0);
				}
			});
			String mskTooltipUrl = ElrorixApplication.getMskTooltipUrl();
			if (mskTooltipUrl != null && mskTooltipUrl.length() > 0) {
			}
			break;
		case PROGRESS_DIALOG:
		{
			AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(activity); 
			progressDialogBuilder.setMessage(Localizer.get(KEYS.HINT_FORM_LOADING));
			progressDialogBuilder.setCancelable(true);
			dialog = progressDialogBuilder.create(); 
			// Stored in the static field when it is built, before it is shown, so
			// showProgressDialog and dismissDialog act on this instance.
			DialogBuilder.dialog = dialog;
			break;
		}
		case DOWNLOAD_CANCEL:
			AlertDialog.Builder downloadCancelBuilder = new AlertDialog.Builder(
					activity);
			downloadCancelBuilder.setTitle(Localizer
					.get(KEYS.REGISTRATION_FORM_CANCEL));
			downloadCancelBuilder.setMessage(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_CANCEL_MSG));
			downloadCancelBuilder.setCancelable(true);
			downloadCancelBuilder.setOnCancelListener(dialogEventsCancel);
			downloadCancelBuilder.setPositiveButton(
					Localizer.get(KEYS.PARATURE_CONTACT_YES),
					dialogEventsPositiveClick);
			// As in WATCHNOW_CONFIRM, No is delivered as a neutral click.
			downloadCancelBuilder.setNegativeButton(
					Localizer.get(KEYS.PARATURE_CONTACT_NO),
					dialogEventsNeutralClick);
			dialog = downloadCancelBuilder.create();
			break;
		case DOWNLOAD_DELETE:
			Formatter deleteMsgFormatter = new Formatter();
			AlertDialog.Builder downloadDeleteBuilder = new AlertDialog.Builder(
					activity);
			// Internal storage is the default when no movie is registered or no downloaded file
			// info is found for it.
			DownloadHelper.StorageType flixMovieStorageType = DownloadHelper.StorageType.INTERNAL;
			// get, not remove, so the movie stays in ObjectHolder after this build.
			ContentLocker flixMovie = (ContentLocker) net.elrorix.android.util.utils.ObjectHolder
					.instance().get(String.valueOf(DOWNLOAD_DELETE));
			if (flixMovie != null) {
				DownloadHelper.DownloadedMovieFileInfo movieDownloadedInfo = DownloadHelper
						.findDownloadedMovieInfo(flixMovie);
				if (movieDownloadedInfo != null) {
					movieDownloadedAssetSizeRaw = movieDownloadedInfo.fileSize;
					flixMovieStorageType = movieDownloadedInfo.storageType;
				} else {
					movieDownloadedAssetSizeRaw = 0;
				}
			}
			// Space expected once the file is deleted: free space on its storage plus its size.
			// For example, 1,500,000,000 bytes free plus a 2,000,000,000-byte file gives
			// 3,500,000,000, which readableFileSize formats into the message.
			long availableSpacePostDelete = (DownloadHelper
					.findRemainingSpace(flixMovieStorageType) + movieDownloadedAssetSizeRaw);
			downloadDeleteBuilder.setCancelable(true);
			downloadDeleteBuilder.setOnCancelListener(dialogEventsCancel);
			downloadDeleteBuilder.setTitle(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_DELETE_TITLE));
			String notEnoughSpaceVariableString = deleteMsgFormatter
					.format(Localizer.get(KEYS.ANDROID_DOWNLOAD_DELETE_MSG),
							DownloadHelper
									.readableFileSize(availableSpacePostDelete))
					.toString();
			downloadDeleteBuilder.setMessage(notEnoughSpaceVariableString);

			downloadDeleteBuilder.setPositiveButton(
					Localizer.get(KEYS.PARATURE_CONTACT_YES),
					dialogEventsPositiveClick);
			downloadDeleteBuilder.setNegativeButton(
					Localizer.get(KEYS.PARATURE_CONTACT_NO),
					dialogEventsNeutralClick);
			// toString has already copied the text out, so closing the Formatter does not affect
			// the message.
			deleteMsgFormatter.close();
			dialog = downloadDeleteBuilder.create();
			break;
		case DOWNLOAD_STORAGE:
			AlertDialog.Builder downloadStorageBuilder = new AlertDialog.Builder(
					activity);
			downloadStorageBuilder.setTitle(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_STORAGE_TITLE));
			downloadStorageBuilder.setMessage(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_STORAGE_MSG));
			downloadStorageBuilder.setCancelable(true);
			downloadStorageBuilder.setOnCancelListener(dialogEventsCancel);
			downloadStorageBuilder.setNeutralButton(res.getString(R.string.label_ok), dialogEventsNeutralClick);
			dialog = downloadStorageBuilder.create();
			break;
		case DOWNLOAD_REACHED_LIMIT:
			AlertDialog.Builder downloadLimitBuilder = new AlertDialog.Builder(
					activity);
			downloadLimitBuilder.setTitle(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_EXCEEDED_LIMIT_TITLE));
			// Reuses the storage message text; only the title differs from DOWNLOAD_STORAGE.
			downloadLimitBuilder.setMessage(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_STORAGE_MSG));
			downloadLimitBuilder.setCancelable(true);
			downloadLimitBuilder.setOnCancelListener(dialogEventsCancel);
			downloadLimitBuilder.setNeutralButton(res.getString(R.string.label_ok), dialogEventsNeutralClick);
			dialog = downloadLimitBuilder.create();
			break;
		case DOWNLOAD_NO_SPACE:
			AlertDialog.Builder downloadNoSpaceBuilder = new AlertDialog.Builder(
					activity);
			downloadNoSpaceBuilder.setCancelable(true);
			downloadNoSpaceBuilder.setOnCancelListener(dialogEventsCancel);
			downloadNoSpaceBuilder.setTitle(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_EXCEEDED_SPACE_TITLE));
			downloadNoSpaceBuilder.setMessage(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_NOT_ENOUGH_SPACE));
			downloadNoSpaceBuilder.setNeutralButton(res.getString(R.string.label_ok),
					dialogEventsNeutralClick);
			dialog = downloadNoSpaceBuilder.create();
			break;
		case DOWNLOAD_INITIALIZING:
			AlertDialog.Builder initializingBuilder = new AlertDialog.Builder(
					activity);
			try {
				// re-decode the localized text from ISO-8859-1 bytes as UTF-8
				initializingBuilder.setMessage(new String(
						Localizer.get(KEYS.ANDROID_INITIALIZING).getBytes("ISO-8859-1"), "UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				ElrorixLogger.d("FlxMain", "Unknown localization Encoding", uee);
			}
			// With no cancel and no buttons, the dialog stays until code dismisses it. If
			// UnsupportedEncodingException was thrown above, the dialog has no message.
			initializingBuilder.setCancelable(false);
			dialog = initializingBuilder.create();
			break;
		case DOWNLOAD_LICENSE_REFETCH_NEEDED:
			AlertDialog.Builder refetchBuilder = new AlertDialog.Builder(activity);
			refetchBuilder.setMessage(Localizer
					.get(KEYS.ANDROID_DOWNLOAD_LICENSE_REFETCH_NEEDED));
			refetchBuilder.setCancelable(true);
			refetchBuilder.setOnCancelListener(dialogEventsCancel);
			refetchBuilder.setNeutralButton(res.getString(R.string.label_ok), dialogEventsNeutralClick);
			dialog = refetchBuilder.create();
			break;
			
		case DOWNLOAD_LANGUAGE_NOTIFICATION:
			// The themed wrapper applies the centered alert style to this dialog only.
			AlertDialog.Builder languageBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(activity, R.style.CenterAlignedAlertDialog));
			languageBuilder.setTitle(Localizer.get(KEYS.TITLEDETAIL_LANGUAGE));
			languageBuilder.setMessage(customText);
			languageBuilder.setCancelable(true);
			languageBuilder.setOnCancelListener(dialogEventsCancel);
			// OK reports positive and Change reports neutral, so a cancel looks like Change except
			// that which is 0 rather than BUTTON_NEUTRAL.
			languageBuilder.setPositiveButton(Localizer.get(KEYS.VERSION_UPGRADE_OK), dialogEventsPositiveClick);
			languageBuilder.setNeutralButton(Localizer.get(KEYS.TITLEDETAIL_CHANGE), dialogEventsNeutralClick);
			dialog = languageBuilder.create();
			break;
		case DIAGNOSTIC_REPORT:
			AlertDialog.Builder diagnosticBuilder = new AlertDialog.Builder(
					activity);
			diagnosticBuilder.setTitle(res.getString(R.string.diagnostics_title));
			diagnosticBuilder.setMessage(res.getString(R.string.diagnostics_report));
			diagnosticBuilder.setCancelable(true);
			diagnosticBuilder.setOnCancelListener(dialogEventsCancel);
			diagnosticBuilder.setPositiveButton(res.getString(R.string.yes),
					dialogEventsPositiveClick);
			diagnosticBuilder.setNegativeButton(res.getString(R.string.no),
					dialogEventsNegativeClick);
			dialog = diagnosticBuilder.create();
			break;
		case ERROR_NETWORK:
			AlertDialog.Builder errNetworkBuilder = new AlertDialog.Builder(
					activity);
			
			errNetworkBuilder.setMessage(Localizer
					.get(KEYS.CONNECTION_UNAVAILABLE));
			errNetworkBuilder.setCancelable(true);
			// Opens the system wireless settings first, then reports a positive click to
			// DialogEvents.
			errNetworkBuilder.setPositiveButton(Localizer
					.get(KEYS.GENERAL_SETTINGS),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Starter
									.launchSystemWirelessSettings(activity);
							dialogEventsPositiveClick.onClick(dialog,
									whichButton);
						}
					});
			errNetworkBuilder.setNegativeButton(activity.getResources()
					.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialogEventsNegativeClick.onClick(dialog,
									whichButton);
						}
					});
			// This later call overrides setCancelable(true) above, so back cannot dismiss the
			// dialog and one of the two buttons must be tapped. No cancel listener is set.
			errNetworkBuilder.setCancelable(false);
			dialog = errNetworkBuilder.create();
			break;
		case ERROR_SERVER_DATA:
			// There is neither an OK listener nor a cancel listener, so this dialog never notifies
			// DialogEvents; registered listeners stay until another dialog reports.
			dialog = new AlertDialog.Builder(activity)
					.setMessage(
							"Elrorix servers have encountered an unexpected problem. Please try again momentarily.")
					.setTitle("Server Data Problem").setCancelable(true)
					.setNeutralButton("OK", null).create();
			break;
		case ERROR_SERVER_API:
			dialog = new AlertDialog.Builder(activity)
					.setMessage(
							"Elrorix servers have encountered an unexpected problem. Please try again momentarily.")
					.setTitle("Server API Problem").setCancelable(true)
					.setNeutralButton("OK", null).create();
			break;
		case ERROR_SERVER_MSG:
			// remove consumes the text. When none is present the static message stays as it was;
			// for example, text shown by an earlier build appears again, and before any text has
			// arrived the message is empty.
			String msg = (String) net.elrorix.android.util.utils.ObjectHolder.instance()
					.remove(String.valueOf(ERROR_SERVER_MSG));
			if (msg != null) {
				message = msg;
			}
			dialog = new AlertDialog.Builder(activity).setMessage(message)
					.setTitle("Problem Encountered").setCancelable(true)
					.setNeutralButton("OK", null).create();
			break;
		case ERROR_USER_ACCT:
			dialog = new AlertDialog.Builder(activity)
					.setMessage(
							"Your account was logged out due to inactivity. Please log in again.")
					.setTitle("User Account Problem").setCancelable(true)
					.setNeutralButton("OK", null).create();
			break;
		case ERROR_STREAM_CREATE:
			String msgStream = (String) net.elrorix.android.util.utils.ObjectHolder.instance()
					.remove(String.valueOf(ERROR_STREAM_CREATE));
			// Same one-shot handoff as ERROR_SERVER_MSG. Because it shares the same static
			// message, text last supplied for a server error can appear here.
			if (msgStream != null) {
				message = msgStream;
			}
			dialog = new AlertDialog.Builder(activity).setMessage(message)
					.setTitle("Streaming Problem").setCancelable(true)
					.setNeutralButton("OK", null).create();
			break;
		case ERROR_NOT_LICENSED:
			dialog = new AlertDialog.Builder(activity)
					.setMessage(Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGE))
					.setCancelable(true).setNeutralButton("OK", null).create();
			break;
		case ERROR_UNKNOWN:
			dialog = new AlertDialog.Builder(activity)
					.setMessage(
							"The app has encountered an unexpected problem. Please try again or restart the app. If the problem persists, please contact us through the link at the bottom of the Home tab.")
					.setTitle("Problem Encountered").setCancelable(true)
					.setNeutralButton("OK", null).create();
			break;
		case ERROR_NETWORK_DOWNLOAD:
			// Same two-button settings flow as ERROR_NETWORK; the final setCancelable(false) in
			// the chain overrides the earlier true.
			dialog = new AlertDialog.Builder(activity)
					.setMessage(Localizer
							.get(KEYS.CONNECTION_REQUIRED_FOR_DOWNLOAD))
					.setCancelable(true)
					.setPositiveButton(Localizer.get(KEYS.GENERAL_SETTINGS),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Starter
											.launchSystemWirelessSettings(activity);
									dialogEventsPositiveClick.onClick(dialog,
											whichButton);
								}
							})
					.setNegativeButton(activity.getResources().getString(
							android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialogEventsNegativeClick.onClick(dialog,
											whichButton);
								}
							}).setCancelable(false).create();
			break;
		case ERROR_NETWORK_STREAM:
			dialog = new AlertDialog.Builder(activity)
					.setMessage(Localizer
							.get(KEYS.CONNECTION_REQUIRED_FOR_STREAMING))
					.setCancelable(true)
					.setPositiveButton(Localizer.get(KEYS.GENERAL_SETTINGS),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Starter
											.launchSystemWirelessSettings(activity);
									dialogEventsPositiveClick.onClick(dialog,
											whichButton);
								}
							})
					.setNegativeButton(activity.getResources().getString(
							android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialogEventsNegativeClick.onClick(dialog,
											whichButton);
								}
							}).setCancelable(false).create();
			break;
		case MAX_DOWNLOADS_REACHED_DIALOG:
			AlertDialog.Builder maxDownloadsReachedDialog = new AlertDialog.Builder(activity);
			// The message comes from the error-code lookup rather than from a KEYS entry.
			maxDownloadsReachedDialog.setMessage(Localizer.getMessageForErrorCode("ES_601"));
			maxDownloadsReachedDialog.setCancelable(true);
			maxDownloadsReachedDialog.setOnCancelListener(dialogEventsCancel);
			maxDownloadsReachedDialog.setNeutralButton(res.getString(R.string.label_ok),
					dialogEventsNeutralClick);
			dialog = maxDownloadsReachedDialog.create();
			break;
		case URL_SERVER_ERROR:
			AlertDialog.Builder maxurlServerErrorDialog = new AlertDialog.Builder(activity);
			maxurlServerErrorDialog.setMessage(Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGE));
			maxurlServerErrorDialog.setCancelable(true);
			maxurlServerErrorDialog.setOnCancelListener(dialogEventsCancel);
			maxurlServerErrorDialog.setNeutralButton(res.getString(R.string.label_ok),
					dialogEventsNeutralClick);
			dialog = maxurlServerErrorDialog.create();
			break;
		case ALL_DOWNLOADS_CANCELED:
			AlertDialog.Builder DownloadFeatureDisabledDialog = new AlertDialog.Builder(activity);
			DownloadFeatureDisabledDialog.setMessage(Localizer.get(KEYS.ANDROID_DOWNLOAD_DISABLED));
			DownloadFeatureDisabledDialog.setCancelable(true);
			DownloadFeatureDisabledDialog.setOnCancelListener(dialogEventsCancel);
			DownloadFeatureDisabledDialog.setNeutralButton(res.getString(R.string.label_ok),
					dialogEventsNeutralClick);
			dialog = DownloadFeatureDisabledDialog.create();
			break;
			default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Shows the HTML terms with clickable links. The listener is called directly, not through
	 * DialogEvents, so it must be non-null. A cancel counts as decline with which 0.
	 */
	public static void showTermsOfService(final Activity activity,
			final DialogListener listener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		String msg = activity.getString(R.string.tos);
		// fromHtml turns the markup into spans, which the LinkMovementMethod set in showDialog
		// makes tappable.
		Spanned s = Html.fromHtml(msg);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
				.setMessage(s)
				.setCancelable(true)
				.setTitle(activity.getString(R.string.tos_title))
				.setPositiveButton(activity.getString(R.string.tos_accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.onPositiveButtonClick(whichButton);
							}
						})
				.setNegativeButton(activity.getString(R.string.tos_decline),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.onNegativeButtonClick(whichButton);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onNegativeButtonClick(0);
					}
				});

		showDialog(dialogBuilder, activity, true);
	}

	/**
	 * Same flow as showTermsOfService. The message is plain text, but passing true still gives the
	 * positive button initial focus.
	 */
	public static void showExitDialog(final Activity activity,
			final DialogListener listener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		String msg = Localizer.get(KEYS.ANDROID_EXIT);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
				.setMessage(msg).setCancelable(true)
				.setPositiveButton(Localizer.get(KEYS.PARATURE_CONTACT_YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.onPositiveButtonClick(whichButton);
							}
						})
				.setNegativeButton(Localizer.get(KEYS.PARATURE_CONTACT_NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.onNegativeButtonClick(whichButton);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onNegativeButtonClick(0);
					}
				});

		showDialog(dialogBuilder, activity, true);
	}

	/**
	 * Delegates to showInfoDialog, so the warning is not cancelable and only OK closes it.
	 */
	public static void showStreamUnsupported(Activity activity) {
		showInfoDialog(activity, activity.getString(R.string.stream_warning),
				activity.getString(R.string.stream_unsupported));
	}

	public static void showNonWifiStreamUnsupported(Activity activity) {
		showInfoDialog(activity, activity.getString(R.string.stream_warning),
				activity.getString(R.string.stream_unsupported_non_wifi));
	}

	/**
	 * Shows the name of the current app environment; the OK button has no listener, so nothing is
	 * notified.
	 */
	public static void showAppEnvironment(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(ElrorixApplication.getAppEnvironment().name());
		builder.setNeutralButton(activity.getResources().getString(
				R.string.label_ok), null);
		showDialog(builder, activity);
	}

	public static void showStreamUnsupportedOnRootedDevices(Activity activity) {
		showInfoDialog(activity, activity.getString(R.string.stream_warning),
				activity.getString(R.string.stream_unsupported_rooted));
	}

	/**
	 * Not cancelable, so only OK closes the dialog. OK notifies DialogEvents first, then the
	 * activity itself when it implements DialogListener.
	 */
	public static void showInfoDialog(final Activity activity, String title,
			String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
				.setTitle(title).setCancelable(false).setMessage(message)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DialogEvents.instance().onNeutralButtonClick(
								whichButton);
						if (activity instanceof DialogListener) {
							((DialogListener) activity)
									.onNeutralButtonClick(whichButton);
						}
					}
				});
		showDialog(dialogBuilder, activity);
	}

	/**
	 * Does not use DialogEvents. Each event calls the given listener unconditionally, so it must
	 * not be null, and then the activity if it implements DialogListener. A cancel counts as
	 * negative with which 0.
	 */
	public static void showDialogWithPositiveNegativeButtons(
			final Activity activity, String title, String message,
			String positiveBtnText, String negativeBtnText,
			final DialogListener listener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(positiveBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.onPositiveButtonClick(whichButton);
								if (activity instanceof DialogListener) {
									((DialogListener) activity)
											.onPositiveButtonClick(whichButton);
								}
							}
						})
				.setNegativeButton(negativeBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.onNegativeButtonClick(whichButton);
								if (activity instanceof DialogListener) {
									((DialogListener) activity)
											.onNegativeButtonClick(whichButton);
								}
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onNegativeButtonClick(0);
						if (activity instanceof DialogListener) {
							((DialogListener) activity).onNegativeButtonClick(0);
						}
					}
				});

		showDialog(dialogBuilder, activity);
	}

	/**
	 * Uses the localized default message, which the overload below strips of its placeholder.
	 */
	public static void showGenericErrorDialogWithContactUsButton(
			final Activity activity) {
		String message = Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGELINK);
		showGenericErrorDialogWithContactUsButton(activity, message);
	}

	public static void showGenericErrorDialogWithContactUsButton(
			final Activity activity, String message) {
		// Only one generic error dialog at a time; each of its three callbacks clears the flag, as
		// does a show that a finishing activity dropped.
		if (activity == null || activity.isFinishing() || isGenericErrorDialogShown) {
			return;
		}

		DialogListener listener = new DialogListener() {
			@Override
			public void onPositiveButtonClick(int which) {
				isGenericErrorDialogShown = false;
				ElrorixLogger.emailSupport(activity,
						ElrorixLogger.EmailTypeEnum.TYPE_REPORT_PROBLEM);
			}
			@Override
			public void onNeutralButtonClick(int which) {
				isGenericErrorDialogShown = false;
			}
			@Override
			public void onNegativeButtonClick(int which) {
				isGenericErrorDialogShown = false;
			}
		};
		
		if(message != null) {
			try {
				// Example: "Error %s(ES_500) occurred" becomes "Error ES_500 occurred". If no ")"
				// follows, endIndex is -1 and substring throws; the catch below then leaves the
				// message unchanged.
				if(message.indexOf("%s(") > -1) {
					int startIndex = message.indexOf("%s(");
					int endIndex = message.indexOf(")", startIndex);
					// drop the "%s(" placeholder and its closing parenthesis, keeping the text between them
					message = message.substring(0, startIndex) + message.substring(startIndex+3, endIndex) + message.substring(endIndex + 1);
				}
				else if(message.indexOf(" - %s") > -1) {
					// Example: "Load failed - %s" becomes "Load failed". This branch is an else,
					// so a message that also contains "%s(" keeps its " - %s".
					int startIndex = message.indexOf(" - %s");
					message = message.substring(0, startIndex);
				}
			}
			catch(Exception e) {
				// Logs the failure; the message is shown as it was before stripping.
				ElrorixLogger.e("FlxMain",  "showGenericErrorDialogWithContactUsBotton: " +e + ", message:" +message);						
			}
		}
		String positiveBtnText = Localizer.get(KEYS.PARATURE_CONTACT_US);
		String negativeBtnText =  Localizer.get(KEYS.BUTTON_CLOSE);
		
		// The empty title leaves the dialog with only the message and the two buttons.
		showDialogWithPositiveNegativeButtons(activity, "", message,
				positiveBtnText, negativeBtnText,
				listener);
		// Set before this method returns, so every later call is refused until a callback or the
		// finishing check below clears it.
		isGenericErrorDialogShown = true;
		// Runs after the posted show: an activity that began finishing before it never shows the
		// dialog, so no button will clear the flag.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.isFinishing()) {
					isGenericErrorDialogShown = false;
				}
			}
		});
	}

	/**
	 * Returns true only when it has posted an upgrade dialog. It compares the installed
	 * versionCode with the config: a forced upgrade gets a single OK button, an optional one that
	 * the user has not ignored gets OK and Ignore, and any other case shows nothing. It returns
	 * false while a previous upgrade dialog is still up.
	 */
	public static boolean showUpgradeDialog(final Activity activity, ElrorixConfig elrorixConfig) {
		if (activity == null || activity.isFinishing() || isUpdateDialogShown){ 
			return false;
		}
		isUpdateDialogShown = false;
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
					.setTitle(Localizer.get(KEYS.VERSION_UPGRADE_TITLE))
					.setCancelable(false);
			dialogBuilder.setCancelable(false);

			// A forced upgrade offers no way out: the dialog is not cancelable and has only OK.
			if (elrorixConfig.shouldForceUpgrade(pi.versionCode)) {
				// force upgrade with one button
				dialogBuilder.setMessage(
						Localizer.get(KEYS.VERSION_UPGRADE_TEXT))
						.setPositiveButton(
								Localizer.get(KEYS.VERSION_UPGRADE_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										isUpdateDialogShown = false;
										DialogEvents.instance().onPositiveButtonClick(whichButton);
										if (activity instanceof DialogListener) {
											((DialogListener) activity)
													.onPositiveButtonClick(whichButton);
										}
									}
								});
				// Marked before showing, so both the return value and the guard reflect the posted
				// dialog.
				isUpdateDialogShown = true;
			} else if (elrorixConfig.shouldUpgrade(pi.versionCode) && !ElrorixApplication.getIsUpgradeIgnored()) {
				dialogBuilder.setMessage(
						Localizer.get(KEYS.VERSION_UPGRADE_TEXT))
						.setPositiveButton(
								Localizer.get(KEYS.VERSION_UPGRADE_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										isUpdateDialogShown = false;
										DialogEvents.instance().onPositiveButtonClick(whichButton);
										if (activity instanceof DialogListener) {
											((DialogListener) activity)
													.onPositiveButtonClick(whichButton);
										}
									}
								});
				// Ignore reports a negative click. This method only reads getIsUpgradeIgnored;
				// remembering the choice is left to the listeners.
				dialogBuilder.setNegativeButton(
						Localizer.get(KEYS.VERSION_UPGRADE_IGNORE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								isUpdateDialogShown = false;
								DialogEvents.instance().onNegativeButtonClick(whichButton);
								if (activity instanceof DialogListener) {
									((DialogListener) activity)
											.onNegativeButtonClick(whichButton);
								}
							}
						});
				isUpdateDialogShown = true;
			}
			else {
				// good to go, no upgrade
				isUpdateDialogShown = false;
			}

			if (isUpdateDialogShown) {
				showDialog(dialogBuilder, activity);
			}
		} catch (Exception ex) {
			// Any failure, such as getPackageInfo not finding the package or a null config,
			// returns the flag as it stood, which is still false if the failure came before a
			// branch set it.
			return isUpdateDialogShown;
		}
		return isUpdateDialogShown;
	}

	private static void showDialog(AlertDialog.Builder dialogBuilder,
			final Activity activity) {
		showDialog(dialogBuilder, activity, false);
	}

	/**
	 * The dialog is created and shown inside the posted runnable, so both happen on the UI thread.
	 * The finishing check runs before posting and again when the runnable executes.
	 */
	private static void showDialog(final AlertDialog.Builder dialogBuilder,
			final Activity activity, final boolean isDialogMessageClickable) {
		if (activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// the activity may have started finishing before this runs
				if (!activity.isFinishing()) {
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
					// The alert's message view and buttons exist only after show(), so the link
					// and focus setup follows the show call.
					if (isDialogMessageClickable) {
						// make links in the message clickable
						TextView messageView = (TextView) dialog
								.findViewById(android.R.id.message);
						messageView
								.setMovementMethod(LinkMovementMethod
										.getInstance());
						Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						if (positiveButton != null) {
							positiveButton.requestFocus();
						}						
					}
				}
			}
		});
	}

	public static void showProgressDialog(final Activity activity) {
		// show only if no progress dialog is currently showing
		if (dialog == null || !dialog.isShowing()) {
			// createDialog stores the new dialog in the static field, so the check above sees it
			// on the next call.
			showDialog(createDialog(activity, DialogBuilder.PROGRESS_DIALOG),
					activity);
		}
	}

	/**
	 * Acts only on the tracked progress dialog and leaves other dialogs alone. The field is nulled
	 * even if dismiss throws, so showProgressDialog can create a fresh dialog afterwards.
	 */
	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ElrorixLogger.e("FlxMain", "Exception dismissing a dialog: " + e);
			} finally {
				dialog = null;
			}
		}
	}

	public static void showNoInternetDialog(final Activity activity) {
		// Builds the settings-or-cancel network dialog and posts its show.
		showDialog(createDialog(activity, DialogBuilder.ERROR_NETWORK),
				activity);
	}

	public static void showNoInternetDialogForStream(final Activity activity) {
		showDialog(
				createDialog(activity, DialogBuilder.ERROR_NETWORK_STREAM),
				activity);
	}

	public static void showNoInternetDialogForDownload(final Activity activity) {
		showDialog(createDialog(activity, DialogBuilder.ERROR_NETWORK_DOWNLOAD),
				activity);
	}
	
	/**
	 * id must be one createDialog builds; for ids without a case it returns null.
	 */
	public static void showDialog(int dialogId, final Activity activity) {
		showDialog(createDialog(activity, dialogId), activity);
	}
	
	/**
	 * Like the builder variant, but shows an already built dialog; the finishing check runs before
	 * posting and again inside the runnable.
	 */
	private static void showDialog(final Dialog dialog,
			final Activity activity) {
		if (activity.isFinishing()) {
			return;
		}      

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// the activity may have started finishing before this runs
				if (!activity.isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Galaxy S5 Specific Warning for downloads to SD cards
	 */
	public static void showGalaxyS5SDCardDownloadWarningDialog(final Activity activity,  int id, final DialogInterface.OnCancelListener onCancelListener, final DialogInterface.OnClickListener onClickListener) {
		final Resources res = activity.getResources();
		AlertDialog.Builder DownloadSDCardUnsupportedBuilder = new AlertDialog.Builder(
				activity);
		DownloadSDCardUnsupportedBuilder.setTitle("");
		DownloadSDCardUnsupportedBuilder.setMessage(Localizer
				.get(KEYS.DOWNLOAD_S5_SD_WARNING));
		DownloadSDCardUnsupportedBuilder.setCancelable(true);
		DownloadSDCardUnsupportedBuilder.setOnCancelListener(onCancelListener);
		// Both buttons go to the same onClickListener, which tells them apart by which:
		// BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2). Cancel goes to onCancelListener instead.
		DownloadSDCardUnsupportedBuilder.setPositiveButton(
				Localizer.get(KEYS.VERSION_UPGRADE_OK),
				onClickListener);
		DownloadSDCardUnsupportedBuilder.setNegativeButton(
				res.getString(R.string.label_cancel), onClickListener);

		Dialog downloadGalaxyS5SDCardWarningDialog = DownloadSDCardUnsupportedBuilder
				.create();

		showDialog(downloadGalaxyS5SDCardWarningDialog, activity);
	}

	/**
	 * Shows the custom-layout UV link page, one copy at a time and only when connected. Unlike the
	 * other helpers it calls show() directly instead of posting, so it must run on the UI thread,
	 * and it does not check isFinishing.
	 */
	public static void showUVLinkRequiredDialog(final Activity activity, final boolean isRedeem,  final DialogInterface.OnClickListener onLinkUVButtonClickListener) {
		if( bUVLinkRequiredDialogShown || !ElrorixApplication.isConnected()) {
			return;
		}
		
		final Dialog dialog = new Dialog(activity, R.style.TransparentDialog);
		dialog.setContentView(R.layout.uv_required_page);
		// Only the redeem variant can be cancelled with back.
		dialog.setCancelable(isRedeem); 
		// Resets the flag on every dismissal, including a back-press cancel, which the button
		// handler alone would not cover.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dismissedDialog) {
				bUVLinkRequiredDialogShown = false; 
			}
		});
		
		// Each view lookup is null-checked, so a layout that lacks one of these ids simply leaves
		// that text out.
		TextView titleView = (TextView) dialog.findViewById(R.id.uv_required_title);
		if( titleView != null ) {
			titleView.setText(Localizer.get(KEYS.UV_REQUIRED_TITLE));
		}

		
		TextView textView = (TextView) dialog.findViewById(R.id.uv_required_text1);
		if( textView != null ) {
			if( isRedeem ) {
				textView.setText(Localizer.get(KEYS.UV_REQUIRED_REDEEM_TEXT));
			}
			else {
				textView.setText(Localizer.get(KEYS.UV_REQUIRED_TEXT1));
			}
		}
		
		textView = (TextView) dialog.findViewById(R.id.uv_required_text2);
		if( textView != null ) {
			textView.setText(Localizer.get(KEYS.UV_REQUIRED_TEXT2));
		}
		
		Button uvLinkButton = (Button) dialog.findViewById(R.id.uv_required_button);
		if( uvLinkButton != null ) {
			uvLinkButton.setText(Localizer.get(KEYS.UV_REQUIRED_BUTTON_TEXT));
			uvLinkButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if( onLinkUVButtonClickListener != null ) {
						// Passes a null dialog and which 0, so the listener must not rely on its
						// dialog argument.
						onLinkUVButtonClickListener.onClick(null, 0);
					}
					dialog.dismiss();
					bUVLinkRequiredDialogShown = false;
				}
			});
		}
		
		dialog.show();
		
		// Set after show(), so the guard at the top refuses further calls until the dismiss
		// listener or the link button clears it.
		bUVLinkRequiredDialogShown = true;
	}
}
