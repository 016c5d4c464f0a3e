/*
 * Base detail screen for one content locker that lets the user stream or download it and pick
 * audio, subtitle and definition. setupView finds the shared views, then initViews copies the
 * locker's language choices into fields and fills the trailer/extras table and the resume-time
 * bar. The watch-now and download click listeners check download state and connectivity, then
 * route through the audio/subtitle and definition picker activities, whose results return in
 * onActivityResult and lead to startMoviePlayback or startMovieDownload. selectedAudio,
 * selectedSubtitle and selectedStandard are the state these steps share, and download callbacks
 * refresh the screen through populateStreamingUi and the subclass's updateProgress.
 */
package net.elrorix.android.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.Formatter;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.DownloadDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.data.downloadupdate.DownloadListener;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.drm.PlaybackManager;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.Download;
import net.elrorix.android.model.flixmodel.DownloadAsset;
import net.elrorix.android.model.flixmodel.ElrorixConfig.LanguageObj;
import net.elrorix.android.model.flixmodel.PhysicalAsset.Definition;
import net.elrorix.android.storage.ExternalStorage;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.ProgressMonitorListener;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ObjectHolder;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AudioSubtitleSelectionViewActivity;
import net.elrorix.android.view.DefinitionSelectionPageActivity;
import net.elrorix.android.view.DialogBuilder;

/**
 * Subclasses supply download controls, progress display and delete behaviour through the abstract
 * methods. The activity registers itself as DownloadListener and ProgressMonitorListener only once
 * downloadContent starts a download, and it unregisters in onDestroy and when a download is
 * cancelled.
 */
