/*
 * Shows one chat room, named by the "key" intent extra, as a scrolling message list under a header
 * with the room's icon and name, plus a send box. On create the screen registers itself with the
 * shared ClubHelper under that key, so the helper's socket events reach it, and it unregisters on
 * destroy. The adapter starts from a copy of the room's stored history and then grows as
 * onChatMessage delivers new messages for this key. Pressing send or Enter passes the text to the
 * helper, and a server disconnect or leaving this room closes the screen.
 */
package com.bridelor.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.util.ArrayList;

import org.json.JSONArray;

public class BrideLorClubRoomActivity extends BrideLorBaseActivity implements BrideLorClubApis{

    /**
     * Singleton that owns the chat socket and the room subscriptions, shared with every other
     * screen that uses the chat.
     */
    private ClubHelper mClubHelper = ClubHelper.getInstance();

    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    private ChatAdapter mAdapter;
    /**
     * Room key from the intent; it serves as the registration key with the helper, the shown room
     * name, the icon seed, and the filter for incoming messages and leave events.
     */
    private String mKey;

    private ImageView mRoomIcon;
    private TextView mRoomName;

    private MaterialEditText mSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKey = getIntent().getStringExtra("key");

        // Without a key there is no room to show, so the screen closes before registering or
        // inflating anything.
        if(mKey == null || mKey.isEmpty()){
            finish();
            return;
        }

        // The helper keeps one listener per key in a map, so a second screen for the same room
        // replaces the first one's registration.
        mClubHelper.registerApis(mKey, this);

        setContentView(R.layout.bridelor_club_chat_screen);
        mRoomIcon = (ImageView) findViewById(R.id.room_image);
        mRoomName = (TextView) findViewById(R.id.room_name);
        setupHeader();

        mRecycler = (RecyclerView) findViewById(R.id.chat_recycler);

        mManager = new LinearLayoutManager(this);
        // stackFromEnd fills the list from the bottom, so the newest messages sit next to the
        // input even when there are only a few.
        mManager.setStackFromEnd(true);

        // The adapter copies the history once here, so any message that arrives later shows up
        // only through addMessage.
        mAdapter = new ChatAdapter(mRecycler, mKey);

        mRecycler.setLayoutManager(mManager);
        mRecycler.setAdapter(mAdapter);
        mRecycler.addItemDecoration(new SimpleDividerItemDecoration(this));

        mSend = (MaterialEditText)findViewById(R.id.chat_input);
        mSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Some keyboards report IME_ACTION_SEND and others send an Enter key event with a
                // different action id, so both count as send; keyEvent is null for plain IME
                // actions, hence the null check.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    String msg = mSend.getText().toString();
                    // Empty input is still reported as handled, but nothing is sent and the field
                    // is left as it is.
                    if (!msg.isEmpty()) {
                        // The text is only emitted, not added to the list here; it appears in the
                        // list only if it comes back as a message event for this room.
                        mClubHelper.sendMessage(mKey, mSend.getText().toString());
                        mSend.setText("");
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removing the registration stops the helper from calling into this screen after it is
        // destroyed.
        mClubHelper.unregisterApis(mKey);
        super.onDestroy();
    }

    @Override
    public void onConnectedToServer(long timestamp) {

    }

    @Override
    public void onDisconnectFromServer(long timestamp) {
        // The helper clears all subscriptions on disconnect, so this room's state is gone and the
        // screen closes.
        finish();
    }

    @Override
    public void onUserNameChanged(String userName) {

    }

    @Override
    public void onEnterRoom(ClubRoom clubRoom) {

    }

    @Override
    public void onLeaveChannel(ClubRoom clubRoom) {
        // Leave events go to every registered listener, so only the event for this screen's room
        // closes it.
        if(clubRoom.getKey().equals(mKey)){
            finish();
        }
    }

    @Override
    public void onChatMessage(ClubMessage message) {
        // Messages for every joined room reach every listener, so only those for this key are
        // added.
        if(message.getClubRoom().getKey().equals(mKey)){
            mAdapter.addMessage(message);
        }
    }

    @Override
    public void onReceiveRoomList(JSONArray allChannels) {

        // Only logs the updated member count for this room; the header is not changed.
        if(mClubHelper.getRoom(mKey) != null){
            Utils.log(mClubHelper.getRoom(mKey).getConnectedPeople() + "");
        }
    }

