/*
 * Robolectric tests for the chat club: nickname checks, joining and leaving rooms, message
 * exchange with a second socket.io client, and reconnecting. StandIns.start runs before each test;
 * every ActivityController a test opens goes into mOpen, and tearDown destroys them newest first,
 * closes the extra socket and waits until ClubHelper reports no chat connection, so the singleton
 * is idle before the next test. Room rows are found by their displayed name, and most checks poll
 * through Wait.until because chat events arrive after the click that causes them.
 */
package com.bridelor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.activities.BrideLorClubActivity;
import com.bridelor.activities.BrideLorClubRoomActivity;
import com.bridelor.helpers.ClubHelper;
import com.bridelor.stubs.ChatServer;
import com.bridelor.stubs.StandIns;
import com.bridelor.widgets.circularImageView.CircularDrawable;
import com.nispok.snackbar.SnackbarManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClubTest {

    /**
     * English name of the default locale's country, such as United States for US; after
     * connecting, a room with this name appears in the list.
     */
    private static final String COUNTRY = new Locale("", Locale.getDefault().getCountry()).getDisplayCountry(Locale.ENGLISH);
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Controllers in opening order; tests that destroy one themselves remove it first so tearDown
     * does not destroy it twice.
     */
    private final List<ActivityController<?>> mOpen = new ArrayList<>();
    /**
     * Second chat client used only by twoClientsChatInARoom; null in the other tests.
     */
    private Socket mOther;

    @Before
    public void setUp() throws Exception {
        StandIns.start(mContext);
    }

    @After
    public void tearDown() throws Exception {
        // Newest first, so a room screen goes before the club screen that opened it.
        Collections.reverse(mOpen);
        for (ActivityController<?> c : mOpen) c.pause().stop().destroy();
        if (mOther != null) mOther.disconnect();
        // Waiting here keeps a closing connection from one test out of the next, which checks
        // areWeConnectedToChat.
        Wait.until(() -> !ClubHelper.getInstance().areWeConnectedToChat());
    }

    /**
     * A null nick types nothing and relies on the name already stored in "bridelor_club";
     * otherwise the name is submitted with the keyboard's Done action.
     */
    private BrideLorClubActivity club(String nick) throws Exception {
        ActivityController<BrideLorClubActivity> c = Robolectric.buildActivity(BrideLorClubActivity.class).setup();
        mOpen.add(c);
        if (nick != null) {
            TextView input = c.get().findViewById(R.id.username_input);
            input.setText(nick);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        return c.get();
    }

    /**
     * Text of the given view per adapter position; an entry is null when that position has no
     * bound view holder yet, which callers wait out.
     */
    private static List<String> rows(RecyclerView list, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            names.add(h == null ? null : ((TextView) h.itemView.findViewById(id)).getText().toString());
        }
        return names;
    }

    /**
     * Searches only the attached child views by room_name text; null means no visible row, which
     * callers use to wait for a room to appear or go.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.room_name)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    // Types the room's name in the join dialog and confirms it with the keyboard's Done or with OK
    private void join(BrideLorClubActivity a, String room, boolean ok) throws Exception {
        // Waits for the chat connection before opening the join dialog.
        Wait.until(ClubHelper.getInstance()::areWeConnectedToChat);
        a.findViewById(R.id.enter_room).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView input = dialog.findViewById(R.id.input);
        input.setText(room);
        if (ok) dialog.findViewById(R.id.ok).performClick();
        else input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The dialog must be closed once the room is listed.
        Wait.until(() -> row(a.findViewById(R.id.room_list), room) != null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void drawerClubRowOpensClub() throws Exception {
        // Stores Google credentials, as the drawer tests do, before building the map screen.
        mContext.getSharedPreferences("prefs", 0).edit().putString("gemail", "ash@example.com").putString("gepass", "pikachu1").apply();
        ActivityController<BrideLorActivity> c = Robolectric.buildActivity(BrideLorActivity.class).setup();
        mOpen.add(c);
        RecyclerView drawer = c.get().findViewById(R.id.drawer);
        // Clicks each row whose label is the club string; rows without a label view are skipped.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView label = drawer.getChildAt(i).findViewById(R.id.row_drawer_label);
            if (label != null && label.getText().toString().equals(mContext.getString(R.string.bridelor_club))) drawer.getChildAt(i).performClick();
        }
        Intent next;
        // Drains started intents until the club one or none is left, so other screens the map
        // started do not fail the check.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(BrideLorClubActivity.class.getName()));
        assertNotNull(next);
    }

    @Test
    public void refusesBadNicknames() throws Exception {
        // al is too short and ash_1 is refused for its underscore; neither name is stored or
        // connects, and the nickname input stays shown.
        BrideLorClubActivity a = club("al");
        Wait.until(() -> SnackbarManager.getCurrentSnackbar() != null);
        assertEquals(mContext.getString(R.string.bridelor_club_nickname_short), SnackbarManager.getCurrentSnackbar().getText().toString());
        TextView input = a.findViewById(R.id.username_input);
        input.setText("ash_1");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Wait.until(() -> SnackbarManager.getCurrentSnackbar().getText().toString().equals(mContext.getString(R.string.bridelor_club_nickname_alphanumeric)));
        assertEquals(mContext.getString(R.string.bridelor_club_nickname_alphanumeric), SnackbarManager.getCurrentSnackbar().getText().toString());
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.room_container).getVisibility());
        assertEquals("", mContext.getSharedPreferences("bridelor_club", 0).getString("user", ""));
        assertFalse(ClubHelper.getInstance().areWeConnectedToChat());
    }

    @Test
    public void goodNicknameConnectsAndJoinsCountryRoom() throws Exception {
        // A valid name is stored, connects, and brings the country room with a circular image.
        BrideLorClubActivity a = club("ash1");
        RecyclerView list = a.findViewById(R.id.room_list);
        Wait.until(() -> row(list, COUNTRY) != null);
        assertTrue(ClubHelper.getInstance().areWeConnectedToChat());
        assertEquals("ash1", mContext.getSharedPreferences("bridelor_club", 0).getString("user", ""));
        assertTrue(((ImageView) row(list, COUNTRY).findViewById(R.id.room_image)).getDrawable() instanceof CircularDrawable);
    }

    /**
     * ash1 sends two messages from the app and misty one from a raw socket.io client; each side
     * sees all of them in order.
     */
    @Test
    public void twoClientsChatInARoom() throws Exception {
        BrideLorClubActivity a = club("ash1");
        join(a, "pallet", false);
        RecyclerView list = a.findViewById(R.id.room_list);
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        IO.Options opts = new IO.Options();
        // forceNew gives this client its own connection instead of sharing a manager the app may
        // hold for the same URL.
        opts.forceNew = true;
        // Uses the club URL stored in prefs, so both clients reach the same server.
        mOther = IO.socket(mContext.getSharedPreferences("prefs", 0).getString("club_url", ""), opts);
        // Records arguments 0, 1 and 3 joined by |, e.g. pallet|ash1|hello; argument 2 is not
        // recorded.
        mOther.on("message", args -> heard.add(args[0] + "|" + args[1] + "|" + args[3]));
        mOther.connect();
        Wait.until(mOther::connected);
        mOther.emit("setUsername", "misty");
        mOther.emit("subscribe", "pallet");
        // ash1's messages go out once the server counts misty in the room
        Wait.until(() -> ClubHelper.getInstance().getRoom("pallet").getConnectedPeople() == 2);

        ActivityController<BrideLorClubRoomActivity> room = openRoom(list, "pallet");
        TextView send = room.get().findViewById(R.id.chat_input);
        for (String m : new String[]{"hello", "anyone?"}) {
            send.setText(m);
            // IME_ACTION_SEND sends what the input holds.
            send.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        Wait.until(() -> heard.size() == 2);
        mOther.emit("send", "pallet", "hi ash");
        RecyclerView chat = room.get().findViewById(R.id.chat_recycler);
        // Waits for three messages and for every row to be bound, so rows() returns no null.
        Wait.until(() -> chat.getAdapter().getItemCount() == 3 && !rows(chat, R.id.message).contains(null));
        assertEquals(List.of("pallet|ash1|hello", "pallet|ash1|anyone?", "pallet|misty|hi ash"), heard);
        assertEquals(List.of("ash1:", "ash1:", "misty:"), rows(chat, R.id.user));
        // Every message row shows a non-empty time.
        assertFalse(rows(chat, R.id.when).contains(""));
        // Row 2 is misty's message; its avatar is a CircularDrawable.
        assertTrue(((ImageView) chat.getChildAt(2).findViewById(R.id.identicon)).getDrawable() instanceof CircularDrawable);
        // the room with the last message goes to the top of the list, showing that message
        assertEquals(List.of("pallet", COUNTRY), rows(list, R.id.room_name));
        assertEquals("misty: hi ash", rows(list, R.id.last_message).get(0));
        // the history stays while subscribed: a reopened room shows it
        mOpen.remove(room);
        room.pause().stop().destroy();
        RecyclerView again = openRoom(list, "pallet").get().findViewById(R.id.chat_recycler);
        Wait.until(() -> !rows(again, R.id.message).contains(null));
        assertEquals(List.of("hello", "anyone?", "hi ash"), rows(again, R.id.message));
    }

    /**
     * Leaving the country room and cerulean is saved: has_left_public becomes 1 and a new club
     * screen, using the stored name, lists only pallet.
     */
    @Test
    public void leavingRoomsIsRemembered() throws Exception {
        BrideLorClubActivity a = club("ash1");
        RecyclerView list = a.findViewById(R.id.room_list);
        Wait.until(() -> row(list, COUNTRY) != null);
        join(a, "pallet", false);
        // The second join confirms with OK instead of Done.
        join(a, "cerulean", true);
        for (String name : new String[]{COUNTRY, "cerulean"}) {
            row(list, name).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Wait.until(() -> row(list, name) == null);
        }
        assertEquals(1, mContext.getSharedPreferences("bridelor_club", 0).getInt("has_left_public", 0));
        // Index 0 is the club screen, the first controller opened here.
        mOpen.remove(0).pause().stop().destroy();
        Wait.until(() -> !ClubHelper.getInstance().areWeConnectedToChat());
        // reopened with the stored name: the joined room comes back, the left ones do not
        RecyclerView back = club(null).findViewById(R.id.room_list);
        Wait.until(() -> row(back, "pallet") != null);
        // The sleep and main-looper idle let rooms that arrive late show up before the list is
        // checked, so an extra room is not missed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pallet"), rows(back, R.id.room_name));
    }

    /**
     * A second connect while the first is still retrying must not leave two sockets on the server.
     */
    @Test
    public void connectingAgainWhileReconnectingKeepsOneSocket() throws Exception {
        int port;
        // Port 0 gets a free port; closing the socket at once leaves nothing listening there, so
        // connections fail until ChatServer starts.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        mContext.getSharedPreferences("prefs", 0).edit().putString("club_url", "http://127.0.0.1:" + port).apply();
        // the server is down: the first screen's socket keeps trying, the second screen connects again
        club("ash1");
        mOpen.remove(0).pause().stop().destroy();
        // Second screen with the stored name connects again while the first socket may still be
        // retrying.
        club(null);
        ChatServer server = ChatServer.start(port);
        try {
            Wait.until(ClubHelper.getInstance()::areWeConnectedToChat);
            // After connecting, watches the server for up to 8 s and stops early if a second
            // client appears; exactly one must be counted.
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end && server.clients() < 2) Thread.sleep(100);
            assertEquals(1, server.clients());
        } finally {
            mOpen.remove(0).pause().stop().destroy();
            Wait.until(() -> !ClubHelper.getInstance().areWeConnectedToChat());
            server.stop();
        }
    }

    /**
     * Clicks the room row, builds BrideLorClubRoomActivity from the intent that click started and
     * registers it for tearDown; the row must be visible.
     */
    private ActivityController<BrideLorClubRoomActivity> openRoom(RecyclerView list, String name) {
        row(list, name).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<BrideLorClubRoomActivity> c = Robolectric.buildActivity(BrideLorClubRoomActivity.class, open).setup();
        mOpen.add(c);
        return c;
    }
}
