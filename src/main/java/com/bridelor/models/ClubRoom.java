/*
 * Holds one chat room's state: a fixed key, plus a timestamp, the text of the last message and a
 * count of connected people, all of which can be changed later. Messages are appended in arrival
 * order to a list that getMessages returns directly, so callers see later additions and can also
 * change the room's list themselves.
 */
package com.bridelor.models;

import java.util.ArrayList;

public class ClubRoom {

    private final String mKey;
    private long mTimestamp;
    private String mLastMessage;
    private int mConnectedPeople;
    /**
     * Final reference but mutable contents; addMessage appends and never removes, so the list
     * keeps growing for as long as the room exists.
     */
    private final ArrayList<ClubMessage> mMessages = new ArrayList<>();

    public ClubRoom(String key, long timestamp) {
        mKey = key;
        mTimestamp = timestamp;
    }

    public String getKey() {
        return mKey;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String lastMessage) {
        mLastMessage = lastMessage;
    }

    public int getConnectedPeople() {
        return mConnectedPeople;
    }

    public void setConnectedPeople(int connectedPeople) {
        mConnectedPeople = connectedPeople;
    }

    public void addMessage(ClubMessage message) {
        mMessages.add(message);
    }

    public ArrayList<ClubMessage> getMessages() {
        return mMessages;
    }
}
