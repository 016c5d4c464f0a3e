/*
 * Renders one poster cell of a collection grid and keeps its download progress ring in step with
 * downloads. initUI finds the cell's views, hides the overlays and registers the cell as a
 * progress listener with ElrorixApplication. updateUI binds a content item, sizes the poster and
 * decides which poster image, title, rental expiry and status overlays show. update is the
 * listener callback; it posts setDownloadControls to this cell's Handler, which reads the content
 * stored by the last updateUI. requireUpdateUI lets a caller compare fresh content against the
 * overlays currently shown before rebinding.
 */
package net.elrorix.android.view.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.PicassoTrustAll;
import net.elrorix.android.util.ProgressMonitorListener;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ElrorixLogger;

public class CollectionItemView extends AbstractCollectionItem implements ProgressMonitorListener {

    /**
     * The progress ring is square, with each side set to 80% of the poster width.
     */
    private static final double PROGRESS_BAR_RATIO = .80;
    public static final int MOVIE_TYPE_COLLECTION = 0;
    public static final int MOVIE_TYPE_WTS = 1;
    public static final int MOVIE_TYPE_RATED = 2;
    public static final int MOVIE_TYPE_NETFLIXDVD = 3;
    public static final int MOVIE_TYPE_NETFLIXINSTANT = 4;
    protected ElrorixContent content;
    private ImageView poster;
    private ProgressBar downloadProgress;
    private RelativeLayout container;
    private TextView title;
    private TextView expirationText;
    private TextView unfulfillableText;
    private TextView unAvailableText;
    private String rightsID;
    /**
     * The Handler is created with the field, so it posts to the Looper of the thread that
     * constructed this cell.
     */
    private final Handler progressHandler = new Handler();
    private Context mContext;


    /**
     * Static counter shared by every instance; it counts constructions across all cells and is
     * only used for the log line.
     */
    static int convertViewCount = 0;
    /**
     * Stays 0 until initUI sets it, and resizePoster divides by it, so initUI with a positive
     * column count must come before updateUI.
     */
    private int numOfColumns = 0;

    public CollectionItemView(Context context) {
        convertViewCount++;
        ElrorixLogger.d("FlxMain", "ConverView Count = " + convertViewCount);
        mContext = context;
    }

    @Override
    public void initUI(View convertView, final int numColumns) {
        numOfColumns = numColumns;
        container = (RelativeLayout) convertView.findViewById(R.id.movie_collection_item_container);
        downloadProgress = (ProgressBar) convertView
                .findViewById(R.id.movie_collection_item_progressBar);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
            // A max of 100 lets the download percentage be passed straight to setProgress.
            downloadProgress.setMax(100);
        }

        unfulfillableText = (TextView) convertView.findViewById(R.id.collection_unfulfillable_text);
        if (unfulfillableText != null) {
            unfulfillableText.setText(Localizer.get(KEYS.MYCOLLECTION_PLAYBACK_UNAVAILABLE));
            unfulfillableText.setVisibility(View.GONE);
        }

        unAvailableText = (TextView) convertView.findViewById(R.id.collection_unavailable_text);

        if (unAvailableText != null) {
            unAvailableText.setText(Localizer.get(KEYS.MYCOLLECTION_AVAILABLE_SOON));
            unAvailableText.setVisibility(View.GONE);
        }

        title = (TextView) convertView.findViewById(R.id.movie_collection_item_title);
        poster = (ImageView) convertView.findViewById(R.id.movie_collection_item_poster);
        expirationText = (TextView) convertView
                .findViewById(R.id.movie_collection_item_expiration_text);
        if (expirationText != null) {
            expirationText.setVisibility(View.GONE);
        }

