/*
 * Immutable record of a single chat message: the room it belongs to, the sender, the text and a
 * timestamp, all set once in the constructor.
 */
package com.bridelor.models;

public class ClubMessage {

    /**
     * A back-reference to the owning room; the message itself is not added to that room's list,
     * which the caller does separately through addMessage.
     */
    private final ClubRoom mClubRoom;
    private final String mUser;
    private final String mMessage;
    private final long mTimestamp;

    public ClubMessage(ClubRoom clubRoom, String user, String message, long timestamp) {
        mClubRoom = clubRoom;
        mUser = user;
        mMessage = message;
        mTimestamp = timestamp;
    }

    public ClubRoom getClubRoom() {
        return mClubRoom;
    }

    public String getUser() {
        return mUser;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
