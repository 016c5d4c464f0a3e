/*
 * Renders one collection entry in a RecyclerView: poster, title, rental expiry, availability
 * notice, download progress and remaining watch time. It also keeps the download bar in step with
 * progress events. The constructor binds the child views once through initUI and registers the
 * holder with ElrorixApplication as a progress listener. setItem then calls updateUI for each
 * bound item, which stores the content that setDownloadControls and the update task later read.
 * requireUpdateUI lets a caller compare the views' current state with fresh content to decide
 * whether to rebind.
 */
package net.elrorix.android.view.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.drm.PlaybackManager;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ProgressMonitorListener;

public class CollectionItemViewHolder extends RecyclerView.ViewHolder implements ProgressMonitorListener {

    public static final int MOVIE_TYPE_COLLECTION = 0;
    public static final int MOVIE_TYPE_WTS = 1;
    public static final int MOVIE_TYPE_RATED = 2;
    public static final int MOVIE_TYPE_NETFLIXDVD = 3;
    public static final int MOVIE_TYPE_NETFLIXINSTANT = 4;
    private static final double PROGRESS_BAR_RATIO = 0.8;
    static int convertViewCount = 0;

    private RelativeLayout container;
    /**
     * Unique ID of the bound content, or null when none is bound; setDownloadControls passes it to
     * ElrorixApplication.deleteFilmFromDownloadings when it finds the download deleted.
     */
    private String rightsID;
    private ImageView poster;
    private TextView title;
    private ProgressBar downloadProgress;
    private TextView unAvailableText;
    private TextView expirationText;
    private View resumeTimeLayout;
    private TextView resumeTimeText;
    private ProgressBar resumeTimeProgressBar;
    /**
     * Content last passed to updateUI; setDownloadControls and the posted update task read it, so
     * they act on whichever item is bound when they run.
     */
    protected ElrorixContent content;
    private Context mContext;
    Object currentItem;
    /**
     * Created on the constructing thread and bound to that thread's looper; update posts through
     * it so view changes run on that thread.
     */
    private final Handler progressHandler = new Handler();

    /**
     * Stores the item only in currentItem; the views stay unfilled until setItem or updateUI is
     * called.
     */
    public CollectionItemViewHolder(View itemView, ElrorixContent item, int movieType) {
        super(itemView);
        currentItem = item;
        initUI(itemView);
    }

    public void setItem(ElrorixContent item) {
        currentItem = item;
        updateUI(item);
    }

