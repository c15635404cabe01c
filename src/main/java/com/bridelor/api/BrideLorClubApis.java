/*
 * Events that the chat helper delivers to each registered screen: connection changes, user name,
 * room entry and exit, messages and room lists.
 */
package com.bridelor.api;

import com.bridelor.models.ClubMessage;
import com.bridelor.models.ClubRoom;

import org.json.JSONArray;

public interface BrideLorClubApis {
    void onConnectedToServer(long timestamp);

    void onDisconnectFromServer(long timestamp);

    void onUserNameChanged(String userName);

    void onEnterRoom(ClubRoom clubRoom);

    void onLeaveChannel(ClubRoom clubRoom);

    void onChatMessage(ClubMessage message);

    void onReceiveRoomList(JSONArray allChannels);
}