public abstract class AbstractLockerDetailActivity extends
		AbstractContentDetailsActivity<ContentLocker> implements
		DownloadListener, ProgressMonitorListener {
	/**
	 * Message code for the download error handler when storage is out of space.
	 */
	private static final int DOWNLOAD_ERROR_NOT_ENOUGH_SPACE = 1;

	/**
	 * Request codes for activities started for result
	 */
	protected static final int audioSubActivityForDownloadRequest = 12981;
	/**
	 * Request code for the panel's own audio/subtitle picker; its result only updates the
	 * selection, with no follow-up stream or download.
	 */
	protected static final int audioSubActivityRequest = 12982;
	/**
	 * Request code for the definition picker; the dialog style returned with the result decides
	 * whether playback (0) or a download (1 or 2) follows.
	 */
	protected static final int defintionSelectionActivityRequest = 12983;
	/**
	 * Request code for the picker opened by onWatchNowClick when no definition exists for the
	 * audio; after a successful result onWatchNowClick runs again.
	 */
	protected static final int audioSubActivityForStreamRequest = 12984;
	protected static final int notCastableDialog = 12985;

	protected ContentLocker currentSelectedContent;
	/**
	 * Locale of the chosen audio track, empty until initViews copies it from the content;
	 * onWatchNowClick falls back to the locker's own audio while this is empty.
	 */
	protected String selectedAudio = "";
	/**
	 * Definition used for playback and download; it defaults to SD and is set back to SD when only
	 * SD exists or while casting.
	 */
	protected Definition selectedStandard = Definition.SD;
	/**
	 * Locale of the chosen subtitle; initViews stores the subtitle-off locale when the content has
	 * no subtitle selected.
	 */
	protected String selectedSubtitle = "";


	private TextView audioSubtitleLabel;
	/**
	 * Panel that opens the audio/subtitle picker; setupView disables it until populateStreamingUi
	 * enables it.
	 */
	private ViewGroup audioSubtitleSelectPanel;
	private TextView audioSubtitleValueTextView;

	/**
	 * Resume-time frame, text and bar; initViews shows resume info only when all three were found
	 * in the layout.
	 */
	private View resumeTimeLayout;
	private ProgressBar resumeTimeProgressBar;
	private TextView resumeTimeText;
	
	protected ProgressDialog mDialog;
	
	/** downloadInitDialog:  download wait / initiating dialog; showed while waiting for DL Asset to be downloaded */
	protected ProgressDialog downloadInitDialog;
	
	/**
	 * Holds one row for the trailer and one per extra content, rebuilt in initViews; it stays null
	 * when the layout has no such table.
	 */
	protected TableLayout trailerECTable;

	/**
	 * Handler that updates the streaming ui items on the UI thread.
	 */
	private final Handler populateStreamingUiHandler = new Handler() {
		// Any message, whatever its what code, triggers a full populateStreamingUi on the thread
		// that created this handler.
		@Override
		public void handleMessage(Message message) {
			populateStreamingUi();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after the parent's onCreate has returned, so the horizontal title/rating orientation
		// applies from this point on.
		this.ratingTitleOrientation = LinearLayout.HORIZONTAL;
	}

	@Override
	protected ContentLocker getContentForActivity() {
	    // Reads the locker from the application's current-content slot rather than from the
	    // intent.
	    return ElrorixApplication.getCurrentContent();
	}

	/**
	 * Both this and getLanguageReferenceContentLocker return the screen's locker here; since they
	 * are overridable, playback can target one locker while the language lists come from another.
	 */
	protected ContentLocker getCurrentPlayableContentLocker() {
		return this.contentlocker;
	}

	protected ContentLocker getLanguageReferenceContentLocker() {
		return this.contentlocker;
	}

	@Override
	protected String getBackTitleText() {
		// Falls back to the localized collection header when there is no locker or it has no
		// parent; otherwise the parent content's name is shown.
		String backTitle = this.contentlocker == null
				|| this.contentlocker.getParentContent() == null ? Localizer
				.get(KEYS.HEADER_COLLECTION) : this.contentlocker
				.getParentContent().getName();
		return backTitle;
	}

	@Override
	protected void setupView() {
		super.setupView();
		
		this.trailerECTable = (TableLayout) this.findViewById(R.id.trailer_ec_table);

		this.audioSubtitleSelectPanel = (ViewGroup) this
				.findViewById(R.id.audio_subtitle_select_panel);
		this.audioSubtitleLabel = (TextView) this
				.findViewById(R.id.audio_subtitle_label);
		// The label is only replaced when a localized string exists, so otherwise the layout's own
		// text stays.
		if (this.audioSubtitleLabel != null
				&& !StringHelper.isEmpty(Localizer
						.get(KEYS.LABEL_AUDIO_SUBTITLE))) {
			this.audioSubtitleLabel.setText(Localizer
					.get(KEYS.LABEL_AUDIO_SUBTITLE));
		}
		this.audioSubtitleValueTextView = (TextView) this
				.findViewById(R.id.audio_subtitle_value);
		if (this.audioSubtitleSelectPanel != null) {
			// Starts disabled; populateStreamingUi enables it once the language labels are known.
			this.audioSubtitleSelectPanel.setEnabled(false);

			this.audioSubtitleSelectPanel
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ElrorixLogger.logButtonClick(AbstractLockerDetailActivity.this, "Audio/Subtitle");
							// Reopens the picker with the current choices; audioSubActivityRequest
							// makes the result update the selection only.
							selectAudioSubtitleLanguages(audioSubActivityRequest,
									selectedAudio, selectedSubtitle);
						}
					});
		}

		this.resumeTimeLayout = this
				.findViewById(R.id.tds_resume_time_frame);
		this.resumeTimeText = (TextView) this
				.findViewById(R.id.tds_resume_time_text);
		this.resumeTimeProgressBar = (ProgressBar) this
				.findViewById(R.id.tds_resume_time_progressbar);
	}

	/**
	 * Sets per-content state and views, and does nothing for null content. bEnablePlayControls
	 * also decides whether populateStreamingUi runs before the parent's initViews.
	 */
	protected void initViews(ContentLocker content, boolean bEnablePlayControls) {
		if (null != content) {
			// The false flag matches the streaming calls elsewhere; the download path asks the
			// locker for its audio with true.
			this.selectedAudio = content.getSelectedAudio(false);
			// With no subtitle selected, the subtitle-off language's locale is stored, so the
			// field holds the off locale rather than staying empty.
			this.selectedSubtitle = (content.getSelectedSubtitle() != null) ? content
					.getSelectedSubtitle().getLocale() : LanguageObj
					.getSubtitleOffObj().getLocale();
			
			if (bEnablePlayControls) {
			        populateStreamingUi();
			}

			if (null != this.trailerECTable) {
				// Rows are cleared first so repeated initViews calls, such as the one after a
				// language change, do not add duplicates.
				this.trailerECTable.removeAllViews();
				TableRow row;
				View v;
				
			    // Builds one row more than the extras count: row 0 is the trailer and row i shows
			    // extra i-1. With 2 extras, 3 rows are built: trailer, extra 0, extra 1.
			    for (int i=0; i< (this.contentlocker.getExtraContetnsList().size()+1); i++){
			        row = new TableRow(this);
			        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			        // Reuses the episode row layout without attaching it; the number, downloaded
			        // icon and progress bar are hidden and the view is added to the row by hand.
			        v = this.getLayoutInflater().inflate(R.layout.episode_list_row_tablet, row, false);
					
					v.findViewById(R.id.episode_text_number).setVisibility(View.GONE);
					TextView ecTitleTxt = (TextView) v.findViewById(R.id.episode_text_name);
					if (i == 0) {
					    ecTitleTxt.setText("play trailer");
					}
					else {
						if (this.contentlocker.getExtraContetnsList().size() > 0)
					        ecTitleTxt.setText(this.contentlocker.getExtraContetnsList().get(i-1).getName());
					}

					v.findViewById(R.id.episode_downloaded_icon).setVisibility(View.GONE);
					v.findViewById(R.id.download_progress_bar).setVisibility(View.GONE);
					
					row.addView(v);
					this.trailerECTable.addView(row);
			    }
			}
			
			// The parent's initViews runs only after the language fields and the table are set.
			super.initViews(content, bEnablePlayControls);
			
			if (content instanceof ContentLocker
					&& this.resumeTimeLayout != null
					&& this.resumeTimeText != null
					&& this.resumeTimeProgressBar != null) {
				// Movie resume time functions
				try {
					// The stored position is in seconds and is turned into whole minutes, with any
					// position of 1 to 59 seconds counted as 1 minute so that a started movie
					// always shows progress. For example, 150 seconds becomes 2.
					int resumeTime = PlaybackManager
							.loadPlayPosition(this.contentlocker.getRightsId());
					if(0 < resumeTime){
						if(resumeTime < 60){
							resumeTime = 1;
						}else{
							resumeTime = resumeTime/60;
						}
					}
					// Run time is parsed as minutes; a non-numeric value throws, and the catch
					// below hides the frame.
					int duration = Integer
							.parseInt(this.contentlocker.getRunTime());
					if(0 < resumeTime && 0 < duration) {
						String remainingTimeTxt = Localizer.get(KEYS.TIME_REMAINING);
						// Example: duration 125 and resumeTime 20 give 105 remaining, shown as 1
						// hour 45 minutes, and a progress of 20*100/125 = 16 percent.
						int remainingTime = duration - resumeTime;
						int remainingHour = remainingTime/60;
						int remainingMin = remainingTime - (remainingHour * 60);
						// The localized string must take two integer arguments, hours then
						// minutes; a format mismatch throws and is caught below.
						remainingTimeTxt = String.format(remainingTimeTxt, remainingHour, remainingMin);
						this.resumeTimeText.setText(remainingTimeTxt);
						this.resumeTimeLayout.setVisibility(View.VISIBLE);
						this.resumeTimeProgressBar.setProgress(resumeTime * 100 / duration);
					} else {
						// INVISIBLE rather than GONE keeps the frame's space in the layout.
						this.resumeTimeLayout.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					this.resumeTimeLayout.setVisibility(View.INVISIBLE);
				}
			}

		}

	}

	/**
	 * Sends the reference locker's audio and subtitle lists plus the current locales to the
	 * picker, which returns its choices as extras read in onActivityResult under requestId. The
	 * subtitle extra is left out when selectedSub is null.
	 */
	protected void selectAudioSubtitleLanguages(int requestId,	String selectedAudio, String selectedSub) {
		Intent audioSubtitleIntent = new Intent(this,
				AudioSubtitleSelectionViewActivity.class);
		String[] audioList = getLanguageReferenceContentLocker().getAudioList(
				false);
		String[] subtitleList = getLanguageReferenceContentLocker()
				.getSubtitleList();
		audioSubtitleIntent.putExtra("audio_list", audioList);
		audioSubtitleIntent.putExtra("subtitle_list",subtitleList);
		audioSubtitleIntent.putExtra("selected_audio_locale", selectedAudio);
		if (selectedSub != null) {
			audioSubtitleIntent.putExtra("selected_subtitle_locale",
			selectedSub);
		}
		startActivityForResult(audioSubtitleIntent, requestId);
	}

	/**
	 * Refreshes the language panel and then the subclass's download controls. Fully downloaded
	 * content shows the downloaded audio and subtitle labels, with the panel enabled but not
	 * clickable and its label grey; otherwise the panel is clickable and the label black.
	 */
	protected void populateStreamingUi() {
		boolean isDownloaded = DownloadHelper
				.isAllDownloaded(this.contentlocker);
		String audioLangString = ElrorixApplication.getElrorixConfig()
				.getLabelForLocale(this.selectedAudio);
		String subtitleLangString = ElrorixApplication.getElrorixConfig()
				.getLabelForLocale(this.selectedSubtitle);
		if (isDownloaded) {
			LanguageObj audioObj = DownloadHelper
					.getDownloadedAudioLocale(this.contentlocker);
			LanguageObj subtitleObj = DownloadHelper
					.getDownloadedSubtitleLocale(this.contentlocker);
			audioLangString = (null == audioObj) ? "" : audioObj.getLabel();
			subtitleLangString = (null == subtitleObj) ? "" : subtitleObj
					.getLabel();
			if (this.audioSubtitleSelectPanel != null) {
				this.audioSubtitleSelectPanel.setEnabled(true);
				this.audioSubtitleSelectPanel.setClickable(false);
				if (null != this.audioSubtitleLabel) {
					this.audioSubtitleLabel.setTextColor(Color.GRAY);
				}
			}
		} else {
			if (this.audioSubtitleSelectPanel != null) {
				this.audioSubtitleSelectPanel.setEnabled(true);
				this.audioSubtitleSelectPanel.setClickable(true);
				if (null != this.audioSubtitleLabel) {
					this.audioSubtitleLabel.setTextColor(Color.BLACK);
				}
			}
		}
		// The value text is set only when both labels are non-empty, so a missing label keeps the
		// previous text.
		if (this.audioSubtitleSelectPanel != null
				&& !StringHelper.isEmpty(audioLangString)
				&& !StringHelper.isEmpty(subtitleLangString)) {
			this.audioSubtitleValueTextView.setText(audioLangString + "/"
					+ subtitleLangString);
		}

		// prepareDownloadControls runs at the end of every refresh, even when the layout has no
		// panel.
		prepareDownloadControls();
	}

	/**
	 * Does nothing without current playable content in the application. While casting, castable
	 * content goes to the cast player; otherwise a dialog offers local playback with the current
	 * selections, and its cancel button does nothing.
	 */
	public void startMoviePlayback() {
		if (ElrorixApplication.getCurrentPlayableContent() != null) {
			if(isCasting()){
				if(ElrorixApplication.getCurrentPlayableContent().isCastable()){
					Starter.launchCastPlayer(this, ElrorixApplication.getCurrentPlayableContent(), null);
				}else{
					// Throw up a dialog
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage(Localizer.get(KEYS.CHROMECAST_PLAYBACK_NOT_AVAILABLE));
					alert.setPositiveButton(
						    Localizer.get(KEYS.VERSION_UPGRADE_OK),
						    new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Drm.playMovie(
											AbstractLockerDetailActivity.this,
											getCurrentPlayableContentLocker(),
											AbstractLockerDetailActivity.this.selectedStandard,
											AbstractLockerDetailActivity.this.selectedAudio,
											AbstractLockerDetailActivity.this.selectedSubtitle);
									// Orientation is locked once playback has been requested, here
									// and in the non-casting branch.
									lockOrientation();
								}
							});
					alert.setNegativeButton(
						    Localizer.get(KEYS.TITLEDETAIL_PLAYERNOTFOUND_CANCEL), null);
					alert.show();
				}
			}else{
				Drm.playMovie(this, getCurrentPlayableContentLocker(),
						this.selectedStandard, this.selectedAudio,
						this.selectedSubtitle);
				lockOrientation();
			}
		}
	}
	
	/**
	 * Chooses the download definition for the selected audio: NONE sends the user back to the
	 * audio/subtitle picker for download, SD starts the download at once, and HD opens the
	 * definition picker with style 2.
	 */
	protected void showDefinitionSelectionForDownload() {
		Definition availability = getCurrentPlayableContentLocker()
		.getAvailableDefinitions(selectedAudio, true);
		if (Definition.NONE == availability) {
			// Passes the locker's stored download audio and subtitle rather than the fields, so
			// the picker starts from the content's own choice.
			selectAudioSubtitleLanguages(audioSubActivityForDownloadRequest,
					getCurrentPlayableContentLocker().getSelectedAudio(true),
					getCurrentPlayableContentLocker().getSelectedSubtitle() != null ?
								getCurrentPlayableContentLocker().getSelectedSubtitle().getLocale() : null);
		} else {
			Intent hdsdIntent = new Intent(this,
					DefinitionSelectionPageActivity.class);
			hdsdIntent
					.putExtra("name", getTitleDisplayName());
			if (Definition.HD == availability) {
				hdsdIntent
						.putExtra(
								"defintition_dialog_style",
								2);
			} else if (Definition.SD == availability) {
				this.selectedStandard = Definition.SD;
				// Preferences are stored on the locker first because startMovieDownload downloads
				// that same locker.
				getCurrentPlayableContentLocker().setCurrentSelectedPreferences(this.selectedStandard, this.selectedAudio, this.selectedSubtitle);
				startMovieDownload();
				return;
			} else {
				DialogBuilder.showInfoDialog(this, "",
						Localizer.getMessageForErrorCode("DC_404"));
			}
			this.startActivityForResult(hdsdIntent, defintionSelectionActivityRequest);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentLocker targetContentLocker = this.contentlocker;
		switch (requestCode) {
		// Audio subtitle selection
		case audioSubActivityForStreamRequest:
		// Falls through to the shared handling with the target switched to the playable locker;
		// audioSubActivityRequest keeps this.contentlocker as the target.
		case audioSubActivityForDownloadRequest:
			targetContentLocker = getCurrentPlayableContentLocker();
			// If it is Main movie, then targetContentLocker = this.contentlocker
		case audioSubActivityRequest:
			if (resultCode == Activity.RESULT_OK) {
				String thisSelectedAudio = data.getExtras().getString("selected_audio_locale");
				String thisSelectedSubtitle = data.getExtras().getString("selected_subtitle_locale");

				// When both returned locales are non-empty and equal the current ones, nothing is
				// saved and the flow simply continues to download definition selection or
				// streaming.
				if (!StringHelper.isEmpty(thisSelectedSubtitle) && !StringHelper.isEmpty(thisSelectedAudio)
						&& thisSelectedAudio.equals(selectedAudio) && thisSelectedSubtitle.equals(selectedSubtitle)){
					if (requestCode == audioSubActivityForDownloadRequest) {
						showDefinitionSelectionForDownload();
					}
					else if (requestCode == audioSubActivityForStreamRequest) {
						onWatchNowClick(true);
					}
				}
				else {
					// Otherwise the new locales replace the fields, the label is updated, and the
					// choice is stored on this.contentlocker with SD and saved through UserDao
					// before continuing.
					this.selectedAudio = thisSelectedAudio;
					this.selectedSubtitle = thisSelectedSubtitle;
					
					String audioSubValueText = ElrorixApplication
							.getElrorixConfig()
							.getLabelForLocale(this.selectedAudio)
							+ "/"
							+ ElrorixApplication.getElrorixConfig()
									.getLabelForLocale(this.selectedSubtitle);
					if (null != this.audioSubtitleValueTextView) {
						this.audioSubtitleValueTextView
								.setText(audioSubValueText);
					}
					GAnalytics.trackEvent("AudioSubtitle-Select", "Success", contentlocker.getName() + " " + audioSubValueText);
					
					
					// call onResult on UI thread
					// after returning from this, we need to show the Def screen again (if HD)
					this.contentlocker.setCurrentSelectedPreferences(Definition.SD,
							this.selectedAudio, this.selectedSubtitle);
					// The update uses the target locker's rights id, which differs from
					// this.contentlocker when a subclass overrides
					// getCurrentPlayableContentLocker.
					final ContentLocker finalContent = targetContentLocker;
					// The follow-up step runs from both callbacks, so a failed save still
					// continues to definition selection or streaming. On success the views are
					// rebuilt only when the target is this screen's locker.
					UserDao.updateUserContentMediaPref(finalContent.getRightsId(), 
										selectedAudio, selectedSubtitle, 
				new ResultListenerOnUI<Boolean>() {

					@Override
					public <E extends Exception> void onException(E exception) {
						super.onException(exception);
						DialogBuilder.dismissDialog();
						
						if (requestCode == audioSubActivityForDownloadRequest) {
							showDefinitionSelectionForDownload();
						}
						else if (requestCode == audioSubActivityForStreamRequest) {
							onWatchNowClick(true);
						}
					}

					@Override
					public void onResultOnUI(Boolean result) {
						if (finalContent.equals(contentlocker)) {
							initViews(contentlocker, true);
						}
						if (requestCode == audioSubActivityForDownloadRequest) {
							showDefinitionSelectionForDownload();
						}
						else if (requestCode == audioSubActivityForStreamRequest) {
							onWatchNowClick(true);
						}
					}
				});
				}
			}
			break;
		// Definition selection Download
		case defintionSelectionActivityRequest:
			if (resultCode == Activity.RESULT_OK) {
				// The returned name must match a Definition constant, because valueOf throws for
				// any other value.
				String selected = data.getExtras().getString(
						"selected_definition");
				if (!StringHelper.isEmpty(selected)) {
					this.selectedStandard = Definition.valueOf(selected);
					getCurrentPlayableContentLocker()
							.setCurrentSelectedPreferences(
									this.selectedStandard, this.selectedAudio,
									this.selectedSubtitle);
					// Style tells which flow opened the picker: 0 from onWatchNowClick starts
					// playback, while 1 and 2 start a download; other values do nothing. A missing
					// extra reads as 0.
					int style = data.getExtras().getInt("defintition_dialog_style");
					switch (style) {
					case 0:
						GAnalytics.trackEvent("Stream-Definition-Select", "Success", contentlocker.getName() + " " + this.selectedStandard);
						startMoviePlayback();
						break;
					case 1:
					case 2:
						startMovieDownload();
						break;
					default:
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Downloads the playable locker, so the download uses the preferences stored on it just
	 * before.
	 */
	protected void startMovieDownload() {
		GAnalytics.trackEvent("Download-Definition-Select", "Success", contentlocker.getName() + " " + this.selectedStandard);
		downloadContent(getCurrentPlayableContentLocker());
	}

	/**
	 * Called at the end of every populateStreamingUi to set up the subclass's download buttons.
	 */
	protected abstract void prepareDownloadControls();
	protected abstract void handleRequestedStreamOrDownload();
	
	/*
	 *  DownloadListener
	 */
	
	@Override
	public void downloadHasStarted() {
	}

	/**
	 * The refresh is posted with runOnUiThread, so the view updates happen on the UI thread
	 * whichever thread calls this.
	 */
	@Override
	public void downloadHasFinished() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				populateStreamingUi();
			}

		});
	}

	/**
	 * Cancel, delete and failure all take the same UI refresh as a finished download.
	 */
	@Override
	public void downloadHasCancelled() {
		downloadHasFinished();
	}

	@Override
	public void downloadHasDeleted() {
		downloadHasFinished();
	}

	@Override
	public void downloadHasFailed() {
		downloadHasFinished();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the progress and download listener lists, so a destroyed
		// screen gets no further callbacks.
		ElrorixApplication.removeProgressListener(this);
		DownloadUpdateService.removeDownloadListener(this);
	}

	/**
	 * Listener attached to the watch now button.
	 */
	protected final View.OnClickListener watchNowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ElrorixLogger.logButtonClick(AbstractLockerDetailActivity.this, "Watch Now");
			ElrorixLogger.d("FlxMain", "AbstractMovieDetailsActivity: watchNowClickListener clicked");
			// Passing true lets onWatchNowClick ask for confirmation when a download is in
			// progress.
			onWatchNowClick(true);
		}
	};
	
	/**
	 * Off the main thread it re-posts itself through watchNowHandler, carrying the flag as what 1
	 * or 0. On the main thread a downloaded movie with no download running plays locally;
	 * otherwise it streams, first asking for confirmation when a download is running and
	 * bShowWatchNowConfirmBox is true.
	 */
	protected void onWatchNowClick(boolean bShowWatchNowConfirmBox) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()){
			watchNowHandler.sendEmptyMessage(bShowWatchNowConfirmBox? 1 : 0);
		} else {
			GAnalytics.trackEvent("Stream", "Attempt", getCurrentPlayableContentLocker().getName());
			boolean isMovieDownloadInProgress = DownloadHelper.isMovieDownloadInProgress(getCurrentPlayableContentLocker()); 
			boolean isDownloaded = DownloadHelper.isDownloaded(getCurrentPlayableContentLocker());
			boolean isLocalPlayback = (!isMovieDownloadInProgress && isDownloaded);
			
			// Confirming in this dialog calls back with false, so the second pass skips the box
			// and goes on to stream.
			if (!isLocalPlayback && isMovieDownloadInProgress && bShowWatchNowConfirmBox) {
				showDialog(1000000300, watchNowConfirmDialogListener);
			} else if (!isLocalPlayback) {
				// Check for internet
				if (!ElrorixApplication.isConnected()) {
					DialogBuilder.showNoInternetDialogForStream(this);
					return;
				}
				
				// An empty selectedAudio falls back to the locker's streaming audio for the
				// definition check.
				Definition availability = getCurrentPlayableContentLocker().getAvailableDefinitions(StringHelper.isEmpty(this.selectedAudio) ?
								getCurrentPlayableContentLocker().getSelectedAudio(false) : this.selectedAudio, false);
				/*
				 * No definition available for the selected audio: show the
				 * audio/subtitle selection instead of launching the player
				 */
				if (Definition.NONE == availability) {
					selectAudioSubtitleLanguages(audioSubActivityForStreamRequest, getCurrentPlayableContentLocker().getSelectedAudio(false), getCurrentPlayableContentLocker().getSelectedSubtitle() != null ? getCurrentPlayableContentLocker().getSelectedSubtitle().getLocale() : null);
					/*
					 * Otherwise show Definition selection, or begin playback
					 * in case of casting or Only-SD.
					 */
				} else if (isCasting() || Definition.SD == availability) {
					// Casting always streams in SD, even when HD exists.
					this.selectedStandard = Definition.SD;
					// we already checked for internet before, hence bypass the checking here
					getCurrentPlayableContentLocker().setCurrentSelectedPreferences(this.selectedStandard, this.selectedAudio, this.selectedSubtitle);
					startMoviePlayback();
				} else if (Definition.HD == availability) {
					// Style 0 marks this as a stream request, so onActivityResult starts playback.
					Intent hdsdIntent = new Intent(this,
							DefinitionSelectionPageActivity.class);
					hdsdIntent
							.putExtra(
									"defintition_dialog_style",
									0);
					this.startActivityForResult(hdsdIntent, defintionSelectionActivityRequest);
				} else {
					DialogBuilder.showInfoDialog(this, "",
							Localizer.getMessageForErrorCode("DC_404"));
				}
			} else {
				// Local Download Playback, when All downloaded
				startMoviePlayback();
			}
		}
	}
	
	/**
	 * Only the positive button acts, and it retries watch-now without the confirm box.
	 */
	protected final DialogBuilder.DialogListener watchNowConfirmDialogListener = new DialogBuilder.DialogListener() {
		@Override
		public void onPositiveButtonClick(int requestCode) {
			onWatchNowClick(false);
		}

		@Override
		public void onNeutralButtonClick(int requestCode) {
			// Ignore
		}

		@Override
		public void onNegativeButtonClick(int requestCode) {
			// Ignore
		}
	};
	
	/**
	 * Carries the confirm flag from another thread: what 1 means true, and anything else false.
	 */
	protected Handler watchNowHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			onWatchNowClick(1 == message.what ? true : false);
		}
	};

	/**
	 * On confirm it stops and deletes the partial download, marks the locker cancelled, detaches
	 * this activity from progress and download listeners, and notifies the remaining listeners
	 * before the delayed UI refresh.
	 */
	protected final DialogBuilder.DialogListener downloadCancelDialogListener = new DialogBuilder.DialogListener() {
		@Override
		public void onPositiveButtonClick(int requestCode) {
			// cancel download
			DownloadHelper
					.cancelMovieDownload(getCurrentPlayableContentLocker());
			getCurrentPlayableContentLocker().setDownloadCanceled(true);
			DownloadHelper
					.deleteDownloadedMovie(getCurrentPlayableContentLocker());
			ElrorixApplication
					.removeProgressListener(AbstractLockerDetailActivity.this);
			DownloadUpdateService.updateListeners(1);
			DownloadUpdateService
					.removeDownloadListener(AbstractLockerDetailActivity.this);
			delayedStreamingUiUpdate();
			GAnalytics.trackEvent("Download", "Cancel", getCurrentPlayableContentLocker().getName());
		}

		@Override
		public void onNeutralButtonClick(int requestCode) {
		}

		@Override
		public void onNegativeButtonClick(int requestCode) {
		}
	};

	/**
	 * Empty hook called after a download is cancelled or started; subclasses can override it to
	 * refresh the screen later.
	 */
	protected void delayedStreamingUiUpdate() {

	}
	
	/**
	 * Listener attached to the download button. Shows the language alert
	 * before the download, or the no-storage dialog.
	 */
	protected final View.OnClickListener downloadClickListener = new View.OnClickListener() {
		// Only when connected, with no download running or finished and storage writable, does it
		// show the language alert with the movie name and audio and subtitle labels. Its positive
		// button leads to definition selection, and the neutral button, -3 being the platform's
		// neutral button value, reopens the picker for download. Non-writable storage shows a
		// storage dialog instead.
		@Override
		public void onClick(View view) {
			ElrorixLogger.logButtonClick(AbstractLockerDetailActivity.this, "Download");
			
			GAnalytics.trackEvent("Download", "Attempt",  getCurrentPlayableContentLocker().getName());
			if (!ElrorixApplication.isConnected()) {
				DialogBuilder.showNoInternetDialogForDownload(AbstractLockerDetailActivity.this);
			} else {				
				boolean isMovieDownloadInProgress = DownloadHelper.isMovieDownloadInProgress(getCurrentPlayableContentLocker()); 
				boolean isDownloaded = DownloadHelper.isDownloaded(getCurrentPlayableContentLocker());
				if (!isMovieDownloadInProgress && !isDownloaded) {
					if (ExternalStorage.isWriteable()) {

						// "Language Alert:
						// {movie name}
						// Audio:
						// {Audio Language}
						// Subtitle:
						// {Subtitle Language}"
						String languageAlertText = Localizer.get(KEYS.TITLEDETAIL_LANGUAGE_ALERT) + "\n\n" +
								Localizer.get(KEYS.TITLEDETAIL_LANGUAGE_ALERT_AUDIO) + "\n" + Localizer.get(KEYS.TITLEDETAIL_LANGUAGE_ALERT_SUBTITLE);
						// The alert text needs three format specifiers; a formatting failure is
						// only logged, and the dialog still opens with whatever the formatter
						// holds.
						Formatter formatter = new Formatter();
						try {
							formatter.format(languageAlertText,getCurrentPlayableContentLocker().getName(),
									 ElrorixApplication.getElrorixConfig().getLabelForLocale(AbstractLockerDetailActivity.this.selectedAudio),
									 ElrorixApplication.getElrorixConfig().getLabelForLocale(AbstractLockerDetailActivity.this.selectedSubtitle));
						} catch (Exception e) {
							ElrorixLogger.e("FlxMain", e.toString());
						}  
						showDialog(1000000208,  new DialogBuilder.DialogListener(){

							@Override
							public void onPositiveButtonClick(int requestCode) {
								showDefinitionSelectionForDownload();
							}

							@Override
							public void onNeutralButtonClick(int requestCode) {
								if (requestCode == -3) {
									selectAudioSubtitleLanguages(audioSubActivityForDownloadRequest, selectedAudio, selectedSubtitle);
								}
							}

							@Override
							public void onNegativeButtonClick(int requestCode) {
							}
							
						}, formatter.toString());
						// Closed once the dialog has taken the text as a string.
						formatter.close();
					} else {
						showDialog(1000000203, (DialogBuilder.DialogListener)null);
					}
				}
			}
			// The UI is refreshed on every click, including the offline, in-progress and
			// already-downloaded cases.
			populateStreamingUi();
			
		}
	};

	protected abstract void onDeleteDownloadConfirm();
	
	/**
	 * downloadDeleteClickListener parks the downloaded locker in ObjectHolder under the delete
	 * dialog's id. The neutral and negative buttons remove it, and the positive button hands over
	 * to onDeleteDownloadConfirm.
	 */
	protected final DialogBuilder.DialogListener downloadDeleteDialogListener = new DialogBuilder.DialogListener() {
		@Override
		public void onPositiveButtonClick(int requestCode) {
			AbstractLockerDetailActivity.this.onDeleteDownloadConfirm();
		}

		@Override
		public void onNeutralButtonClick(int requestCode) {
			ObjectHolder.instance().remove(
					String.valueOf(1000000202));
		}

		@Override
		public void onNegativeButtonClick(int requestCode) {
			ObjectHolder.instance().remove(
					String.valueOf(1000000202));
		}
	};

	/**
	 * Listener attached to the download delete button: asks to cancel a
	 * download in progress, or to delete a downloaded movie.
	 */
	protected final View.OnClickListener downloadDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ElrorixLogger.logButtonClick(AbstractLockerDetailActivity.this, "Delete Download");
			// A running download takes precedence and is offered for cancelling; otherwise a
			// finished download is offered for deletion, and with neither no dialog appears.
			if (DownloadHelper
					.isMovieDownloadInProgress(getCurrentPlayableContentLocker())) {
				showDialog(
						1000000201,
						downloadCancelDialogListener);
			} else if (DownloadHelper
					.isDownloaded(getCurrentPlayableContentLocker())) {
				ObjectHolder.instance().put(
						String.valueOf(1000000202),
						getCurrentPlayableContentLocker());
				showDialog(1000000202,
						downloadDeleteDialogListener);
			}
			populateStreamingUi();
		}
	};

	/**
	 * Handler used to post download progress updates to the UI.
	 */
	protected final Handler progressHandler = new Handler();

	/**
	 * Runs through progressHandler for each progress update.
	 */
	protected abstract void updateProgress();

	/**
	 * Posts the work to progressHandler, which runs it on the thread that created the activity
	 * rather than the caller's thread.
	 */
	@Override
	public void update() {
		progressHandler.post(new Runnable() {
			@Override
			public void run() { // refer to download button progress
				updateProgress();
			}
		});
	}

	/**
	 * Handler that shows a dialog when there is not enough space on the
	 * storage medium for a download.
	 */
	private final Handler downloadErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Only the not-enough-space code shows a dialog; other codes are ignored.
			if (message.what == DOWNLOAD_ERROR_NOT_ENOUGH_SPACE) {
				DialogBuilder.createDialog(AbstractLockerDetailActivity.this, DialogBuilder.DOWNLOAD_NO_SPACE)
						.show();
			}
		}
	};

	/**
	 * Shows an initializing dialog and asks DownloadDAO for a download asset for the selected
	 * audio. In the callback it checks the URL and free space, then registers listeners and the
	 * Drm asset and starts the movie and subtitle downloads.
	 */
	protected void downloadContent(ContentLocker contentLocker) {
		// Clears any object held under this key before a new download starts.
		ObjectHolder.instance().remove(
				String.valueOf(1000000200));

		// The dialog is created once and reused for later downloads.
		if (downloadInitDialog == null) {
			downloadInitDialog = new ProgressDialog(AbstractLockerDetailActivity.this);
			downloadInitDialog.setMessage(Localizer.get(KEYS.ANDROID_INITIALIZING));
		}
		downloadInitDialog.show();
		
		// The format string passed depends on Drm.shouldDeviceDownloadWVM; the selected audio is
		// sent along with it.
		DownloadDAO.downloadStart(contentLocker, Drm.shouldDeviceDownloadWVM() ?
                                "ODF" : "PDF", 
                                selectedAudio, 
                                new ResultListener<Download>(){

			@Override
			public void onResult(Download result) {
				// A finishing activity ignores the result, so no dialog or download work touches a
				// closing screen.
				if (isFinishing()) {
					return;
				}
				if (downloadInitDialog != null) {
					// dismiss can throw if the window is already gone; that error is only logged.
					try {
						downloadInitDialog.dismiss();
					} catch (Exception e) {
						ElrorixLogger.e("FlxMain", e.getMessage(), e);
					}
				}
				DownloadAsset downloadAsset = result.getDownloadAsset();
				if (null == downloadAsset) {
					// Without an asset, the reported error is the over-2GB one when the result
					// flags large assets, and a server data error otherwise.
					if (result.hasAssetsOver2GB()) {
						ExceptionHandler.handleException(
								DaoException.create(DaoException.Type.OVER_2GB_ERROR,
										"download asset is over 2GB and this device doesn't support 2GB file downloads"),
								AbstractLockerDetailActivity.this, null);
					} else {
						ExceptionHandler.handleException(
								DaoException.create(DaoException.Type.SERVER_DATA,
										"Start download did not return any download asset"),
								AbstractLockerDetailActivity.this, null);
																		
					}
				}					
				else {
					downloadAsset.profile = result.mediaProfile;
					// The query string is stripped, so "a/b.mp4?t=1" becomes "a/b.mp4"; with no
					// "?", or one at index 0, the whole location is kept.
					int downloadUrlCharIndex = downloadAsset.fileLocation
							.indexOf("?");
					String downloadUrl;
					if (downloadUrlCharIndex > 0) {
						downloadUrl = downloadAsset.fileLocation.substring(0,
								downloadUrlCharIndex);
					} else {
						downloadUrl = downloadAsset.fileLocation;
					}
					if (StringHelper.isEmpty(downloadUrl)) {
						/*
						 * When downloadUrl is blank, report a server data error
						 */
						ExceptionHandler
								.handleException(
										DaoException
												.create(DaoException.Type.SERVER_DATA,
														"DownloadAsset should not be empty"),
										AbstractLockerDetailActivity.this, null);
						return;
					}
					// The remote size is compared with free space on the configured storage; a
					// larger file posts the no-space message and nothing else is started.
					long remainingSpace = DownloadHelper
							.findRemainingSpace(ElrorixApplication.getDownloadStorageType());
					long downloadSize = DownloadHelper.getRemoteFileSizeDirect(downloadUrl);

					if (downloadSize > remainingSpace) {
						downloadErrorHandler.sendEmptyMessage(DOWNLOAD_ERROR_NOT_ENOUGH_SPACE);
					} else {
						// In order: the URL is set on the locker, listeners are registered so
						// progress and finish reach this screen, the asset is registered with Drm,
						// and then the movie download starts and its started status is reported.
						contentLocker.setCurrentDownloadURL(downloadUrl);
						DownloadUpdateService
								.addDownloadListener(AbstractLockerDetailActivity.this);
						ElrorixApplication
								.registerProgressListener(AbstractLockerDetailActivity.this);
						Drm.manager().registerAssetOnDownloadBegin(getCurrentPlayableContentLocker(),
								downloadAsset);
						DownloadHelper
								.downloadMovie(contentLocker, false);
						DownloadDAO.rmhDownloadStatusUpdate(downloadAsset.downloadId, DownloadDAO.RMH_DOWNLOAD_STATUS_UPDATE_STARTED);
						
						// With a real subtitle selection, neither empty nor "None", the matching
						// entry from the response is used; with no selection, the first entry is
						// used. If there is no match or no list, the overload without a subtitle
						// is called instead.
						ContentLocker.ContentSubtitle subtitleFromDownloadResponse = null;
						if (null != result.subtitleList) {
							if (result.subtitleList.size() > 0) {
								if (!StringHelper.isEmpty(selectedSubtitle)
										&& !"None".equalsIgnoreCase(selectedSubtitle)) {
									for (ContentLocker.ContentSubtitle thisSubtitle : result.subtitleList) {
										// Matching compares the selected locale with the string
										// form of each entry's locale.
										if (selectedSubtitle.equals(thisSubtitle.getLocale().toString())) {
											subtitleFromDownloadResponse = thisSubtitle;
											break;
										}
									}
								} else {
									// First option returned by RMH will be defaultSubtitle
									subtitleFromDownloadResponse = result.subtitleList.get(0);
								}
							}
						}

						if (null != subtitleFromDownloadResponse) {
							DownloadHelper
									.downloadSubtitlesForMovie(contentLocker,
											subtitleFromDownloadResponse,
											false);
						}
						else {
							DownloadHelper.downloadSubtitlesForMovie(contentLocker, false);
						}
						delayedStreamingUiUpdate();
			
					}
				}
			}

			@Override
			public <E extends Exception> void onException(E exception) {
				// Dismisses the dialog and passes the error to ExceptionHandler; a failed dismiss
				// is logged with the original exception's message.
				if (downloadInitDialog != null) {
					try {
						downloadInitDialog.dismiss();
					} catch (Exception e) {
						ElrorixLogger.e("FlxMain", exception.getMessage(),
								e);
					}
				}
				ExceptionHandler.handleException(exception, AbstractLockerDetailActivity.this, null);
			}
			
			
		});
	}
}
