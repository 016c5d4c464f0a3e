/*
 * Gives player activities timed captions. prepareCaptions binds a player control and an array of
 * caption views indexed by region, resets their look, and starts a background thread that reads
 * and parses the whole caption file. The parsed cue list returns to the activity's thread through
 * the Handler and is kept only if the source was not replaced in the meantime. rollCaptions then
 * reposts a Runnable every 200 ms that reads the player position, gathers the cues active at that
 * moment for each region, and updates only the views whose text changed. stopCaptions, also called
 * from onDestroy, ends the loop.
 */
package com.elrorix.android.captioning;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.MediaController;

import net.elrorix.android.util.utils.ElrorixLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the video players. It loads WebVTT or SRT captions from a URL or a file path and, while
 * rolling, shows the cues for the player's position in the caption views: 0 top, 1 center,
 * 2 bottom (the default), 3 bottom left.
 */
public abstract class CaptionedPlayer extends Activity {

    private static final String TAG = "Captions";
    private static final int ROLL_INTERVAL_MS = 200;
    private static final int REGION_TOP = 0;
    private static final int REGION_CENTER = 1;
    private static final int REGION_BOTTOM = 2;
    private static final int REGION_LEFT = 3;

    /**
     * Read only through shouldRollCaption; while it is false, rollCaptions does nothing.
     */
    protected boolean subtitleOn = false;

    /**
     * Built with the looper of the thread that creates the activity, so the roll loop and the cue
     * hand-off from the loader thread both run on that one thread.
     */
    private final Handler handler = new Handler();
    private MediaController.MediaPlayerControl player;
    private CaptionView[] captionViews;
    /**
     * The last text set on each view, index for index with captionViews; null means the view is
     * hidden.
     */
    private String[] shownTexts;
    private String captionsUri;
    /**
     * Null until loading finishes, so showCues draws nothing before then; a failed load gives an
     * empty list.
     */
    private List<Cue> cues;
    /**
     * Keeps the roller from being posted twice and lets a run that is already queued stop itself.
     */
    private boolean rolling = false;

    private final Runnable roller = new Runnable() {
        @Override
        public void run() {
            if (rolling) {
                showCues();
                // Reposts itself only while rolling, so stopCaptions ends the loop even if a run
                // has already been dequeued.
                handler.postDelayed(this, ROLL_INTERVAL_MS);
            }
        }
    };

    public boolean shouldRollCaption() {
        return subtitleOn;
    }