        // Every initUI call registers this cell again. The only removal shown is in
        // setDownloadControls, when a download is deleted.
        ElrorixApplication.registerProgressListener(this);
    }

    @Override
    public void updateUI(ElrorixContent content, int position) {
        this.content = content;
        // rightsID is the key later passed to deleteFilmFromDownloadings when a download turns out
        // to be deleted.
        rightsID = content != null ? content.getUniqueID() : null;

        // Runs before the null check, so poster and downloadProgress must exist even when content
        // is null.
        resizePoster();

        // Null content, or content without an asset list, hides the cell with INVISIBLE, so it
        // still keeps its slot in the grid.
        if (content != null && content.getAsset_list() != null) {

            // Placeholder content keeps the slot visible but blank. Unlike initUI, these calls
            // dereference every view without null checks, so the layout must contain all of them.
            if ("EMPTY_CONTENT_ID".equals(content.getContentId())) {
                container.setVisibility(View.VISIBLE);
                poster.setVisibility(View.INVISIBLE);
                title.setVisibility(View.INVISIBLE);
                expirationText.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                unfulfillableText.setVisibility(View.GONE);
                unAvailableText.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);

                // Calling equals on getUniqueID needs a non-null unique id; a placeholder id here
                // blanks the poster and title but still binds the rest.
                if (content.getUniqueID().equals("EMPTY_CONTENT_ID")) {
                    poster.setVisibility(View.INVISIBLE);
                    title.setVisibility(View.INVISIBLE);
                } else {
                    poster.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                }

                // Poster sources are tried medium, then large, then small. If all three are null,
                // the bundled loading drawable is used.
                if (content.getPosterURL(Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE) != null) {
                  PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(),
                      content.getPosterURL(Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE),
                      poster);
                } else if(content.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE) != null) {
                  PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(),
                      content.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE),
                      poster);
                } else if (content.getPosterURL(Asset.ASSET_SUB_TYPE.SMALL_IMAGE) != null) {
                  PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(),
                      content.getPosterURL(Asset.ASSET_SUB_TYPE.SMALL_IMAGE),
                      poster);
                } else {
                    poster.setImageResource(R.drawable.poster_loading_small);
                }

                title.setText(content.getName());
                // Only ContentLocker rentals show an expiry line; every other case hides it, so a
                // recycled cell does not keep a stale date.
                if (content instanceof ContentLocker
                        && ((ContentLocker) content).isRental()) {
                    expirationText.setVisibility(View.VISIBLE);
                    expirationText.setText(((ContentLocker) content)
                            .getExpirationDateCollectionDisplayString());
                } else {
                    expirationText.setVisibility(View.GONE);
                }

                // For content other than ContentLocker, the progress, unfulfillable and
                // unavailable overlays keep whatever visibility they already had.
                if (content instanceof ContentLocker) {
                    ContentLocker locker = (ContentLocker) content;
                    if (DownloadHelper.isMovieDownloadInProgress(locker)) {
                        downloadProgress.setVisibility(View.VISIBLE);
                    } else {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // check if this content is playable at all
                    if (!locker.isFulfillable()) {
                        unfulfillableText.setVisibility(View.VISIBLE);
                    } else {
                        unfulfillableText.setVisibility(View.GONE);
                    }
                    if (!locker.isActive()) {
                        unAvailableText.setVisibility(View.VISIBLE);
                    } else {
                        unAvailableText.setVisibility(View.GONE);
                    }
                    // The visibility chosen above only reflects whether a download is running;
                    // this call sets the actual percentage and handles cancelled, deleted and
                    // finished downloads.
                    setDownloadControls();
                }
            }
        } else {
            container.setVisibility(View.INVISIBLE);
        }

}

    /**
     * Fits the poster to one grid column with a 2:3 ratio, leaving out the padding. Example:
     * density 2 gives 20px spacing, so a 1080px screen leaves 1060px. With 3 columns the width is
     * 1060/3 - 20 = 333. With right and bottom padding of 10, the height is 323/2*3 + 10 = 493.
     * The ring is then 266px square. Both branches compute the same values.
     */
    private void resizePoster(){
        /* Get usable space taking into consideration padding and phone/tablet dimensions*/
        //dp by which to space each column.. scales with the density.
        float scale = ElrorixApplication.getScreenDensity(mContext);
        int spaceBetweenColumns = (int) (10*scale);
        int usableWidth = mContext.getResources().getDisplayMetrics().widthPixels - spaceBetweenColumns;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) poster.getLayoutParams();
        RelativeLayout.LayoutParams pbLayoutParams = (RelativeLayout.LayoutParams) downloadProgress.getLayoutParams();

        if(TabletUtils.isTablet()){
            int width = usableWidth/numOfColumns - spaceBetweenColumns;
            int height = (width - poster.getPaddingRight()) / 2 * 3 + poster.getPaddingBottom();
            layoutParams.width = width;
            layoutParams.height = height;
            pbLayoutParams.width = (int) (width * PROGRESS_BAR_RATIO);
            pbLayoutParams.height = pbLayoutParams.width;
        } else {
            //For phones resize the poster by subtracting the padding from the width. Scale the height using the 2:3 ratio using poster.getPaddingRight(). This is already multiplied by the scale.
            int width = usableWidth/numOfColumns - spaceBetweenColumns;
            layoutParams.width = width;
            layoutParams.height = (width - poster.getPaddingRight()) / 2 * 3 + poster.getPaddingBottom();
            pbLayoutParams.width = (int) (width * PROGRESS_BAR_RATIO);
            pbLayoutParams.height = pbLayoutParams.width;

        }

        poster.setLayoutParams(layoutParams);
        downloadProgress.setLayoutParams(pbLayoutParams);
    }

    /**
     * load and reset only rerun setDownloadControls against the currently bound content.
     */
    public void load() {
        setDownloadControls();
    }

    /**
     * Applies only to ContentLocker content. Because && binds tighter than ||, it covers
     * downloadable movies or any season.
     */
    public void setDownloadControls() {
        if (content instanceof ContentLocker) {
            ContentLocker contentLocker = (ContentLocker) content;
            if (contentLocker.isMovie() && contentLocker.getCan_download()
                    || contentLocker.isSeason()) {
                // The cancel flag is consumed here: the first call after a cancel hides the ring
                // and clears the flag.
                if (contentLocker.isDownloadCanceled()) {
                    downloadProgress.setVisibility(View.GONE);
                    contentLocker.setDownloadCanceled(false);
                }
                if (DownloadHelper.isMovieDownloadInProgress(contentLocker)) {
                    // A deleted download is treated as finished for this cell. It hides the ring,
                    // drops rightsID from the app's download list and unregisters this listener,
                    // so update stops firing for it.
                    if (DownloadHelper.isDownloadDeleted(contentLocker)) {
                        downloadProgress.setVisibility(View.GONE);
                        ElrorixApplication.deleteFilmFromDownloadings(rightsID);
                        ElrorixApplication.removeProgressListener(this);
                    } else {
                        String downloadSize = Long.toString(contentLocker
                                .getCurrentSelectedDownloadSize());
                        if (downloadSize != null && !"".equals(downloadSize)) {
                            // The percentage is truncated to an int, so 42.9 shows as 42.
                            int progress = (int) DownloadHelper.getMovieDownloadPercentage(contentLocker);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (DownloadHelper.isDownloaded(contentLocker)) {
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
     * Returns true when the shown overlays disagree with the given content. The unfulfillable text
     * is checked first: VISIBLE while fulfillable, or GONE while not, means a redraw. Only if that
     * matches does it check the progress ring: GONE while downloading, or VISIBLE while idle,
     * means a redraw. An INVISIBLE state matches neither test, and non-ContentLocker content
     * always yields false.
     */
    public boolean requireUpdateUI(ElrorixContent content) {
        boolean redrawPoster = false;
        if (content instanceof ContentLocker) {
            ContentLocker locker = (ContentLocker) content;
            if (unfulfillableText != null
                    && ((unfulfillableText.getVisibility() == View.VISIBLE && locker
                    .isFulfillable()) || (unfulfillableText
                    .getVisibility() == View.GONE && !locker
                    .isFulfillable()))) {
                redrawPoster = true;
            } else {
                boolean bIsDownloading = DownloadHelper
                        .isMovieDownloadInProgress(locker);
                if (downloadProgress != null
                        && ((bIsDownloading && downloadProgress.getVisibility() == View.GONE) || (!bIsDownloading && downloadProgress
                        .getVisibility() == View.VISIBLE))) {
                    redrawPoster = true;
                }
            }
        }
        return redrawPoster;
    }

    @Override
    public void update() {
        // Progress callbacks may arrive on any thread, so the view work is posted to the Handler
        // rather than done inline.
        progressHandler.post(new Runnable() {

            @Override
            public void run() {
                if (content instanceof ContentLocker) {
                    ContentLocker contentLocker = (ContentLocker) content;
                    // Only refreshes when there is download state to show (running, finished or
                    // just cancelled), which avoids needless setDownloadControls calls.
                    if (DownloadHelper.isMovieDownloadInProgress(contentLocker)
                            || DownloadHelper.isDownloaded(contentLocker)
                            || contentLocker.isDownloadCanceled()) {
                        setDownloadControls();
                    }
                }
            }
        });
    }
}
