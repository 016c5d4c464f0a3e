/*
 * Movie details screen that gives AbstractMovieDetailsActivity the seasons details layout through
 * its setContentView hook.
 */
package net.elrorix.android.view;

import com.elrorix.video.R;

import net.elrorix.android.view.common.AbstractMovieDetailsActivity;

public final class MovieDetailsActivity extends AbstractMovieDetailsActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.seasons_details_layout);
    }
}
