/*
 * Builds a title details screen for one video asset and fills its metadata views. The constructor
 * fixes the content through getContentForActivity and creates the trailer click handler. onCreate
 * then calls setContentView, setupView, initContent and finally fetches the cast session manager.
 * setupView finds the views, hides them and shows a loading title. Subclasses later call
 * initViews, which shows each view that has data and hides the rest. A poster or trailer-button
 * tap starts TrailerPlayer, and isCasting lazily caches the current cast session, which onPause
 * clears.
 */
package net.elrorix.android.view.common;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.drm.TrailerPlayer;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.AbstractVideoAssetContent;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ReleaseListElement;
import net.elrorix.android.model.flixmodel.TalentListElement;
import net.elrorix.android.util.PicassoTrustAll;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.widget.RatingPanel;

public abstract class AbstractContentDetailsActivity<T extends AbstractVideoAssetContent> extends ElrorixActivity {
    protected ImageView uvBanner;
    protected ImageView castBanner;
    protected TextView moviedetails_moviename;
    protected RatingPanel ratingPanel;
    protected TextView moviedetails_runtime;
    protected TextView moviedetails_rating;
    protected TextView moviedetails_in_theaters;
    protected TextView moviedetails_director;
    protected TextView moviedetails_writer;
    protected TextView moviedetails_genres;
    protected TextView moviedetails_cast;
    protected TextView moviedetails_synopsis;
    protected TextView moviedetails_synopsis_more;
    /**
     * Evaluated once, when the activity object is constructed; the orientation helpers ask
     * TabletUtils again instead of reading this.
     */
    protected boolean isTablet = TabletUtils.isTablet();
    /**
     * Content shown by this screen, fixed in the constructor; playTrailer, getAssociatedMovieId
     * and the poster and banner checks in initViews all read it.
     */
    protected T contentlocker;
    /**
     * When true, rating and runtime are shown without a localized label and a release date is cut
     * to its last four characters; when false, each value is prefixed by its localized label
     * through StringHelper.
     */
    protected boolean bUseShortForm;
    /**
     * Passed unchanged to RatingPanel.loadWithContent, together with ratingTitleOrientation;
     * subclasses may overwrite both before initViews runs.
     */
    protected RatingPanel.IconSize ratingIconSize;
    protected int ratingTitleOrientation;
    /**
     * Chromecast
     */
    private CastSession mCastSession;
    /**
     * Obtained at the end of onCreate; until then isCasting cannot look up a session.
     */
    private SessionManager mSessionManager;
    private BitmapDrawable bitmap;
    private ImageView posterView;
    private View trailerBtn;
    /**
     * One handler shared by the poster, which gets it in setupView, and by the trailer button,
     * which gets it in initViews only when a trailer URL exists.
     */
    protected View.OnClickListener trailerButtonOnClickListener;

    /**
     * Must inflate the layout, because setupView runs right after it and looks up every view by
     * id.
     */
    protected abstract void setContentView();

    /**
     * Called from this class's constructor, which runs while the object is still being built and
     * before onCreate.
     */
    protected abstract T getContentForActivity();

    /**
     * Runs after setupView, so the view fields are already assigned, but before the session
     * manager is obtained.
     */
    protected abstract void initContent();

    /**
     * initViews requires a non-null result; if it returns null, initViews finishes the activity
     * instead of filling the views.
     */
    protected abstract String getTitleDisplayName();

    protected abstract String getBackTitleText();

    /**
     * Without a connection it only shows the no-internet dialog. Otherwise it records the content
     * application-wide and starts TrailerPlayer, passing the trailer URL, the movie id and the
     * release type as intent extras.
     */
    protected void playTrailer() {
        if (!ElrorixApplication.isConnected()) {
            DialogBuilder.showNoInternetDialogForStream(this);
        } else {
            ElrorixApplication.setCurrentTrailerPlaybackContent(contentlocker);
            startActivity(new Intent(this, TrailerPlayer.class).putExtra("trailer_url", contentlocker.getTrailerURL())
                    .putExtra("flx_movie_id", contentlocker.getFlxMovieId()).putExtra("release_type", contentlocker.getReportReleaseType()));
        }
    }

