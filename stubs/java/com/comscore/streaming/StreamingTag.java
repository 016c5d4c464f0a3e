// Stand-in for comScore's streaming tag: takes playback events and reports nothing.
package com.comscore.streaming;

import java.util.HashMap;

public class StreamingTag {
    public void playVideoContentPart(HashMap<String, String> labels) {
    }

    public void stop() {
    }
}
