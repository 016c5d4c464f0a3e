/*
 * Checks which asset getAppropiateStreamAsset picks for the frameworks named "PDF" and "ODF", on
 * streams built by StreamParser from JSON as the server would send it. "PDF" takes the
 * highest-bitrate fixed asset and refuses a stream that has none. "ODF" takes the highest adaptive
 * asset, and falls back to the highest fixed one when there is no adaptive asset.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertEquals;

import net.elrorix.android.data.parser.StreamParser;
import net.elrorix.android.model.flixmodel.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which of a stream's assets each DRM framework plays. */
@RunWith(RobolectricTestRunner.class)
public class StreamAssetChoiceTest {

    private static Stream stream(String... assets) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String a : assets) {
            String[] p = a.split(" ");
            list.append(list.length() > 0 ? "," : "").append("{\"stream_id\":\"S1\",\"file_location\":\"http://m/")
                    .append(p[0]).append("\",\"bitrate\":").append(p[1]).append(",\"bitrate_profile\":\"").append(p[2])
                    .append("\",\"lasp\":\"WB\"}");
        }
        // Wrapped in a result with media_profile SD, as the parser reads it.
        return new StreamParser().parse(new JSONObject("{\"result\":{\"media_profile\":\"SD\",\"stream_asset_list\":[" + list + "]}}"));
    }

    @Test
    public void pluginPlaysTheHighestFixedAssetAndNativeTheHighestAdaptiveThenWvm() throws Exception {
        Stream s = stream("a.mp4 700 fixed", "b.mp4 1500 fixed", "c.m3u8 3000 adaptive", "d.m3u8 2000 adaptive");
        // b.mp4 at 1500 beats the 700 fixed asset, and the adaptive ones are ignored even at 3000.
        assertEquals("http://m/b.mp4", s.getAppropiateStreamAsset("PDF").fileLocation);
        // c.m3u8 at 3000 beats the 2000 adaptive asset.
        assertEquals("http://m/c.m3u8", s.getAppropiateStreamAsset("ODF").fileLocation);

        Stream wvm = stream("a.wvm 700 fixed", "b.wvm 1500 fixed");
        // With no adaptive asset, "ODF" falls to the 1500 .wvm file rather than the 700 one.
        assertEquals("http://m/b.wvm", wvm.getAppropiateStreamAsset("ODF").fileLocation);
    }

    @Test(expected = Stream.NoRequestedDRMException.class)
    public void pluginRefusesAStreamWithOnlyAdaptiveAssets() throws Exception {
        // Without any fixed asset, "PDF" throws NoRequestedDRMException.
        stream("c.m3u8 3000 adaptive", "d.m3u8 2000 adaptive").getAppropiateStreamAsset("PDF");
    }
}