    /**
     * Views may hold nulls. The captions load in the background; an empty uri means none.
     */
    protected void prepareCaptions(MediaController.MediaPlayerControl player, CaptionView[] views, final String uri) {
        this.player = player;
        captionViews = views;
        // A fresh array, so no text from a previous source counts as already shown.
        shownTexts = new String[views.length];
        captionsUri = uri;
        // Clears the old cues at once, so the previous source's captions do not show while the new
        // one loads.
        cues = null;
        for (CaptionView view : views) {
            if (view != null) {
                view.applyPreferences();
                view.setVisibility(View.INVISIBLE);
            }
        }
        if (uri == null || uri.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Cue> loaded = loadCues(uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later prepareCaptions replaced this source.
                        if (uri.equals(captionsUri)) {
                            cues = loaded;
                        }
                    }
                });
            }
        }).start();
    }

    protected void rollCaptions() {
        // A call while captions are switched off, or while the loop is already rolling, is
        // ignored, so repeated calls never stack extra rollers.
        if (!shouldRollCaption() || rolling) {
            return;
        }
        rolling = true;
        handler.post(roller);
    }

    protected void stopCaptions() {
        rolling = false;
        handler.removeCallbacks(roller);
    }

    @Override
    protected void onDestroy() {
        stopCaptions();
        super.onDestroy();
    }

    private void showCues() {
        if (player == null || captionViews == null || cues == null) {
            return;
        }
        int position;
        try {
            // An IllegalStateException from the player skips only this tick; the next tick tries
            // again.
            position = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return;
        }
        String[] texts = new String[captionViews.length];
        for (Cue cue : cues) {
            // Start is inclusive and end exclusive: for a cue ending at 5000 and one starting at
            // 5000, only the second shows at 5000 ms.
            if (cue.start <= position && position < cue.end) {
                // Regions past the end of the array fold into the last view; with three views, a
                // bottom-left cue (3) shows in view 2.
                int region = Math.min(cue.region, texts.length - 1);
                // Overlapping cues in one region are joined with newlines, in file order.
                texts[region] = texts[region] == null ? cue.text : texts[region] + "\n" + cue.text;
            }
        }
        for (int i = 0; i < captionViews.length; i++) {
            CaptionView view = captionViews[i];
            // Views that are absent or whose text is unchanged are skipped, so a view is not reset
            // five times a second.
            if (view == null || (texts[i] == null ? shownTexts[i] == null : texts[i].equals(shownTexts[i]))) {
                continue;
            }
            shownTexts[i] = texts[i];
            if (texts[i] == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                // Newlines become br because Html.fromHtml collapses plain line breaks; b, i and u
                // tags in the cue render as styling.
                view.setText(Html.fromHtml(texts[i].replace("\n", "<br>")));
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private static List<Cue> loadCues(String uri) {
        List<Cue> result = new ArrayList<Cue>();
        try {
            InputStream in = uri.startsWith("http://") || uri.startsWith("https://") ? new URL(uri).openStream()
                    : new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Reads to the end of the stream, so the whole file is held in memory before
                // parsing.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Drops any byte order mark and turns CRLF and lone CR into LF, so the block split
            // below works whatever line endings the file uses.
            String text = bytes.toString("UTF-8").replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
            // Blocks are separated by blank lines; only blocks with a timing line are cues, which
            // skips the WEBVTT header, NOTE and STYLE blocks and SRT's counter lines.
            for (String block : text.split("\n[ \t]*\n")) {
                // The first timing line in a block starts its cue. Lines before it, such as an SRT
                // counter or a WebVTT cue id, are ignored, and the break stops at that line.
                String[] lines = block.trim().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].contains("-->")) {
                        try {
                            result.add(parseCue(lines, i));
                        } catch (RuntimeException e) {
                            ElrorixLogger.w(TAG, "Skipping bad cue timing: " + lines[i]);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ElrorixLogger.e(TAG, "Cannot load captions from " + uri, e);
        }
        return result;
    }

    private static Cue parseCue(String[] lines, int timingLine) {
        // Splits on the arrow: the start time comes before it, and after it come the end time and
        // any space-separated WebVTT settings.
        String[] timing = lines[timingLine].split("-->");
        String[] endAndSettings = timing[1].trim().split("\\s+");
        Cue cue = new Cue();
        cue.start = parseTime(timing[0].trim());
        cue.end = parseTime(endAndSettings[0]);
        cue.region = REGION_BOTTOM;
        for (int i = 1; i < endAndSettings.length; i++) {
            // Each setting receives the region chosen so far; e.g. line:80% align:left keeps
            // bottom on the first setting and then moves to bottom left.
            cue.region = regionFor(endAndSettings[i], cue.region);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = timingLine + 1; i < lines.length; i++) {
            sb.append(sb.length() > 0 ? "\n" : "").append(lines[i]);
        }
        // Karaoke timestamps inside the text are dropped; b, i and u tags are kept for Html.
        cue.text = sb.toString().replaceAll("<\\d[^>]*>", "");
        return cue;
    }

    /**
     * WebVTT settings: line:N counts lines from the top (negative from the bottom), line:N% is a
     * share of the height, and align:start or left pins the cue to the left.
     */
    private static int regionFor(String setting, int region) {
        try {
            if (setting.startsWith("line:")) {
                String value = setting.substring(5).split(",")[0];
                if (value.endsWith("%")) {
                    float percent = Float.parseFloat(value.substring(0, value.length() - 1));
                    // e.g. line:20% gives top, line:50% center, and line:90% keeps the current
                    // region.
                    return percent < 33 ? REGION_TOP : percent < 66 ? REGION_CENTER : region;
                }
                // A non-negative line number such as line:0 means top; a negative one such as
                // line:-1 keeps the current region.
                return Float.parseFloat(value) >= 0 ? REGION_TOP : region;
            }
        } catch (NumberFormatException e) {
            // An unreadable number leaves the region as it was.
            return region;
        }
        if (setting.equals("align:start") || setting.equals("align:left")) {
            // Only bottom cues move left, so a top or center cue keeps its place.
            return region == REGION_BOTTOM ? REGION_LEFT : region;
        }
        return region;
    }

    /**
     * "01:02:03.500", "02:03.500" (WebVTT) or "01:02:03,500" (SRT) to milliseconds.
     */
    private static long parseTime(String time) {
        String[] parts = time.replace(',', '.').split(":");
        // The last part holds seconds with a fraction, e.g. 03.500 gives 3500. Rounding keeps
        // float error such as 3.4999 from losing a millisecond.
        long ms = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        long multiplier = 60000;
        for (int i = parts.length - 2; i >= 0; i--) {
            // Earlier parts count as minutes and then hours: 01:02:03.500 adds 2*60000 and
            // 1*3600000 to 3500, giving 3723500 ms.
            ms += Long.parseLong(parts[i].trim()) * multiplier;
            multiplier *= 60;
        }
        return ms;
    }

    /**
     * Times are in milliseconds; the text may hold several lines and HTML tags.
     */
    private static final class Cue {
        long start;
        long end;
        int region;
        String text;
    }
}
