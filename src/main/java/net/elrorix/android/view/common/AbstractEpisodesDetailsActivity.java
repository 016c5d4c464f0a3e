/*
 * Specializes the movie details screen for episodes: after the base setup it also keeps the
 * release-date view under an on-air name, and it titles the page as episode number, a period, a
 * space, then the name.
 */
package net.elrorix.android.view.common;

import android.os.Bundle;
import android.widget.TextView;

public abstract class AbstractEpisodesDetailsActivity extends AbstractMovieDetailsActivity {
    private TextView moviedetails_on_air;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        moviedetails_on_air = moviedetails_in_theaters;
    }

    @Override
    protected String getTitleDisplayName() {
        return contentlocker.getEpisodeNumber() + ". " + contentlocker.getName();
    }
}
