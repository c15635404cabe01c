/*
 * Shows the user's chat rooms as a list and keeps it in step with events from a shared chat
 * helper. Until a valid nickname is stored in preferences only a nickname field is shown;
 * connect() then swaps in the room list, registers this activity as the listener under its simple
 * class name and opens the connection. Once connected it rejoins the country room, unless the user
 * left it before, plus every room key saved in a second preferences file. Entering and leaving
 * rooms add and remove those keys, and each chat message moves its room to the top. Tapping a row
 * opens that room by key, a long press offers to leave it, and the button joins a room by name.
 */
package com.bridelor.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.models.Country;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.api.BrideLorClubApis;
import com.bridelor.cache.IconCache;
import com.bridelor.helpers.ClubHelper;
import com.bridelor.models.ClubMessage;
import com.bridelor.models.ClubRoom;
import com.bridelor.widgets.SimpleDividerItemDecoration;
import com.bridelor.widgets.circularImageView.CircularDrawable;
import com.bridelor.widgets.identicons.IdenticonGenerator;
import com.bridelor.widgets.identicons.MessageDigestHashGenerator;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Room list for the club chat. It asks for a nickname once, then connects through the shared
 * ClubHelper and receives its events through BrideLorClubApis.
 */
public class BrideLorClubActivity extends BrideLorBaseActivity implements TextView.OnEditorActionListener, BrideLorClubApis {

    /**
     * Static, so this activity and the static nested RoomHolder reach the same helper, which holds
     * the connection state they both test.
     */
    private static final ClubHelper sChatHelper = ClubHelper.getInstance();

    /**
     * Holds the nickname under "user" and the flag "has_left_public".
     */
    private SharedPreferences mPreferences;
    /**
     * Each joined room key is stored here as its own preference with value true, so the key set is
     * the list of rooms to rejoin on the next connection.
     */
    private SharedPreferences mSubscriptionsPrefs;

    private EditText mUserNameInput;
    private FrameLayout mRoomListContainer;

    /**
     * Public static so the static RoomHolder can compare room keys with the country name and pick
     * its flag. It stays null until onConnectedToServer sets it, and also if the picker finds no
     * country.
     */
    public static Country sUserCountry;

    private RecyclerView mRoomListRecycler;
    private LinearLayoutManager mRoomListManager;
    private RoomAdapter mRoomAdapter;
    private FloatingActionButton mBtnJoinRoom;

