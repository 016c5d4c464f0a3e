/*
 * The episode details screen: AbstractEpisodesDetailsActivity supplies the behaviour, and this
 * subclass only chooses the content layout.
 */
package net.elrorix.android.view;

import com.elrorix.video.R;

import net.elrorix.android.view.common.AbstractEpisodesDetailsActivity;

public final class EpisodesDetailsAvtivity extends AbstractEpisodesDetailsActivity {

    @Override
    protected void setContentView() {
        // Episodes use the same details layout as movies and seasons.
        setContentView(R.layout.seasons_details_layout);
    }
}
