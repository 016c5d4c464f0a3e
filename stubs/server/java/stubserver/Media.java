// Stand-in for the app's media host: posters, trailers, stream and download files and captions of
// each title at plain URLs (/media/<cid>/<file>), generated from the title; byte ranges supported.
package stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class Media {
    private static final int VIDEO_BYTES = 64 * 1024;

    private Media() {
    }

    static StubServer.Answer serve(StubServer.Req r, Map<String, JsonObject> titles) throws IOException {
        String[] seg = r.path.split("/");
        JsonObject t = seg.length == 4 ? titles.get(StubServer.decode(seg[2])) : null;
        if (t == null) {
            return null;
        }
        String file = seg[3];
        String name = StubServer.str(t, "name");
        byte[] body;
        String type;
        if (file.matches("poster_(small|medium|large|thumbnail)\\.png")) {
            int w = file.contains("small") || file.contains("thumbnail") ? 60 : file.contains("medium") ? 120 : 240;
            body = png(w, w * 3 / 2, new Color(name.hashCode() & 0xFFFFFF));
            type = "image/png";
        } else if (file.equals("captions_en_US.vtt")) {
            body = ("WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n" + name + "\n\n00:00:05.000 --> 00:00:08.000\n"
                    + StubServer.str(t, "short_synopsis") + "\n").getBytes(StandardCharsets.UTF_8);
            type = "text/vtt; charset=utf-8";
        } else if (file.equals("captions_en_US.srt")) {
            body = ("1\n00:00:01,000 --> 00:00:04,000\n" + name + "\n\n2\n00:00:05,000 --> 00:00:08,000\n"
                    + StubServer.str(t, "short_synopsis") + "\n").getBytes(StandardCharsets.UTF_8);
            type = "application/x-subrip; charset=utf-8";
        } else if (file.matches("(trailer|stream|download)_[a-z0-9_]+\\.mp4")) {
            body = new byte[VIDEO_BYTES];
            new Random(r.path.hashCode()).nextBytes(body);
            type = "video/mp4";
        } else {
            return null;
        }
        return range(r.header("Range"), body, type);
    }

    /** "bytes=a-b" or "bytes=a-" gives 206 with that slice; anything else the whole file. */
    private static StubServer.Answer range(String range, byte[] body, String type) {
        StubServer.Answer a;
        // A suffix range such as bytes=-500 fails this test and gets the whole file with 200,
        // where HTTP serves the last 500 bytes.
        if (range.startsWith("bytes=") && range.indexOf('-') > 6) {
            String[] p = range.substring(6).split("-", 2);
            int from = Integer.parseInt(p[0].trim());
            int to = p[1].trim().isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(p[1].trim()));
            // A reversed range like bytes=100-50 gets 416 here, where HTTP says to ignore such a
            // header and send the whole file.
            if (from > to) {
                a = new StubServer.Answer(416, type, new byte[0]);
                a.headers.put("Content-Range", "bytes */" + body.length);
                return a;
            }
            a = new StubServer.Answer(206, type, Arrays.copyOfRange(body, from, to + 1));
            a.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        } else {
            a = new StubServer.Answer(200, type, body);
        }
        a.headers.put("Accept-Ranges", "bytes");
        return a;
    }

    private static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, (y < h / 8 || y > h * 7 / 8) ? c.darker().getRGB() : c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