    @Override
    public void onCreate(Bundle savedInstaceState) {

        super.onCreate(savedInstaceState);

        mPreferences = getSharedPreferences("bridelor_club", MODE_PRIVATE);
        mSubscriptionsPrefs = getSharedPreferences("bridelor_club_subs", MODE_PRIVATE);

        setContentView(R.layout.activity_bridelor_club);

        mUserNameInput = (MaterialEditText) findViewById(R.id.username_input);
        mRoomListContainer = (FrameLayout) findViewById(R.id.room_container);

        mUserNameInput.setOnEditorActionListener(this);

        // An empty stored nickname means none was chosen yet, so only the input is shown and
        // onEditorAction starts the connection; otherwise the stored name is used at once.
        if (mPreferences.getString("user", "").isEmpty()) {
            mUserNameInput.setVisibility(View.VISIBLE);
            mRoomListContainer.setVisibility(View.GONE);
        } else {
            connect();
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects only when connected. Unregistering uses the same simple class name that
        // connect() registered with, so the helper stops calling back into this destroyed
        // activity.
        if (sChatHelper.areWeConnectedToChat()) {
            sChatHelper.disconnect();
        }
        sChatHelper.unregisterApis(BrideLorClubActivity.this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;

        // Accepts either the keyboard's Done action or a hardware Enter key-down. keyEvent is null
        // for keyboard actions, so it is null-checked before use.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

            // here we check for the nick name
            if (checkNickName(textView.getText().toString())) {
                // Stored before connect(), because connect() reads the nickname back from
                // preferences; it also makes later launches skip the input.
                mPreferences.edit().putString("user", textView.getText().toString()).apply();

                connect();
            }
            // Set even when the nickname is rejected, so the event is consumed, the snackbar shows
            // and the field stays open for another try.
            handled = true;
        }

        return handled;
    }

    private boolean checkNickName(String nickName) {

        // An empty or two-letter name such as "ab" fails here; "abc" passes on to the character
        // check.
        if (nickName.length() < 3) {
            SnackbarManager.show(Snackbar.with(BrideLorClubActivity.this).type(SnackbarType.MULTI_LINE).text(getString(R.string.bridelor_club_nickname_short)).color(Color.parseColor("#F44336")).textColor(Color.WHITE).position(Snackbar.SnackbarPosition.TOP).duration(Snackbar.SnackbarDuration.LENGTH_LONG).animation(true));
            return false;
        }

        // find() on this negated class rejects the name if any one character is not an ASCII
        // letter or digit, e.g. "ab_c" fails on '_' and "Zoë1" on 'ë'.
        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
        if (p.matcher(nickName).find()) {
            SnackbarManager.show(Snackbar.with(BrideLorClubActivity.this).type(SnackbarType.MULTI_LINE).text(getString(R.string.bridelor_club_nickname_alphanumeric)).color(Color.parseColor("#F44336")).textColor(Color.WHITE).position(Snackbar.SnackbarPosition.TOP).duration(Snackbar.SnackbarDuration.LENGTH_LONG).animation(true));
            return false;
        }

        return true;
    }

    /**
     * Hides the input, builds the room list and join button, then connects; it runs only after a
     * nickname has been stored.
     */
    private void connect() {
        mUserNameInput.setVisibility(View.GONE);
        mRoomListContainer.setVisibility(View.VISIBLE);

        // Dims the club logo shown behind the room list.
        findViewById(R.id.club_logo).setAlpha(0.1f);

        mRoomListRecycler = (RecyclerView) findViewById(R.id.room_list);
        mBtnJoinRoom = (FloatingActionButton) findViewById(R.id.enter_room);

        mRoomListManager = new LinearLayoutManager(this);
        mRoomAdapter = new RoomAdapter();

        mRoomListRecycler.setLayoutManager(mRoomListManager);
        mRoomListRecycler.setAdapter(mRoomAdapter);
        mRoomListRecycler.addItemDecoration(new SimpleDividerItemDecoration(this));

        mBtnJoinRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Joining needs a live connection; otherwise a red snackbar at the top reports the
                // chat as down and no dialog opens.
                if (!sChatHelper.areWeConnectedToChat()) {
                    SnackbarManager.show(Snackbar.with(BrideLorClubActivity.this).type(SnackbarType.MULTI_LINE).text(getString(R.string.bridelor_club_chat_down)).color(Color.parseColor("#F44336")).textColor(Color.WHITE).position(Snackbar.SnackbarPosition.TOP).duration(Snackbar.SnackbarDuration.LENGTH_LONG).animation(true));
                    return;
                }

                final Dialog dialog = new Dialog(BrideLorClubActivity.this);
                dialog.setContentView(R.layout.dialog_input);
                dialog.setTitle(getString(R.string.bridelor_club));

                final EditText input = (MaterialEditText) dialog.findViewById(R.id.input);
                input.setHint(getString(R.string.join_room_hint));

                TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                dialogTitle.setText(getString(R.string.join_room_title));

                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Same Done or Enter test as the nickname field. The dialog closes and the
                        // typed name goes to joinChannel as is; the row appears later through
                        // onEnterRoom. Returning false lets the default editor handling run as
                        // well.
                        if (actionId == EditorInfo.IME_ACTION_DONE ||
                                ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                            dialog.dismiss();
                            sChatHelper.joinChannel(textView.getText().toString());
                        }

                        return false;
                    }
                });

                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK joins as the keyboard's Done action does
                        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                });

                dialog.show();
            }
        });

        // Registration comes before connecting so that onConnectedToServer and the room events
        // reach this activity.
        sChatHelper.registerApis(this.getClass().getSimpleName(), BrideLorClubActivity.this);
        sChatHelper.connect(this, mPreferences.getString("user", ""));
    }

    @Override
    public void onConnectedToServer(long timestamp) {
        Utils.log("connected: " + timestamp);

        // The default 0 means the user never left the country room, so it is joined again under
        // the country name the picker detects. onLeaveChannel writes 1, which stops this on every
        // later connection.
        if (mPreferences.getInt("has_left_public", 0) == 0) {
            CountryPicker countryPicker = CountryPicker.newInstance("");
            sUserCountry = countryPicker.getUserCountryInfo(this);
            if (sUserCountry != null) {
                sChatHelper.joinChannel(sUserCountry.getName());
            }
        }

        // Rejoins every saved key. If the country room is also saved, joinChannel runs twice for
        // it, and onEnterRoom's key check keeps a single row.
        for (Map.Entry<String, ?> subscriptions : mSubscriptionsPrefs.getAll().entrySet()) {
            sChatHelper.joinChannel(subscriptions.getKey());
        }
    }

    @Override
    public void onDisconnectFromServer(long timestamp) {
        Utils.log("disconnected: " + timestamp);
    }

    @Override
    public void onUserNameChanged(String userName) {

    }

    @Override
    public void onEnterRoom(ClubRoom room) {
        // The key lookup stops a room entered again, e.g. after reconnecting, from getting a
        // second row; the subscription is written in either case.
        if (mRoomAdapter.findRoomByKey(room.getKey()) == null)
            mRoomAdapter.enterRoom(room);
        mSubscriptionsPrefs.edit().putBoolean(room.getKey(), true).apply();
    }

    @Override
    public void onLeaveChannel(ClubRoom room) {

        // we need to check if we left the public room
        if (sUserCountry != null && sUserCountry.getName().equals(room.getKey())) {
            // Remembered across launches so onConnectedToServer stops rejoining the country room.
            mPreferences.edit().putInt("has_left_public", 1).apply();
        }

        // Removing the key keeps this room out of the rejoin loop on the next connection.
        mSubscriptionsPrefs.edit().remove(room.getKey()).apply();
        mRoomAdapter.leaveRoom(room);
    }

    @Override
    public void onChatMessage(ClubMessage clubMessage) {

        ClubRoom clubRoom = clubMessage.getClubRoom();
        // The preview text takes the form "user: message". invalidateRoom then finds the row by
        // the room's key and moves it to the top.
        clubRoom.setLastMessage(clubMessage.getUser() + ": " + clubMessage.getMessage());
        mRoomAdapter.invalidateRoom(clubMessage.getClubRoom());
    }

    @Override
    public void onReceiveRoomList(JSONArray allChannels) {

    }

    // our room adapter
    public static class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomHolder> {

        /**
         * List order is display order; index 0 is the top row, which holds the room with the
         * latest message.
         */
        private ArrayList<ClubRoom> mRooms;

        public RoomAdapter() {
            mRooms = new ArrayList<>();
        }

        public void enterRoom(ClubRoom room) {
            mRooms.add(room);
            // The room was appended, so the new item's index is the size minus one.
            notifyItemInserted(getItemCount() - 1);
        }

        public void leaveRoom(ClubRoom clubRoom) {
            int pos = findRoomPosition(clubRoom);
            if (pos != -1) {
                mRooms.remove(pos);
                notifyItemRemoved(pos);
            }
        }

        /**
         * Matches by key, not by object, and returns -1 when no room has that key.
         */
        public int findRoomPosition(ClubRoom clubRoom) {
            for (int i = 0; i < mRooms.size(); i++) {
                if (mRooms.get(i).getKey().equals(clubRoom.getKey()))
                    return i;
            }
            return -1;
        }

        @Override
        public RoomAdapter.RoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RoomHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_club_chat_room, parent, false));
        }

        @Override
        public void onBindViewHolder(RoomAdapter.RoomHolder roomHolder, int position) {
            roomHolder.bindRoom(mRooms.get(position));
        }

        @Override
        public int getItemCount() {
            return mRooms.size();
        }

        /**
         * Returns the listed room with this key, or null if there is none.
         */
        public ClubRoom findRoomByKey(String key) {
            for (int i = 0; i < mRooms.size(); i++) {
                if (mRooms.get(i).getKey().equals(key)) {
                    return mRooms.get(i);
                }
            }

            return null;
        }

        public void invalidateRoom(ClubRoom clubRoom) {

            // move the room to the top of the list
            int pos = findRoomPosition(clubRoom);

            // Example: rooms [A, B, C] and a message in C give pos 2; C is removed and inserted at
            // 0, giving [C, A, B]. notifyItemMoved(2, 0) animates the move and
            // notifyItemChanged(0) rebinds the row so the new preview shows.
            mRooms.add(0, mRooms.remove(pos));
            notifyItemMoved(pos, 0);
            notifyItemChanged(0);
        }

        // our room view holder
        public static class RoomHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private ImageView mRoomIcon;
            private TextView mRoomName;
            private TextView mLastMessage;
            private TextView mLastUpdate;

            /**
             * The room bound last; the click and long-click handlers act on its key.
             */
            private ClubRoom mRoom;

            public RoomHolder(View itemView) {
                super(itemView);

                mRoomIcon = (ImageView) itemView.findViewById(R.id.room_image);
                mRoomName = (TextView) itemView.findViewById(R.id.room_name);
                mLastMessage = (TextView) itemView.findViewById(R.id.last_message);
                mLastUpdate = (TextView) itemView.findViewById(R.id.last_time);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            public void bindRoom(ClubRoom room) {

                mRoom = room;

                Bitmap identicon;
                // Icons are cached under "clubroom_" plus the key, so each room's bitmap is built
                // once. Once cached, that icon is reused, whatever sUserCountry holds later.
                if (IconCache.getInstance().getBitmapFromMemCache("clubroom_" + room.getKey()) != null) {
                    identicon = IconCache.getInstance().getBitmapFromMemCache("clubroom_" + room.getKey());
                } else {
                    // the room of the user's own country shows its flag
                    if (sUserCountry != null && room.getKey().equals(sUserCountry.getName())) {
                        // The country room uses its flag resource; every other room gets an
                        // identicon from an MD5 digest of its key, so the same key always draws
                        // the same pattern.
                        identicon = BitmapFactory.decodeResource(itemView.getResources(), sUserCountry.getFlag());
                    } else {
                        identicon = IdenticonGenerator.generate(room.getKey(), new MessageDigestHashGenerator("MD5"));
                    }

                    // add it to cache
                    IconCache.getInstance().addBitmapToMemoryCache("clubroom_" + room.getKey(), identicon);
                }

                // The bitmap is drawn round with a black border of width 4.
                CircularDrawable circularDrawable = new CircularDrawable();
                circularDrawable.setBitmapOrTextOrIcon(identicon);
                circularDrawable.setBorder(Color.BLACK, 4.0f);

                mRoomIcon.setImageDrawable(circularDrawable);

                // The room key doubles as its display name.
                mRoomName.setText(room.getKey());

                // check for the last message
                if (room.getLastMessage() != null && !room.getLastMessage().isEmpty())
                    mLastMessage.setText(room.getLastMessage());
                else
                    mLastMessage.setText(itemView.getContext().getString(R.string.no_message));
            }

            @Override
            public void onClick(View view) {

                // Opens the room screen with the key in the "key" extra, only while connected;
                // otherwise the same chat-down snackbar shows.
                if (sChatHelper.areWeConnectedToChat()) {
                    Intent intent = new Intent(view.getContext(), BrideLorClubRoomActivity.class);
                    intent.putExtra("key", mRoom.getKey());
                    view.getContext().startActivity(intent);
                } else {
                    SnackbarManager.show(Snackbar.with(itemView.getContext()).type(SnackbarType.MULTI_LINE).text(itemView.getContext().getString(R.string.bridelor_club_chat_down)).color(Color.parseColor("#F44336")).textColor(Color.WHITE).position(Snackbar.SnackbarPosition.TOP).duration(Snackbar.SnackbarDuration.LENGTH_LONG).animation(true));
                }
            }

            @Override
            public boolean onLongClick(View view) {

                // Leaving needs a connection. Yes asks the helper to leave; the row goes away only
                // when onLeaveChannel arrives.
                if (sChatHelper.areWeConnectedToChat()) {

                    new AlertDialog.Builder(view.getContext())
                            .setTitle(view.getContext().getString(R.string.bridelor_hey))
                            .setMessage(view.getContext().getString(R.string.leave_room_confirmation))
                            .setPositiveButton(view.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    sChatHelper.leaveChannel(mRoom.getKey());
                                    dialogInterface.dismiss();
                                }
                            }).setNegativeButton(view.getContext().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                } else {
                    SnackbarManager.show(Snackbar.with(itemView.getContext()).type(SnackbarType.MULTI_LINE).text(itemView.getContext().getString(R.string.bridelor_club_chat_down)).color(Color.parseColor("#F44336")).textColor(Color.WHITE).position(Snackbar.SnackbarPosition.TOP).duration(Snackbar.SnackbarDuration.LENGTH_LONG).animation(true));
                }

                // Returns true in both branches, so the long press is consumed and no click
                // follows it.
                return true;
            }

            /**
             * Takes seconds since the epoch, as the multiply by 1000 shows. Formatting in the
             * local zone to minutes and parsing back drops seconds and milliseconds, e.g. 90
             * seconds comes back as 60 seconds in a zone offset by whole minutes. On a parse
             * failure the current time is returned.
             */
            private Date getDate(long time) {
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();

                /* date formatter in local timezone */
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault());
                sdf.setTimeZone(tz);
                String localTime = sdf.format(new Date(time * 1000));
                Date date = new Date();
                try {
                    date = sdf.parse(localTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return date;
            }
        }
    }
}
