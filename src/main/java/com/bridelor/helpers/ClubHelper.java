/*
 * Owns one socket.io chat connection for the whole process and passes its events on to the screens
 * registered by key. connect builds the socket from a URL stored in shared preferences, wires the
 * listeners for the connect, message, roomlist, disconnect and yourusername events, and then
 * connects. joinChannel, leaveChannel, sendMessage and setUserName emit to the server only while
 * connected. Joined rooms are kept in a static map of ClubRoom objects that hold message history
 * and member counts, which screens read through getHistory and getRoom. Most listener calls are
 * posted to the UI thread of the activity passed to connect, so connect has to run before any join
 * or leave.
 */
package com.bridelor.helpers;

import android.content.Context;

import com.bridelor.Utils;
import com.bridelor.activities.BrideLorClubActivity;
import com.bridelor.api.BrideLorClubApis;
import com.bridelor.models.ClubMessage;
import com.bridelor.models.ClubRoom;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubHelper {

    private static ClubHelper sInstance;

    /**
     * Static, so the connection outlives any one activity; whether it is connected decides if each
     * emit happens.
     */
    private static Socket sSocket;

    /**
     * Used to post callbacks to the UI thread; it is replaced on every connect call, even when the
     * socket is already live.
     */
    private BrideLorClubActivity mActivity;

    /**
     * Kept so the name can be sent again after each connect or reconnect.
     */
    private static String sUserName;

    /**
     * One listener per key, kept in first-registration order; registering the same key again
     * replaces the listener but keeps its position.
     */
    private static final LinkedHashMap<String, BrideLorClubApis> sApis = new LinkedHashMap<>();

    // Read and changed by the socket's events and by the screens' thread
    private static Map<String, ClubRoom> sSubscriptions = Collections.synchronizedMap(new LinkedHashMap<String, ClubRoom>());


    private static boolean sChatActive = false;
    private static boolean sChatVerified = false;



    /**
     * Created on first use; the state that matters is static, so every caller shares it.
     */
    public static ClubHelper getInstance(){
        if(sInstance == null){
            sInstance = new ClubHelper();
        }
        return sInstance;
    }

    public void registerApis(String key, BrideLorClubApis api){
        sApis.put(key, api);
    }

    public void unregisterApis(String key){
        sApis.remove(key);
    }

    public void connect(final BrideLorClubActivity brideLorClubActivity, String userName) {

        // The activity is stored before the connected check, so callbacks go to the latest
        // caller's UI thread even when no new socket is made.
        mActivity = brideLorClubActivity;

        // When already connected the socket is kept, and the name passed here is not stored or
        // sent.
        if (sSocket != null && sSocket.connected()) return;

        sUserName = userName;

        IO.Options opts = new IO.Options();
        // forceNew makes a fresh manager instead of reusing one cached for the same URL, and
        // reconnection lets the client retry after a drop.
        opts.forceNew = true;
        opts.reconnection = true;

        // A socket that is still trying to reconnect is closed before it is replaced
        if (sSocket != null) {
            sSocket.close();
        }

        try {
            // The URL comes from the "club_url" preference, with a built-in default when it is
            // unset; a malformed URL returns before any listener is wired or any connect is tried.
            sSocket = IO.socket(brideLorClubActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("club_url", "http://chat.club.example:9499"), opts);

        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        sSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs on the socket's thread rather than being posted to the UI thread.
                for(BrideLorClubApis api : sApis.values()){
                    api.onConnectedToServer(System.currentTimeMillis());
                }


                // The stored name is sent again on every connect, including automatic reconnects,
                // so the new server session receives it.
                if(sUserName != null && !sUserName.isEmpty()){
                    setUserName(sUserName);
                }
            }
        }).on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                // Arguments are positional: room, sender name, time as a Long, and text; messages
                // for rooms missing from the map are dropped.
                final String room = (String) args[0];
                if (sSubscriptions.get(room) != null) {
                    final ClubRoom clubRoom = sSubscriptions.get(room);
                    String name = (String) args[1];
                    Long time = (Long) args[2];
                    final String msg = (String) args[3];
                    final ClubMessage clubMessage = new ClubMessage(clubRoom, name, msg, time);

                    // The room's timestamp, preview line ("user: text") and history are updated on
                    // the socket thread before listeners hear of it, so a screen opened later
                    // finds the message in getHistory.
                    clubRoom.setTimestamp(clubMessage.getTimestamp());
                    clubRoom.setLastMessage(clubMessage.getUser() + ": " + clubMessage.getMessage());
                    clubRoom.addMessage(clubMessage);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (BrideLorClubApis api : sApis.values()) {
                                api.onChatMessage(clubMessage);
                            }
                        }
                    });

                }

            }
        }).on("roomlist", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final JSONArray allChannels = (JSONArray) args[0];

                // Each entry holds "name" and "count"; only subscribed rooms get a new count, and
                // an entry missing either field is skipped without stopping the loop.
                for (int i = 0; i < allChannels.length(); i++) {
                    try {
                        JSONObject channel = allChannels.getJSONObject(i);
                        String key = channel.getString("name");
                        int connectedPeople = channel.getInt("count");

                        if (sSubscriptions.get(key) != null) {
                            sSubscriptions.get(key).setConnectedPeople(connectedPeople);
                        }
                    } catch (JSONException e) {

                    }
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (BrideLorClubApis api : sApis.values()) {
                            // Listeners get the whole array, including rooms that are not joined.
                            api.onReceiveRoomList(allChannels);
                        }
                    }
                });
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Dropping all subscriptions means a reconnect starts with no joined rooms and no
                // history.
                sSubscriptions.clear();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (BrideLorClubApis api : sApis.values()) {
                            api.onDisconnectFromServer(System.currentTimeMillis());
                        }
                    }
                });
            }
        }).on("yourusername", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                for (BrideLorClubApis api : sApis.values()) {
                    // Reports the locally stored name; the event's own arguments are not read.
                    api.onUserNameChanged(sUserName);
                }
            }
        });

        sSocket.connect();
    }

    public void disconnect(){
        if(areWeConnectedToChat()){
            sSocket.disconnect();
        }
    }

    public void setUserName(String name) {

        sUserName = name;

        // While offline only the stored name changes; the connect listener sends it once the
        // socket connects.
        if(areWeConnectedToChat()) {
            sSocket.emit("setUsername", sUserName);
        }

    }

    public void joinChannel(final String channelName){

        // A join needs a live connection and is ignored for a room already in the map, so a
        // duplicate join emits nothing.
        if(!areWeConnectedToChat() || sSubscriptions.get(channelName) != null) return;

        sSocket.emit("subscribe", channelName);

        // The room is added locally right after the emit, without waiting for a server reply, and
        // starts with the current time as its timestamp.
        final ClubRoom clubRoom = new ClubRoom(channelName, System.currentTimeMillis());
        sSubscriptions.put(channelName, clubRoom);

        // One runnable is posted per registered listener, each calling onEnterRoom on the UI
        // thread.
        for(final BrideLorClubApis api : ClubHelper.sApis.values()){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    api.onEnterRoom(clubRoom);
                }
            });
        }
    }

    public void leaveChannel(String channelName){

        if(!areWeConnectedToChat()) return;

        sSocket.emit("unsubscribe", channelName);

        // The room object is taken out of the map and handed to every listener, so each one can
        // check its key.
        final ClubRoom clubRoom = sSubscriptions.remove(channelName);

        for(final BrideLorClubApis api : ClubHelper.sApis.values()){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    api.onLeaveChannel(clubRoom);
                }
            });
        }
    }

    public void sendMessage(String room, String message){
        if(areWeConnectedToChat()) {
            Utils.log("sending message to " + room + " message: " + message);
            // Emits "send" with the room and the text; nothing is stored locally, and when offline
            // the message is dropped without notice.
            sSocket.emit("send", room, message);
        }
    }

    /**
     * Unknown rooms get a new empty list; joined rooms return whatever the room's getMessages
     * gives.
     */
    public ArrayList<ClubMessage> getHistory(String room){
        if(sSubscriptions.get(room) == null) {
            Utils.log("history empty");
            return new ArrayList<>();
        }
        Utils.log("history ce");
        return sSubscriptions.get(room).getMessages();
    }

    public boolean areWeConnectedToChat(){
        return sSocket != null && sSocket.connected();
    }

    public ClubRoom getRoom(String key){
        return sSubscriptions.get(key);
    }
}