    public AbstractContentDetailsActivity() {
        // Uses the subclass override while construction is still in progress, so the override
        // cannot depend on the subclass's own field initializers having run.
        this.contentlocker = getContentForActivity();
        this.bUseShortForm = true;
        this.ratingIconSize = RatingPanel.IconSize.MEDIUM;
        this.ratingTitleOrientation = 1;

        // Created here so that it already exists when setupView attaches it to the poster.
        trailerButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrailer();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This order is required: the layout must exist before setupView looks up its views, and
        // initContent relies on the fields that setupView assigns.
        setContentView();
        setupView();
        initContent();
        /**
         * Chromecast SessionManager
         */
        mSessionManager =
                CastContext.getSharedInstance(this).getSessionManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Chromecast
        if (AbstractStartupActivity.ENABLE_CHROMECAST) {
            // Dropping the cached session makes the next isCasting call ask the session manager
            // again instead of reusing a stale session.
            mCastSession = null;
        }
        ElrorixLogger.d("FlxMain", "Elrorix.onPause");
    }

    @Override
    protected int getOptionMenuId() {
        return R.menu.detail_page_menu;
    }

    @Override
    protected String getAssociatedMovieId() {
        // Returns null when the constructor produced no content.
        return contentlocker != null ? contentlocker.getFlxMovieId() : null;
    }