    /**
     * Looks up child views by ID and sets their initial hidden state; the progress bar's max of
     * 100 matches the percentage that setDownloadControls writes into it.
     */
    public void initUI(View convertView) {
        container = (RelativeLayout)convertView.findViewById(R.id.movie_collection_item_container);
        downloadProgress = (ProgressBar)convertView.findViewById(R.id.movie_collection_item_progressBar);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setMax(100);
        }
        unAvailableText = (TextView)convertView.findViewById(R.id.collection_unfulfillable_unavailable_text);
        if (unAvailableText != null) {
            unAvailableText.setText(Localizer.get(KEYS.MYCOLLECTION_AVAILABLE_SOON));
            unAvailableText.setVisibility(View.INVISIBLE);
        }
        title = (TextView)convertView.findViewById(R.id.movie_collection_item_title);
        poster = (ImageView)convertView.findViewById(R.id.movie_collection_item_poster);
        expirationText = (TextView) convertView.findViewById(R.id.movie_collection_item_expiration_text);
        if (expirationText != null) {
            expirationText.setVisibility(View.GONE);
        }
        resumeTimeLayout = convertView.findViewById(R.id.collection_resume_time_frame);
        resumeTimeText = (TextView) convertView.findViewById(R.id.collection_resume_time_text);
        resumeTimeProgressBar = (ProgressBar) convertView.findViewById(R.id.collection_resume_time_progressbar);
        // Registers this holder so update is called on progress events; setDownloadControls
        // removes it again when it finds the download deleted.
        ElrorixApplication.registerProgressListener(this);
    }

    /**
     * Fills the item views with the given content.
     *
     * @param content Content shown by this item
     */
    public void updateUI(ElrorixContent content){
        this.content = content;
        rightsID = content != null ? content.getUniqueID() : null;

        // Null content, or content without an asset list, hides the whole item with INVISIBLE, so
        // the cell keeps its layout space.
        if (content == null || content.getAsset_list() == null) {
            container.setVisibility(View.INVISIBLE);
            return;
        }
        // A placeholder item whose content ID is EMPTY_CONTENT_ID shows an empty cell that still
        // takes space: the container stays visible while the poster, title and status views are
        // hidden.
        if ("EMPTY_CONTENT_ID".equals(content.getContentId())) {
            container.setVisibility(View.VISIBLE);
            poster.setVisibility(View.INVISIBLE);
            title.setVisibility(View.INVISIBLE);
            expirationText.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            unAvailableText.setVisibility(View.INVISIBLE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        if (content.getUniqueID().equals("EMPTY_CONTENT_ID")) {
            poster.setVisibility(View.INVISIBLE);
            title.setVisibility(View.INVISIBLE);
        } else {
            poster.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
        }
        // The poster falls back from the large to the medium to the small image URL, then to a
        // bundled loading drawable; each URL is looked up twice, once for the test and once for
        // the load.
        if (content.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE) != null ) {
            Glide.with(ElrorixApplication.getContext())
                    .load(content.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE))
                    .into(poster);
        } else if (content.getPosterURL(Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE) != null ) {
            Glide.with(ElrorixApplication.getContext())
                    .load(content.getPosterURL(Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE))
                    .into(poster);
        } else if (content.getPosterURL(Asset.ASSET_SUB_TYPE.SMALL_IMAGE) != null) {
            Glide.with(ElrorixApplication.getContext())
                    .load(content.getPosterURL(Asset.ASSET_SUB_TYPE.SMALL_IMAGE))
                    .into(poster);
        } else {
            poster.setImageResource(R.drawable.poster_loading_small);
        }

        title.setText(content.getName());

        // Only rental lockers show the expiry line; other content hides it, so a recycled view
        // does not keep a previous item's date.
        if (content instanceof ContentLocker && ((ContentLocker) content).isRental()) {
            expirationText.setVisibility(View.VISIBLE);
            expirationText.setText(((ContentLocker) content).getExpirationDateCollectionDisplayString());
        } else {
            expirationText.setVisibility(View.GONE);
        }

        // update download state
        if (content instanceof ContentLocker) {
            ContentLocker locker = (ContentLocker) content;
            if (DownloadHelper.isMovieDownloadInProgress(locker)) {
                downloadProgress.setVisibility(View.VISIBLE);
            }else{
            	downloadProgress.setVisibility(View.GONE);
            }
            // Show available soon text
            if(!locker.isActive()) {
                unAvailableText.setText(Localizer.get(KEYS.MYCOLLECTION_AVAILABLE_SOON));
                unAvailableText.setVisibility(View.VISIBLE);
            } else if (!locker.isFulfillable()){
                // Show unplayable reason text
                unAvailableText.setText(Localizer.get(KEYS.MYCOLLECTION_PLAYBACK_UNAVAILABLE));
                unAvailableText.setVisibility(View.VISIBLE);
            } else {
                unAvailableText.setVisibility(View.INVISIBLE);
            }
            // Runs after the bar visibility set just above, so it may show or hide the bar again
            // based on the finer download state.
            setDownloadControls();
            // retrieve resume time from resume time database and update UI
            if (resumeTimeLayout != null && resumeTimeText != null && resumeTimeProgressBar != null) {
                try {
                    // The saved position is divided by 60, and any positive value under 60 becomes
                    // 1; for example, 45 gives 1 and 150 gives 2.
                    int resumeTime = PlaybackManager.loadPlayPosition(locker.getRightsId());
                    if(resumeTime > 0) {
                    	if (resumeTime < 60) {
                    		resumeTime = 1;
                    	} else {
                    		resumeTime = resumeTime/60;
                    	}
                    } 
                    // Run time is parsed as an integer in the same unit as resumeTime; a
                    // non-numeric value throws NumberFormatException, which the catch below
                    // handles by hiding the resume line.
                    int duration = Integer.parseInt(locker.getRunTime());
                    if (resumeTime > 0 && duration > 0) {
                        String remainingTimeTxt = Localizer.get(KEYS.TIME_REMAINING);
                        // Example: run time 125 with resumeTime 30 gives remaining 95, formatted
                        // as 1 and 35, and bar progress 30*100/125 = 24.
                        int remainingTime = duration - resumeTime;
                        int remainingHour = remainingTime / 60;
                        int remainingMin = remainingTime - remainingHour * 60;
                        remainingTimeTxt = String.format(remainingTimeTxt, remainingHour, remainingMin);
                        resumeTimeText.setText(remainingTimeTxt);
                        resumeTimeLayout.setVisibility(View.VISIBLE);
                        resumeTimeProgressBar.setProgress(resumeTime * 100 / duration);
                    } else {
                        resumeTimeLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    resumeTimeLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Refreshes the download progress controls.
     */
    public void load(){
        setDownloadControls();
    }

    /**
     * Syncs the small progress bar with the locker's download state; it acts only on lockers that
     * are downloadable movies or seasons. A pending cancel flag is consumed here: the bar is
     * hidden and the flag is cleared, so the hide happens once per cancel.
     */
    public void setDownloadControls() {
        if (content instanceof ContentLocker) {
            ContentLocker contentLocker = (ContentLocker) content;
            if ((contentLocker.isMovie() && contentLocker.getCan_download()) || contentLocker.isSeason()) {
            	if (contentLocker.isDownloadCanceled()){
            		downloadProgress.setVisibility(View.GONE);
            		contentLocker.setDownloadCanceled(false);
            	}

                // Movie is being downloaded
                if (DownloadHelper.isMovieDownloadInProgress(contentLocker)) {
                    // Is the download being deleted?
                    if (DownloadHelper.isDownloadDeleted(contentLocker)) {
                        // Download deleted, reset UI
                        downloadProgress.setVisibility(View.GONE);
                        // Remove this movie item from downloading array
                        ElrorixApplication.deleteFilmFromDownloadings(rightsID);
                        // Stop listening for progress updates
                        ElrorixApplication.removeProgressListener(this);
                    } else {
                        // Download not deleted
                        String downloadSize = Long.toString(contentLocker.getCurrentSelectedDownloadSize());
                        if (downloadSize != null && !"".equals(downloadSize)) {
                            // Show downloading progress
                            int progress = (int) DownloadHelper.getMovieDownloadPercentage(contentLocker);
                            // The cast drops the fraction, for example 37.9 becomes 37; the value
                            // fits the bar's max of 100 set in initUI.
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (DownloadHelper.isDownloaded(contentLocker)) {
                    // Movie has been downloaded, hide the progress bar
                    downloadProgress.setVisibility(View.GONE);

                }
            }
        }
    }

    public void reset() {
        setDownloadControls();
    }

    public ElrorixContent getContent() {
        return content;
    }

    /**
     * Returns true when the shown state no longer matches the content: the notice's visibility
     * against fulfillability, or the bar's visibility against whether a download is in progress.
     * Content that is not a ContentLocker always yields false.
     */
    public boolean requireUpdateUI(ElrorixContent content){

        if (content instanceof ContentLocker) {
            ContentLocker locker = (ContentLocker) content;

            // check if availability of playing has been updated
            if (unAvailableText != null) {
                if ((unAvailableText.getVisibility() == View.VISIBLE && locker.isFulfillable()) || (unAvailableText.getVisibility() == View.GONE && !locker.isFulfillable())) {
                    //Update ui if availability is changed
                    return true;
                }
            }

            //check if download progress bar has been updated
            boolean bIsDownloading = DownloadHelper.isMovieDownloadInProgress(locker);
            if (downloadProgress != null) {
                if ( (bIsDownloading && downloadProgress.getVisibility() == View.GONE) ||
                        (!bIsDownloading && downloadProgress.getVisibility() == View.VISIBLE) ) {
                    //Update ui if progressbar visibility is changed
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see net.elrorix.android.util.ProgressMonitorListener#update()
     */
    @Override
    public void update() {
        // The work is posted rather than run inline, so view access happens on the handler's
        // thread; content is read when the task runs, so the task uses the item bound at that
        // moment.
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                if (content instanceof ContentLocker) {
                    ContentLocker contentLocker = (ContentLocker) content;

                    // Refreshes only while a download is in progress, after it has finished, or
                    // after a cancel, the states setDownloadControls reacts to.
                    if (DownloadHelper.isMovieDownloadInProgress(contentLocker) || DownloadHelper.isDownloaded(contentLocker) ||contentLocker.isDownloadCanceled()) {
                        setDownloadControls();
                    }
                }
            }
        });

    }
}
