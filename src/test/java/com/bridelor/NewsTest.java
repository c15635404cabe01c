/*
 * Robolectric tests of the news, wallpaper and update screens, fed by the web server that
 * StandIns.start runs for the application. setUp stores an account in prefs so the map screen
 * stays open instead of going to login. open() then taps a drawer row and builds the screen from
 * the intent that tap started. Tests that need a failing fetch point the screen's URL pref at a
 * server already stopped. The update tests vary the installed versionCode and the beta prefs
 * before the map screen runs its update check.
 */
package com.bridelor;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.activities.NewsActivity;
import com.bridelor.activities.SettingsActivity;
import com.bridelor.activities.SingleWallpaperActivity;
import com.bridelor.activities.UpdateActivity;
import com.bridelor.activities.WallpaperActivity;
import com.bridelor.stubs.StandIns;
import com.bridelor.stubs.WebServer;
import com.bridelor.widgets.GridAutofitLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandIns.start(mApp);
        mPrefs = mApp.getSharedPreferences("prefs", 0);
        // commit writes synchronously, so the account is in place before any activity reads it.
        mPrefs.edit().putString("gemail", "ash@example.com").putString("gepass", "pikachu1").commit();
    }

    /** Waits until an activity of the given class is started and returns its intent. */
    private Intent started(final Class<?> type) throws Exception {
        // A one-element array lets the lambda pass the intent out.
        final Intent[] found = new Intent[1];
        Wait.until(() -> {
            // Each call removes the intent it returns, so starts of other classes are dropped
            // while polling and the found one is not seen again.
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the map screen and the given drawer row's screen, as a user does. */
    private <T extends Activity> T open(Class<T> type, int label) throws Exception {
        // Marking the update check as just made keeps the map screen from starting the update
        // screen, which aNewerReleaseOpensUpdateWithItsMirrors shows happens without it.
        mPrefs.edit().putLong("update_check", System.currentTimeMillis()).commit();
        BrideLorActivity map = Robolectric.buildActivity(BrideLorActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) map.findViewById(R.id.drawer);
        // Only rows laid out as children are searched; each one whose label matches the string
        // resource is clicked, and if none does, started waits for an intent that never comes.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = (TextView) drawer.getChildAt(i).findViewById(R.id.row_drawer_label);
            if (text != null && text.getText().toString().equals(map.getString(label))) {
                drawer.getChildAt(i).performClick();
            }
        }
        // Built with the started intent, so extras the drawer put on it reach the screen.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    @Test
    public void newsFromTheStandInFillTheList() throws Exception {
        final NewsActivity news = open(NewsActivity.class, R.string.drawer_news);
        final RecyclerView list = (RecyclerView) news.findViewById(R.id.news_recycler);
        // Three items in the adapter and at least one row laid out before the first row is read.
        Wait.until(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
        assertEquals(View.GONE, news.findViewById(R.id.news_loading).getVisibility());
        View first = list.getChildAt(0);
        assertEquals("Club rooms are open", ((TextView) first.findViewById(R.id.news_title)).getText().toString());
        assertEquals("12/03/2024", ((TextView) first.findViewById(R.id.news_date)).getText().toString());
    }

    @Test
    public void aStoppedServerLeavesNoNewsAndHidesTheLoadingView() throws Exception {
        // Port 0 lets the system pick a free port; stopping the server right after leaves a URL on
        // which nothing answers.
        WebServer stopped = WebServer.start(0);
        mPrefs.edit().putString("news_url", stopped.url("/news.json")).commit();
        stopped.stop();
        // Built directly; with news_url unreachable the test expects loading to end with an empty
        // list.
        final NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        Wait.until(() -> news.findViewById(R.id.news_loading).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) news.findViewById(R.id.news_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void wallpapersFillTheGridAndATapSetsTheWallpaper() throws Exception {
        WallpaperActivity wallpapers = open(WallpaperActivity.class, R.string.drawer_wallpapers);
        final RecyclerView grid = (RecyclerView) wallpapers.findViewById(R.id.recycler);
        Wait.until(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        assertTrue(grid.getLayoutManager() instanceof GridAutofitLayoutManager);
        // The span count is the grid width divided by 150 dp in pixels, rounded down: a 480 px
        // grid at 150 px per column gives 3.
        assertEquals(grid.getWidth() / Utils.dpToPx(150), ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Equal tops of the first two tiles put them in the same row.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        // The second tile, whose wallpaper is the green image checked below.
        grid.getChildAt(1).performClick();

        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SingleWallpaperActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StandIns.web().url("/wallpaper_green.png"), next.getStringExtra("wallpaper"));
        final SingleWallpaperActivity single = Robolectric.buildActivity(SingleWallpaperActivity.class, next).setup().get();
        final ImageView image = (ImageView) single.findViewById(R.id.wallpaper_image);
        // The set button is pressed only after the image has loaded as a bitmap.
        Wait.until(() -> image.getDrawable() instanceof BitmapDrawable);
        single.findViewById(R.id.set_wallpaper).performClick();
        assertEquals(single.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(WallpaperManager.getInstance(single)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void aStoppedServerGivesTheWallpaperErrorDialogAndCloses() throws Exception {
        WebServer stopped = WebServer.start(0);
        mPrefs.edit().putString("wallpapers_url", stopped.url("/wallpapers.json")).commit();
        stopped.stop();
        final WallpaperActivity wallpapers = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        // Waits for the dialog to be showing, not just created.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(wallpapers.getString(R.string.error_wallpaper), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Its positive button is expected to finish the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(wallpapers::isFinishing);
    }

    @Test
    public void aNewerReleaseOpensUpdateWithItsMirrors() throws Exception {
        // No update_check is stored here, so opening the map screen runs the update check.
        Robolectric.buildActivity(BrideLorActivity.class).setup();
        Intent update = started(UpdateActivity.class);
        assertTrue(mPrefs.getLong("update_check", 0) > 0);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.current_version)).getText().toString());
        assertEquals("1.1", ((TextView) activity.findViewById(R.id.update_version)).getText().toString());
        assertEquals(activity.getString(R.string.release), ((TextView) activity.findViewById(R.id.update_channel)).getText().toString());

        activity.findViewById(R.id.download).performClick();
        AlertDialog mirrors = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two mirrors are listed; item 1 is the second, whose download address is opened with a
        // view intent.
        assertEquals(2, mirrors.getListView().getCount());
        shadowOf(mirrors.getListView()).performItemClick(1);
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(StandIns.web().url("/mirror2/bridelor-1.1.apk"), view.getDataString());
    }

    @Test
    public void switchingBetaOnOffersTheNewerBetaAndOpensItsAddress() throws Exception {
        // The installed versionCode is set on the package info the shadow package manager returns,
        // so the app reads 2 as its own version.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 2;
        mPrefs.edit().putLong("update_check", System.currentTimeMillis()).commit();
        // Toggling the beta channel in settings before the map screen opens makes its check
        // consider beta releases.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.toggle_beta_channel).performClick();
        Robolectric.buildActivity(BrideLorActivity.class).setup();
        Intent update = started(UpdateActivity.class);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        assertEquals("1.2 beta", ((TextView) activity.findViewById(R.id.update_version)).getText().toString());
        assertEquals(activity.getString(R.string.beta), ((TextView) activity.findViewById(R.id.update_channel)).getText().toString());
        // For the beta the download opens its address directly, with no mirror dialog in between.
        activity.findViewById(R.id.download).performClick();
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StandIns.web().url("/download/bridelor-1.2-beta.apk"), view.getDataString());
    }

    @Test
    public void anOlderVersionOpensNothingAndHidesTheUpdateBox() throws Exception {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 3;
        // With versionCode 3 and beta_check set to 1, the check still runs and stores its time,
        // and the wait below relies on that.
        mPrefs.edit().putInt("beta_check", 1).commit();
        Robolectric.buildActivity(BrideLorActivity.class).setup();
        Wait.until(() -> mPrefs.getLong("update_check", 0) > 0);
        Intent next;
        // Drains every start request made so far; none may be for the update screen.
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            assertNotEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        }
        // With versionCode 3, this JSON's version 2 and beta_code 3 are both no higher, and the
        // test expects the update box hidden.
        Intent direct = new Intent(mApp, UpdateActivity.class).putExtra("obj", "{\"version\":\"2\",\"version_name\":\"1.1\",\"beta_code\":\"3\",\"mirrors\":[]}");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, direct).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.update_box).getVisibility());
    }
}
