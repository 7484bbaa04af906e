/*
 * Stand-in for Google Play services analytics, which no registry here serves: the builders give a
 * hit's fields as a map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private static class HitBuilder {
        protected final Map<String, String> fields = new HashMap<String, String>();

        HitBuilder(String hitType) {
            // The library keys hits by Measurement Protocol names such as &t; this stub uses
            // hitType, category and action.
            fields.put("hitType", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }
    }
}
