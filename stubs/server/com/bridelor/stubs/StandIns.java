// Runs the stand-in servers of stubs/ on this machine and points the app's server settings at them.
package com.bridelor.stubs;

import android.content.Context;

import java.io.IOException;

public class StandIns {

    private static WebServer sWeb;
    private static ChatServer sChat;

    public static WebServer web() {
        return sWeb;
    }

    public static void start(Context context) throws IOException {
        if (sWeb == null) {
            sWeb = WebServer.start(0);
            sChat = ChatServer.start(0);
        }
        context.getSharedPreferences("prefs", 0).edit()
                .putString("news_url", sWeb.url("/news.json"))
                .putString("wallpapers_url", sWeb.url("/wallpapers.json"))
                .putString("update_url", sWeb.url("/update.json"))
                .putString("register_url", sWeb.url("/signup.html"))
                .putString("club_url", "http://127.0.0.1:" + sChat.port())
                .apply();
    }
}