    private void setupHeader(){

        Bitmap icon;
        // Room icons are cached under "clubroom_" plus the key, so they never share a cache entry
        // with user avatars, which use the "clubmessage_" prefix, even for equal strings.
        if(IconCache.getInstance().getBitmapFromMemCache("clubroom_" + mKey) != null){
            icon = IconCache.getInstance().getBitmapFromMemCache("clubroom_" + mKey);
        }
        else{
            // A room named after the user's country shows that country's flag resource; any other
            // room gets an identicon generated from the key with an MD5 hash.
            if(BrideLorClubActivity.sUserCountry != null && mKey.equals(BrideLorClubActivity.sUserCountry.getName())){
                icon = BitmapFactory.decodeResource(getResources(), BrideLorClubActivity.sUserCountry.getFlag());
            }
            else {
                icon = IdenticonGenerator.generate(mKey, new MessageDigestHashGenerator("MD5"));

            }

            // Either result is cached, so later screens for this room skip decoding or generating
            // the icon.
            IconCache.getInstance().addBitmapToMemoryCache("clubroom_" + mKey, icon);
        }

        CircularDrawable drawable = new CircularDrawable();
        drawable.setBitmapOrTextOrIcon(icon);
        drawable.setBorder(Color.BLACK, 4f);
        mRoomIcon.setImageDrawable(drawable);

        mRoomName.setText(mKey);
    }

    /**
     * Static, so it holds no reference to the activity; it keeps the RecyclerView only to scroll
     * after each add.
     */
    public static class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatHolder> {

        private final ArrayList<ClubMessage> mMessages;



        private final RecyclerView recyclerView;

        public ChatAdapter(RecyclerView recyclerView, String key) {
            // A new list is filled from the room's history, so later changes to the stored room do
            // not touch this list; an unknown room gives an empty start.
            mMessages = new ArrayList<>(ClubHelper.getInstance().getHistory(key));
            this.recyclerView = recyclerView;
        }

        public void addMessage(ClubMessage message){
            mMessages.add(message);
            // notifyDataSetChanged rebinds every visible row; the scroll then goes to the last
            // index, for example position 9 after the tenth message.
            notifyDataSetChanged();
            recyclerView.scrollToPosition(getItemCount() - 1);
        }

        @Override
        public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches each row itself.
            return new ChatHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_club_chat_message, parent, false));
        }

        @Override
        public void onBindViewHolder(ChatHolder holder, int position) {
            holder.bindMessage(mMessages.get(position));
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }

        public static class ChatHolder extends RecyclerView.ViewHolder {



            private ImageView mAvatar;
            private TextView mUser;
            private TextView mMessage;
            private TextView mWhen;

            public ChatHolder(View itemView) {
                super(itemView);
                mAvatar = (ImageView) itemView.findViewById(R.id.identicon);
                mUser = (TextView) itemView.findViewById(R.id.user);
                mMessage = (TextView) itemView.findViewById(R.id.message);
                mWhen = (TextView) itemView.findViewById(R.id.when);
            }

            /**
             * The avatar comes from the cache under "clubmessage_" plus the user name; otherwise
             * an MD5-based identicon of the name is generated and cached, so a user keeps one
             * image across rows and rooms.
             */
            public void bindMessage(ClubMessage message) {

                Bitmap avatar;

                if(IconCache.getInstance().getBitmapFromMemCache("clubmessage_" + message.getUser()) != null){
                    avatar = IconCache.getInstance().getBitmapFromMemCache("clubmessage_" + message.getUser());
                }else {

                    avatar = IdenticonGenerator.generate(message.getUser(), new MessageDigestHashGenerator("MD5"));
                    IconCache.getInstance().addBitmapToMemoryCache("clubmessage_" + message.getUser(), avatar);
                }

                CircularDrawable drawable = new CircularDrawable();
                drawable.setBitmapOrTextOrIcon(avatar);
                drawable.setBorder(Color.BLACK, 4f);
                mAvatar.setImageDrawable(drawable);

                // The name is shown with a trailing colon, e.g. "guest:".
                mUser.setText(message.getUser() + ":");
                mMessage.setText(message.getMessage());
                // The message timestamp is shown as a relative time, worked out by
                // Utils.getTimeAgo with the row's context.
                mWhen.setText(Utils.getTimeAgo(message.getTimestamp(), itemView.getContext()));
            }
        }
    }
}
