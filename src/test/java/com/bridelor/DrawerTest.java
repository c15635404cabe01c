/*
 * Robolectric tests for the navigation drawer of the map screen. setUp stores Google and PTC
 * credentials in "prefs", builds BrideLorActivity and waits for the splash to hide; tests then
 * click drawer rows by adapter position and read what was started through next(). The positions
 * used are 0 to 5 for screens, 6 for the notification switch, 8 for the Facebook page, 10 for
 * disconnect and 11 for close, so a change to the drawer's order shows up here. The last test
 * checks the ad helper's interstitial callback and banner fallback between providers.
 */
package com.bridelor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.bridelor.activities.*;
import com.bridelor.helpers.AdHelper;
import com.bridelor.services.ScanService;
import com.smaato.soma.BannerView;
import com.startapp.android.publish.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * The map screen's controller, rebuilt for each test and destroyed after it.
     */
    private ActivityController<BrideLorActivity> mMap;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences("prefs", 0);
        mPrefs.edit().putString("gemail", "ash@example.com").putString("gepass", "pikachu1")
                .putString("ptcuser", "brock").putString("ptcpass", "onix3").apply();
        mMap = Robolectric.buildActivity(BrideLorActivity.class).setup();
        // the map's start ends on the controller's worker, which hides the splash
        Wait.until(() -> mMap.get().findViewById(R.id.splash).getVisibility() == View.GONE);
    }

    @After
    public void tearDown() {
        mMap.destroy();
    }

    /**
     * Scrolling and idling the main looper for 100 ms lets the drawer bind the row; a row still
     * unbound would make findViewHolderForAdapterPosition return null.
     */
    private View row(int position) {
        RecyclerView drawer = (RecyclerView) mMap.get().findViewById(R.id.drawer);
        drawer.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return drawer.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the started class name for explicit intents, the data URI for implicit ones such as
     * a web page, or null when nothing was started.
     */
    private String next() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void drawerRowsStartTheirScreensAndStoreSwitches() {
        // Array order matches drawer positions 0 to 5.
        Class<?>[] screens = {PokemonListActivity.class, AccountsManager.class, BrideLorClubActivity.class,
                NewsActivity.class, WallpaperActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            row(i).performClick();
            assertEquals(screens[i].getName(), next());
        }
        // The notification switch starts off; clicking it stores 1 under notifications.
        Switch notifications = (Switch) row(6).findViewById(R.id.row_drawer_switch);
        assertFalse(notifications.isChecked());
        notifications.performClick();
        assertEquals(1, mPrefs.getInt("notifications", 0));
        // no Facebook app: the web page
        row(8).performClick();
        assertEquals("https://www.facebook.com/examplepage", next());
    }

    /**
     * Declining keeps everything; confirming starts DisconnectActivity, which removes the stored
     * accounts as soon as it is created and finishes after starting LoginActivity.
     */
    @Test
    public void disconnectAsksThenForgetsTheAccountAndOpensLogin() throws Exception {
        row(10).performClick();
        // Negative button: nothing is started, the map stays and the credentials are kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());
        assertFalse(mMap.get().isFinishing());
        assertEquals("ash@example.com", mPrefs.getString("gemail", ""));
        assertEquals("brock", mPrefs.getString("ptcuser", ""));

        row(10).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent disconnect = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DisconnectActivity.class.getName(), disconnect.getComponent().getClassName());
        assertTrue(mMap.get().isFinishing());

        // The removal is checked straight after setup, before any waiting.
        final DisconnectActivity screen = Robolectric.buildActivity(DisconnectActivity.class, disconnect).setup().get();
        assertFalse(mPrefs.contains("gemail"));
        assertFalse(mPrefs.contains("ptcuser"));
        Wait.until(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), next());
    }

    /**
     * The service is created first so CloseActivity has one to stop; closing also finishes the map
     * and kills this process.
     */
    @Test
    public void closeStopsScanServiceFinishesMapAndEnds() throws Exception {
        final ScanService service = Robolectric.buildService(ScanService.class).create().get();
        row(11).performClick();
        Intent close = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CloseActivity.class.getName(), close.getComponent().getClassName());
        final CloseActivity screen = Robolectric.buildActivity(CloseActivity.class, close).setup().get();
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(screen.isFinishing());
        assertTrue(mMap.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Clears Robolectric's killed-process record so later tests do not see it.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void adsFallBackThroughBothProvidersThenStop() throws Exception {
        // A one-element array lets the lambda count calls.
        final int[] closed = {0};
        AdHelper ads = new AdHelper(mMap.get());
        ads.loadInterstitial(mMap.get().findViewById(R.id.drawer_layout), () -> closed[0]++);
        Wait.until(() -> closed[0] > 0);
        // Two more seconds with no further call shows the close callback runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, closed[0]);

        // the banner tries one provider, then the other, then stays as it is
        FrameLayout banner = (FrameLayout) mMap.get().findViewById(R.id.adview);
        // Runs pending main-looper work first, so only views added by the next load are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final List<Object> shown = new ArrayList<>();
        banner.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                shown.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        ads.loadBanner(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // One view from each provider is added, in either order, so the classes are compared as a
        // set.
        assertEquals(2, shown.size());
        assertEquals(new HashSet<Object>(Arrays.asList(BannerView.class, Banner.class)), new HashSet<>(Arrays.asList(shown.get(0).getClass(), shown.get(1).getClass())));

        // a Smaato banner that fell back is destroyed: its 30 s reload brings no second fallback
        shown.clear();
        // Starts with Smaato only; after its fallback two views are added again.
        ads.loadBanner(banner, new AdHelper.PROVIDER[]{AdHelper.PROVIDER.SMAATO}, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, shown.size());
        ((BannerView) shown.get(0)).asyncLoadNewBanner();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, shown.size());
    }
}
