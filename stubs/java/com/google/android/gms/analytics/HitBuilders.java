// Stand-in for Google Play services' HitBuilders: builds analytics hits as field maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        /**
         * Keys here are plain words such as category, label or dimension3, not the "&"-prefixed
         * parameter names that the Play services builders put in the map.
         */
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            mHit.put("dimension" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(mHit);
            hit.put("type", "event");
            return hit;
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
