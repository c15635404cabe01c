// Stand-in for the analytics tracker: sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> hit) {
    }
}