    protected void setupView() {
        // The poster is used without a null check, so every layout must contain
        // moviedetails_poster.
        posterView = (ImageView) findViewById(R.id.moviedetails_poster);
        posterView.setVisibility(View.VISIBLE);
        // Tapping the poster plays the trailer even while the trailer button itself is hidden.
        posterView.setOnClickListener(trailerButtonOnClickListener);

        uvBanner = (ImageView) findViewById(R.id.imageView_moviedetails_uv_banner);
        if (uvBanner != null) {
            uvBanner.setVisibility(View.GONE);
        }
        castBanner = (ImageView) findViewById(R.id.imageView_moviedetails_castable_banner);
        if (castBanner != null) {
            castBanner.setVisibility(View.GONE);
        }

        moviedetails_moviename = (TextView) findViewById(R.id.moviedetails_moviename);
        if (moviedetails_moviename != null) {
            // The title shows a localized loading hint until initViews replaces it with the
            // display name.
            moviedetails_moviename.setText(Localizer.get(KEYS.HINT_FORM_LOADING));
        }
        moviedetails_rating = (TextView) findViewById(R.id.moviedetails_rating);
        if (moviedetails_rating != null) {
            moviedetails_rating.setVisibility(View.GONE);
        }
        moviedetails_runtime = (TextView) findViewById(R.id.moviedetails_runtime);
        if (moviedetails_runtime != null) {
            moviedetails_runtime.setVisibility(View.GONE);
        }
        moviedetails_in_theaters = (TextView) findViewById(R.id.moviedetails_in_theaters);
        if (moviedetails_in_theaters != null) {
            moviedetails_in_theaters.setVisibility(View.GONE);
        }
        moviedetails_director = (TextView) findViewById(R.id.moviedetails_director);
        if (moviedetails_director != null) {
            moviedetails_director.setVisibility(View.GONE);
        }
        moviedetails_writer = (TextView) findViewById(R.id.moviedetails_writer);
        if (moviedetails_writer != null) {
            moviedetails_writer.setVisibility(View.GONE);
        }
        moviedetails_genres = (TextView) findViewById(R.id.moviedetails_genres);
        if (moviedetails_genres != null) {
            moviedetails_genres.setVisibility(View.GONE);
        }
        moviedetails_cast = (TextView) findViewById(R.id.moviedetails_cast);
        if (moviedetails_cast != null) {
            moviedetails_cast.setVisibility(View.GONE);
        }
        moviedetails_synopsis = (TextView) findViewById(R.id.moviedetails_synopsis);
        if (moviedetails_synopsis != null) {
            moviedetails_synopsis.setVisibility(View.GONE);
            // Eight lines is the same limit that initViews uses to decide whether the expand
            // control is needed and that its toggle restores.
            if (Build.VERSION.SDK_INT >= 16) {
                moviedetails_synopsis.setMaxLines(8);
            }
            moviedetails_synopsis.setEllipsize(TextUtils.TruncateAt.END);
        }
        moviedetails_synopsis_more = (TextView) findViewById(R.id.moviedetails_synopsis_more);

        Button backButton = (Button) findViewById(R.id.title_detail_back_btn);
        if (backButton != null) {
            backButton.setText(getBackTitleText());

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ElrorixLogger.logButtonClick(AbstractContentDetailsActivity.this, "Back");
                    finish();
                }
            });
        }

        // The window title gets the same text as the back button.
        setTitle(getBackTitleText());

        trailerBtn = findViewById(R.id.play_trailer_button);
        if (trailerBtn != null) {
            // The trailer button stays hidden and disabled until initViews finds a non-empty
            // trailer URL.
            trailerBtn.setVisibility(View.GONE);
            trailerBtn.setEnabled(false);
        }

        ratingPanel = (RatingPanel) findViewById(R.id.rating_panel);
    }

    /**
     * Re-evaluated on every global layout pass once the expand control is shown. If the last
     * laid-out synopsis line is ellipsized, the control reads "+"; otherwise, or when there is no
     * layout yet, it gets the other literal text.
     */
    private void resetSynopsisMoreButtonVisibility() {
        if ((moviedetails_synopsis == null) || (moviedetails_synopsis_more == null)) {
            return;
        }
        final Layout l = moviedetails_synopsis.getLayout();
        if (l != null) {
            int lines = l.getLineCount();
            // Only the last line is checked, because END ellipsizing only cuts the final visible
            // line.
            if ((lines > 0) && (l.getEllipsisCount(lines - 1) > 0)) {
                moviedetails_synopsis_more.setText("+");
                return;
            }
        }
        moviedetails_synopsis_more.setText("layout-large");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On tablets this clears any requested orientation each time the screen comes back; other
        // devices are left unchanged.
        unlockOrientation();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each view is filled only if the layout has it: shown when the content has a value and set to
     * GONE otherwise. A null content returns without changes, and a null display name finishes the
     * activity and logs an error. bEnablePlayControls is not read here.
     */
    protected void initViews(final AbstractVideoAssetContent content,
                             boolean bEnablePlayControls) {
        if (content != null) {
            if (getTitleDisplayName() != null) {
                if (moviedetails_moviename != null) {
                    moviedetails_moviename.setText(getTitleDisplayName());
                }
                if (moviedetails_rating != null) {
                    // getRating is passed the same flag that chooses between bare text and labeled
                    // text, so the content decides which rating form to return.
                    if (content.getRating(bUseShortForm) != null) {
                        if (bUseShortForm) {
                            moviedetails_rating
                                    .setText(content
                                            .getRating(bUseShortForm));
                        } else {
                            SpannableStringBuilder ssb = StringHelper
                                    .getFormattedContentMetadata(
                                            Localizer
                                                    .get(KEYS.TITLEDETAIL_RATING),
                                            content.getRating(bUseShortForm));
                            moviedetails_rating.setText(ssb);
                        }
                        moviedetails_rating.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_rating.setVisibility(View.GONE);
                    }
                }
                if (moviedetails_runtime != null) {
                    // Builds text such as "2 <hours> 5 <minutes>": hours "2", minutes "5" gives
                    // the plural labels. Hours "0" with minutes "45" gives "45 <minutes>" with no
                    // leading space, because the buffer is still empty.
                    StringBuffer sb = new StringBuffer();
                    if (content.getRuntimeInHours() != null) {
                        // Integer.parseInt throws on a non-numeric value, so the hour and minute
                        // strings must be plain integers when present.
                        final int hours = Integer.parseInt(content
                                .getRuntimeInHours());
                        if (hours > 1) {
                            sb.append(content
                                    .getRuntimeInHours()
                                    + " "
                                    + Localizer
                                    .get(KEYS.TITLEDETAIL_HOURS));
                        } else if (hours > 0) {
                            sb.append(content
                                    .getRuntimeInHours()
                                    + " " + Localizer.get(KEYS.TITLEDETAIL_HOUR));
                        }
                        // Minutes are read only inside the hours branch; content with no hour
                        // value falls back to the preformatted getRunTime string.
                        if (content.getRuntimeInMinutes() != null) {
                            final int mins = Integer
                                    .parseInt(content
                                            .getRuntimeInMinutes());
                            if (mins > 1) {
                                if (sb.length() > 0) {
                                    sb.append(" ");
                                }
                                sb.append(mins + " " + Localizer.get(KEYS.TITLEDETAIL_MINUTES));
                            } else if (mins > 0) {
                                if (sb.length() > 0) {
                                    sb.append(" ");
                                }
                                // The singular-minute case adds its own leading space on top of
                                // the separator.
                                sb.append(" " + mins + " " + Localizer.get(KEYS.TITLEDETAIL_MINUTE));
                            }
                        }
                    } else if (content.getRunTime() != null) {
                        sb.append(content.getRunTime());
                    }
                    if (sb.length() > 0) {
                        if (bUseShortForm) {
                            moviedetails_runtime.setText(sb.toString());
                        } else {
                            moviedetails_runtime.setText(StringHelper
                                    .getFormattedContentMetadata(
                                            Localizer
                                                    .get(KEYS.TITLEDETAIL_RUNTIME),
                                            sb.toString()));
                        }
                        moviedetails_runtime.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_runtime.setVisibility(View.GONE);
                    }
                }
                if (moviedetails_in_theaters != null) {
                    SpannableStringBuilder ssb = null;
                    String theatricalDate = content
                            .getReleaseDate(ReleaseListElement.RELEASE_TYPE.THEATRICAL);
                    String dvdDate = content
                            .getReleaseDate(ReleaseListElement.RELEASE_TYPE.DVD);
                    // A theatrical date wins over a DVD date; the DVD date is used only when the
                    // theatrical one is empty.
                    if (!StringHelper.isEmpty(theatricalDate)) {
                        if (bUseShortForm) {
                            // The short form keeps only the last four characters, for example
                            // characters 6 to 9 of a 10-character value, so any non-empty date
                            // must be at least four characters long or substring throws.
                            ssb = StringHelper.getFormattedContentMetadata(
                                    theatricalDate.substring(theatricalDate.length() - 4),
                                    "");
                        } else if ((content.isEpisode() ||
                                content.isSeason() || content.isSeries())) {
                            ssb = StringHelper.getFormattedContentMetadata(
                                    Localizer.get(KEYS.TITLEDETAIL_AIRDATE),
                                    theatricalDate);
                        } else {
                            ssb = StringHelper.getFormattedContentMetadata(
                                    Localizer.get(KEYS.
                                            TITLEDETAIL_INTHEATERS),
                                    theatricalDate);
                        }
                    } else if (!StringHelper.isEmpty(dvdDate)) {
                        if (bUseShortForm) {
                            ssb = StringHelper.getFormattedContentMetadata(
                                    dvdDate.substring(dvdDate.length() - 4),
                                    "");
                        } else {
                            ssb = StringHelper.getFormattedContentMetadata(
                                    Localizer
                                            .get(KEYS.
                                                    TITLEDETAIL_DVDRELEASEDATE),
                                    dvdDate);
                        }
                    }
                    // ssb stays null when both dates are empty, which hides the view.
                    if (ssb != null) {
                        moviedetails_in_theaters.setText(ssb);
                        moviedetails_in_theaters.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_in_theaters.setVisibility(View.GONE);
                    }
                }
                if (moviedetails_director != null) {
                    String directors = content
                            .getArtistNames(TalentListElement.ARTIST_TYPE.DIRECTOR);
                    if (!StringHelper.isEmpty(directors)) {
                        SpannableStringBuilder ssb = StringHelper
                                .getFormattedContentMetadata(
                                        Localizer
                                                .get(KEYS.TITLEDETAIL_DIRECTEDBY),
                                        directors);
                        moviedetails_director.setText(ssb);
                        moviedetails_director.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_director.setVisibility(View.GONE);
                    }
                }
                if (moviedetails_writer != null) {
                    String writers = content
                            .getArtistNames(TalentListElement.ARTIST_TYPE.WRITER);
                    if (!StringHelper.isEmpty(writers)) {
                        SpannableStringBuilder ssb = StringHelper
                                .getFormattedContentMetadata(
                                        Localizer
                                                .get(KEYS.TITLEDETAIL_WRITTENBY),
                                        writers);
                        moviedetails_writer.setText(ssb);
                        moviedetails_writer.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_writer.setVisibility(View.GONE);
                    }
                }
                if (moviedetails_genres != null) {
                    String text = content.getGenres();
                    if (!StringHelper.isEmpty(text)) {
                        SpannableStringBuilder ssb = StringHelper
                                .getFormattedContentMetadata(
                                        Localizer
                                                .get(KEYS.TITLEDETAIL_GENRES),
                                        text);
                        moviedetails_genres.setText(ssb);
                        moviedetails_genres.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_genres.setVisibility(View.GONE);
                    }
                }
                if (moviedetails_cast != null) {
                    String text = content
                            .getArtistNames(TalentListElement.ARTIST_TYPE.ACTOR);
                    if (!StringHelper.isEmpty(text)) {
                        SpannableStringBuilder ssb = StringHelper
                                .getFormattedContentMetadata(
                                        Localizer
                                                .get(KEYS.TITLEDETAIL_CAST),
                                        text);
                        moviedetails_cast.setText(ssb);
                        moviedetails_cast.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_cast.setVisibility(View.GONE);
                    }
                }
                if (moviedetails_synopsis != null) {
                    String spanString = Localizer
                            .get(KEYS.TITLEDETAIL_SYNOPSIS);
                    // Makes sure the localized synopsis label has a %s placeholder, so a bare
                    // label becomes "<label>: %s" before it is formatted.
                    if (!spanString.contains("%s")) {
                        spanString = spanString + ": %s";
                    }
                    // The long synopsis is preferred, and the short one is used only when the long
                    // one is empty.
                    if (!StringHelper.isEmpty(content.getLong_synopsis())) {
                        SpannableStringBuilder ssb = StringHelper
                                .getFormattedContentMetadata(spanString,
                                        content.getLong_synopsis());
                        moviedetails_synopsis.setText(ssb);
                        moviedetails_synopsis.setVisibility(View.VISIBLE);
                    } else if (!StringHelper.isEmpty(content
                            .getShort_synopsis())) {
                        SpannableStringBuilder ssb = StringHelper
                                .getFormattedContentMetadata(spanString,
                                        content.getShort_synopsis());
                        moviedetails_synopsis.setText(ssb);
                        moviedetails_synopsis.setVisibility(View.VISIBLE);
                    } else {
                        moviedetails_synopsis.setVisibility(View.GONE);
                    }
                    if (moviedetails_synopsis_more != null) {
                        // Posted so that it runs after the new text has been laid out; before
                        // that, the line count and layout are not available.
                        moviedetails_synopsis_more.post(new Runnable() {
                            public void run() {
                                // Fewer than eight lines means the text fits within the max-lines
                                // limit, so no expand control is needed.
                                if (moviedetails_synopsis
                                        .getLineCount() < 8) {
                                    moviedetails_synopsis_more
                                            .setVisibility(View.GONE);
                                } else {
                                    boolean makeVisible = true;
                                    final Layout l = moviedetails_synopsis
                                            .getLayout();
                                    if (l != null) {
                                        int lines = l.getLineCount();
                                        // Eight or more lines with no ellipsis on the last one
                                        // means nothing is cut off, so the control stays hidden.
                                        if ((lines > 0)
                                                && (l.getEllipsisCount(lines - 1) <= 0)) {
                                            moviedetails_synopsis_more
                                                    .setVisibility(View.GONE);
                                            makeVisible = false;
                                        }
                                    }
                                    if (makeVisible) {
                                        moviedetails_synopsis_more
                                                .setVisibility(View.VISIBLE);
                                        final ViewTreeObserver vto = moviedetails_synopsis
                                                .getViewTreeObserver();
                                        // Keeps the control's label in step with later layouts,
                                        // for example after expanding or collapsing changes
                                        // whether the last line is ellipsized.
                                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                            @Override
                                            public void onGlobalLayout() {
                                                resetSynopsisMoreButtonVisibility();
                                            }
                                        });
                                        // Toggles the synopsis between collapsed and fully expanded
                                        View.OnClickListener moreClickListener = new View.OnClickListener() {
                                            public void onClick(View v) {
                                                if (Build.VERSION.SDK_INT >= 16) {
                                                    // Compares against the exact limit set in setupView;
                                                    // any other value is treated as expanded, so the
                                                    // next tap collapses it back to eight lines.
                                                    if (moviedetails_synopsis
                                                            .getMaxLines() == 8) {
                                                        moviedetails_synopsis
                                                                .setMaxLines(Integer.MAX_VALUE);
                                                    } else {
                                                        moviedetails_synopsis
                                                                .setMaxLines(8);
                                                    }
                                                }
                                            }
                                        };
                                        moviedetails_synopsis_more
                                                .setOnClickListener(moreClickListener);
                                        // The synopsis text itself also toggles, so tapping either
                                        // view expands or collapses it.
                                        moviedetails_synopsis
                                                .setOnClickListener(moreClickListener);
                                    }
                                }
                            }
                        });
                    }
                }
                // Tries the large, medium and small poster sizes in that order and uses a
                // placeholder drawable only when none is present; the presence test reads
                // contentlocker while the URL is read from content.
                if (contentlocker.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE) != null) {
                    PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(),
                            content.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE), posterView);
                } else if (contentlocker.getPosterURL(Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE) != null) {
                    PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(),
                            content.getPosterURL(Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE), posterView);
                } else if (contentlocker.getPosterURL(Asset.ASSET_SUB_TYPE.SMALL_IMAGE) != null) {
                    PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(),
                            content.getPosterURL(Asset.ASSET_SUB_TYPE.SMALL_IMAGE), posterView);
                } else {
                    posterView.setImageResource(R.drawable.poster_loading_small);
                }
                // Forced visible whether a URL was found or the placeholder was set.
                posterView.setVisibility(View.VISIBLE);

                if (uvBanner != null) {
                    if (contentlocker.isUVRightsType()) {
                        uvBanner.setVisibility(View.VISIBLE);
                    } else {
                        uvBanner.setVisibility(View.GONE);
                    }
                }
                if (castBanner != null) {
                    if (contentlocker.isCastable()) {
                        castBanner.setVisibility(View.VISIBLE);
                    } else {
                        castBanner.setVisibility(View.GONE);
                    }
                }

                if (trailerBtn != null) {
                    // A trailer URL enables the button and attaches the shared handler; without
                    // one, the handler is removed so a hidden button cannot start playback.
                    if (!StringHelper.isEmpty(content.getTrailerURL())) {
                        trailerBtn.setOnClickListener(trailerButtonOnClickListener);
                        trailerBtn.setVisibility(View.VISIBLE);
                        trailerBtn.setEnabled(true);
                    } else {
                        trailerBtn.setOnClickListener(null);
                        trailerBtn.setVisibility(View.GONE);
                        trailerBtn.setEnabled(false);
                    }
                }

                // Each separator is shown only if some earlier item in the row is visible and its
                // own item is visible. For example, release date visible, rating GONE and runtime
                // VISIBLE gives rating separator GONE and runtime separator VISIBLE. The
                // release-date view is dereferenced here without a null check.
                boolean isSthVisible = (moviedetails_in_theaters.getVisibility() == View.VISIBLE);
                View separator = findViewById(R.id.moviedetails_rating_separator);
                if (separator != null) {
                    // Copies the rating view's visibility, so the separator and the rating appear
                    // or disappear together.
                    separator.setVisibility(isSthVisible ? moviedetails_rating.getVisibility() : View.GONE);
                    isSthVisible = isSthVisible || (moviedetails_rating.getVisibility() == View.VISIBLE);
                }
                separator = findViewById(R.id.moviedetails_runtime_separator);
                if (separator != null) {
                    // isSthVisible now also counts the rating, so the runtime separator appears
                    // whenever anything to its left is visible.
                    separator.setVisibility(isSthVisible ? moviedetails_runtime.getVisibility() : View.GONE);
                    isSthVisible = isSthVisible || (moviedetails_runtime.getVisibility() == View.VISIBLE);
                }
                separator = findViewById(R.id.imageView_moviedetails_uv_banner_separator);
                if (separator != null) {
                    // The banner separator needs something visible before it and at least one
                    // visible banner; both banner views are dereferenced, so a layout with this
                    // separator must also have both banners.
                    separator.setVisibility(
                            (isSthVisible)
                                    ? ((castBanner.getVisibility() == View.VISIBLE)
                                    || (uvBanner.getVisibility() == View.VISIBLE)) ? View.VISIBLE
                                    : View.GONE
                                    : View.GONE);
                }

                if (ratingPanel != null) {
                    ratingPanel.loadWithContent(content, ratingIconSize, ratingTitleOrientation);
                }
            } else {
                finish();
                ElrorixLogger.e("FlxMain",
                        "AbstractMovieDetailsActivity: content is null");
            }
        }

    }

    /**
     * On tablets this only logs whether the current configuration is portrait or landscape; on
     * other devices it does nothing.
     */
    protected void lockOrientation() {
        if (TabletUtils.isTablet()) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    ElrorixLogger.d("FlxMain", "AbstractContentDetailsActivity.lockOrientation: ORIENTATION_PORTRAIT");
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    ElrorixLogger.d("FlxMain", "AbstractContentDetailsActivity.lockOrientation: ORIENTATION_LANDSCAPE");
                    break;
                default:
                    break;
            }
        }
    }

    protected void unlockOrientation() {
        if (TabletUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Returns true while a cast session is cached. With no cached session and a manager available,
     * it asks the manager for the current session and caches the answer, which onPause clears
     * again.
     */
    public boolean isCasting() {
        if (mCastSession == null && mSessionManager != null) {
            mCastSession = mSessionManager.getCurrentCastSession();
        }

        return mCastSession != null;
    }
}
