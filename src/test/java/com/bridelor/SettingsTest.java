package com.bridelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.bridelor.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Switch sw(SettingsActivity a, int id) {
        return (Switch) a.findViewById(id);
    }

    /** Picks the reply with this text in the quiz's current question, as a user reads it. */
    private static void answer(SettingsActivity a, String reply) {
        // DialogPlus shows its view inside the activity's own window
        RadioGroup group = (RadioGroup) a.findViewById(R.id.iq_group);
        View quiz = (View) group.getParent();
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(reply)) {
                button.performClick();
            }
        }
        quiz.findViewById(R.id.ok).performClick();
        idle();
    }

    /** Runs the main looper past posted clicks, DialogPlus animations and the quiz's 750 ms delays. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void takeQuiz(SettingsActivity a, String... replies) {
        sw(a, R.id.toggle_advanced).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (String reply : replies) {
            answer(a, reply);
        }
    }

    @Test
    public void switchesRestoreStoredFlagsWithoutWritingBack() {
        prefs.edit().putInt("gyms", 0).putInt("pokestops", 0).putInt("timers", 0).putInt("notifications", 1)
                .putInt("proxycon", 1).putInt("overlay", 1).putInt("support_us", 0).apply();
        final List<String> written = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> written.add(key);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        SettingsActivity a = open();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);

        assertEquals(new ArrayList<String>(), written);
        assertFalse(sw(a, R.id.toggle_gyms).isChecked());
        assertFalse(sw(a, R.id.toggle_pokestops).isChecked());
        assertTrue(sw(a, R.id.toggle_notifications).isChecked());
        assertTrue(sw(a, R.id.toggle_main_marker).isChecked());
        assertFalse(sw(a, R.id.toggle_overlay).isChecked());
        // dependent rows follow the restored parents
        assertFalse(sw(a, R.id.toggle_onlylured_pokestops).isEnabled());
        assertFalse(sw(a, R.id.toggle_cahce_timers).isEnabled());
        assertTrue(a.findViewById(R.id.proxy_prefs).isEnabled());
        assertFalse(a.findViewById(R.id.overlay_position).isEnabled());
        // the game's app is not installed here
        assertFalse(sw(a, R.id.toggle_quickgo).isEnabled());
    }

    @Test
    public void dependentRowsFollowTheirParent() {
        SettingsActivity a = open();
        assertTrue(sw(a, R.id.toggle_cahce_timers).isEnabled());
        sw(a, R.id.toggle_timers).performClick();
        assertEquals(0, prefs.getInt("timers", 1));
        assertFalse(sw(a, R.id.toggle_cahce_timers).isEnabled());
        sw(a, R.id.toggle_pokestops).performClick();
        assertFalse(sw(a, R.id.toggle_onlylured_pokestops).isEnabled());
        sw(a, R.id.toggle_pokestops).performClick();
        assertTrue(sw(a, R.id.toggle_onlylured_pokestops).isEnabled());
    }

    @Test
    public void quizUnlocksAdvancedGroupOnlyWithEnoughRightReplies() {
        SettingsActivity a = open();
        View group = a.findViewById(R.id.advanced_settings_group);
        assertEquals(View.GONE, group.getVisibility());

        // only the first question right: the last reply cannot make up for it
        takeQuiz(a, "12", "The feathers", "15", "Yes, I know what I am doing");
        AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.iq_fail), shadowOf(fail).getMessage().toString());
        assertEquals(0, prefs.getInt("advprefs", 0));
        assertEquals(View.GONE, group.getVisibility());

        takeQuiz(a, "12", "Neither, they weigh the same", "8", "Yes, I know what I am doing");
        assertEquals(1, prefs.getInt("advprefs", 0));
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.advanced_settings_group_verification).getVisibility());
    }

    @Test
    public void circleColourIsStoredOnOkOnly() {
        SettingsActivity a = open();
        a.findViewById(R.id.scan_circle_color_preview).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup ring = (ViewGroup) shadowOf(dialog).getView();
        ring.getChildAt(4).performClick();
        assertFalse(prefs.contains("circle_color"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int picked = prefs.getInt("circle_color", 0);
        assertTrue(prefs.contains("circle_color"));

        a.findViewById(R.id.scan_circle_border_color_preview).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(8).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.contains("circle_border_color"));
        assertEquals(picked, prefs.getInt("circle_color", 0));
    }

    private static void fillProxy(SettingsActivity a, String... fields) {
        int[] ids = {R.id.ip, R.id.port, R.id.user, R.id.pass};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(fields[i]);
        }
    }

    @Test
    public void proxyFieldsAreStoredOnOk() {
        prefs.edit().putInt("advprefs", 1).apply();
        SettingsActivity a = open();
        sw(a, R.id.toggle_proxy).performClick();
        assertEquals(1, prefs.getInt("proxycon", 0));
        a.findViewById(R.id.proxy_prefs).performClick();
        fillProxy(a, "127.0.0.1", "3128", "brock", "onix3");
        a.findViewById(R.id.cancel).performClick();
        idle();
        assertFalse(prefs.contains("proxy_ip"));

        a.findViewById(R.id.proxy_prefs).performClick();
        fillProxy(a, "127.0.0.1", "3128", "brock", "");
        a.findViewById(R.id.ok).performClick();
        assertEquals("127.0.0.1", prefs.getString("proxy_ip", null));
        assertEquals("3128", prefs.getString("proxy_port", null));
        assertEquals("brock", prefs.getString("proxy_user", null));
        assertEquals("", prefs.getString("proxy_pass", null));
    }
}
