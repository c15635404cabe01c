/*
 * Robolectric tests of scanning from the map screen, which also supply static state and helpers
 * that DriveEncounterTest imports. open() stores an account and builds the map screen, keeping its
 * controller and map in static fields. scan() long-presses a point, remembers it in sAt and waits
 * for a final status. count, shown, entry, live and firstSpecies then read markers within 300 m of
 * sAt and the cache entry for it. before and after reset the process-wide scanner, clients, marker
 * loader and clock, so one test's scans do not reach the next.
 */
package com.bridelor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.adapter.AdvancedAccountAdapter;
import com.bridelor.cache.CacheEntry;
import com.bridelor.cache.MapCache;
import com.bridelor.helpers.ClientsHelper;
import com.bridelor.helpers.MarkerLoader;
import com.bridelor.models.*;
import com.bridelor.services.ScanService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.joda.time.DateTimeUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    static Application sApp;
    /**
     * Filled by open() from getMapAsync; null until the new screen's map arrives.
     */
    static GoogleMap sMap;
    static ActivityController<BrideLorActivity> sController;
    /**
     * The point that count and entry measure from; only scan() sets it, so the advanced-scan test,
     * which long-presses directly, leaves it as it was.
     */
    static LatLng sAt;

    // The scanner, the game clients and the species live as long as the process: bind them to this
    // test's application, with the species as a new process loads them (other tests hide some)
    @Before
    public void before() throws Exception {
        sApp = RuntimeEnvironment.getApplication();
        SpeciesTest.restart();
        Field f = ScanService.Scanner.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        synchronized (ScanService.Scanner.class) {
            f.set(null, null);
            ScanService.Scanner.getInstance(sApp);
        }
        ClientsHelper.getInstance().clearClients();
        // Cleared so open()'s wait accepts only the map handed to the new screen, not one left by
        // the previous test.
        sMap = null;
    }

    @After
    public void after() {
        DateTimeUtils.setCurrentMillisSystem();
        if (sController != null) {
            sController.pause().stop().destroy();
        }
        sController = null;
        // MarkerLoader's worker draws marker icons under its lock: the drawing under way ends here,
        // and with no models left it draws none for other tests' map screens
        synchronized (MarkerLoader.class) {
            MarkerLoader.getInstance().getModels().clear();
            MarkerLoader.getInstance().getQueue().clear();
        }
    }

    static SharedPreferences prefs() {
        return sApp.getSharedPreferences("prefs", 0);
    }

    // The map screen with a stored account; the update check counts as just made
    static BrideLorActivity open(String email, String pass) throws Exception {
        // apply updates the in-memory preferences at once, so the screen built next sees the
        // account.
        prefs().edit().putString("gemail", email).putString("gepass", pass).putLong("update_check", System.currentTimeMillis()).apply();
        sController = Robolectric.buildActivity(BrideLorActivity.class).setup();
        BrideLorActivity a = sController.get();
        ((MapView) a.findViewById(R.id.map)).getMapAsync(m -> sMap = m);
        // The screen is ready once the map has arrived and the splash view is gone.
        Wait.until(() -> sMap != null && a.findViewById(R.id.splash).getVisibility() == View.GONE);
        return a;
    }

    static TextView status() {
        return (TextView) sController.get().findViewById(R.id.map_status);
    }

    static void scan(LatLng at) throws Exception {
        sAt = at;
        // Cleared first so the wait below cannot match the final text of an earlier scan.
        status().setText("");
        sMap.performLongClick(at);
        // Ends on either a finished scan or a missing account; any other status keeps it waiting.
        Wait.until(() -> status().getText().toString().matches("Scan finished.*|No account.*"));
    }

    // Markers near the last scan whose tag passes
    static long count(boolean visible, Predicate<Object> tag) {
        // One array reused by every distanceBetween call for its result in metres.
        float[] metres = new float[1];
        return sMap.getMarkers().stream().filter(m -> {
            Location.distanceBetween(sAt.latitude, sAt.longitude, m.getPosition().latitude, m.getPosition().longitude, metres);
            // Markers 300 m or more from sAt are left out; with visible false, hidden markers
            // count too, so count(false, ...) equal to 0 means the markers are gone, not merely
            // hidden.
            return metres[0] < 300 && (m.isVisible() || !visible) && tag.test(m.getTag());
        }).count();
    }

    static long shown(Class<?> type) {
        return count(true, type::isInstance);
    }

    static CacheEntry entry() {
        return MapCache.getInstance().getEntry(sAt);
    }

    // The scanned creatures whose time has not run out: the others lose their markers
    static long live() {
        // Compares with the Joda clock, so the offset a test sets moves creatures past their
        // expiry.
        return entry().mPokemon.stream().filter(p -> p.getExpirationTimestampMs() > DateTimeUtils.currentTimeMillis()).count();
    }

    static BrideLorPokemon firstSpecies() {
        // Looks up the species of the first cached creature by its number; with an empty entry the
        // iterator throws.
        return BrideLorController.getInstance().getPokemons().get(entry().mPokemon.iterator().next().getPokemonId().getNumber());
    }

    @Test
    public void longPressShowsCreaturesGymsStopsCircleMainMarkerAndRarityFilter() throws Exception {
        // A second stored account that the scan is expected to find banned.
        sApp.getSharedPreferences("geacct", 0).edit().putString("red@example.com", "charizard6").apply();
        BrideLorActivity a = open("ash@example.com", "pikachu1");
        assertEquals(ScanService.class.getName(), shadowOf(sApp).getNextStartedService().getComponent().getClassName());
        scan(new LatLng(48.8566, 2.3522));
        assertEquals(ClientsHelper.PokemonGoClient.STATUS.BANNED, ClientsHelper.getInstance().getClient("red@example.com").status);
        // Each kind of marker in range must match the cache: one per live creature, per gym and
        // per stop.
        Wait.until(() -> shown(BrideLorPokemon.class) == live()
                && shown(BrideLorGym.class) == entry().mGyms.size() && shown(BrideLorPokestop.class) == entry().mPokestops.size());
        assertTrue(entry().mPokemon.size() > 0 && entry().mGyms.size() > 0 && entry().mPokestops.size() > 0);
        assertTrue(firstSpecies().getLastSeen() > 0);
        // The last-seen time in memory must match the pokemons table row for the same species.
        assertEquals(firstSpecies().getLastSeen(), DatabaseUtils.longForQuery(BrideLorController.getInstance().getDatabase(),
                "select last_seen from pokemons where _id=?", new String[]{"" + firstSpecies().getPokemonNumber()}));

        // The rarity filter keeps rarity r from choice r + 1 on: choose the rarest found
        int rarest = entry().mPokemon.stream().mapToInt(p -> BrideLorController.getInstance().getPokemons().get(p.getPokemonId().getNumber()).getRarity()).max().getAsInt();
        a.findViewById(R.id.rarity_filter).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(rarest + 1);
        Wait.until(() -> shown(BrideLorPokemon.class) == count(true, t -> t instanceof BrideLorPokemon && ((BrideLorPokemon) t).getRarity() == rarest));
        assertTrue(shown(BrideLorPokemon.class) > 0);

        // The circle and the main marker; new colours and main marker off redrawn
        assertEquals(a.getResources().getColor(R.color.colorPrimary), sMap.getCircles().get(0).getStrokeColor());
        // Exactly one visible marker in range has no tag: the main marker.
        assertEquals(1, count(true, t -> t == null));
        prefs().edit().putInt("circle_color", 0x4400FF00).putInt("circle_border_color", 0xFF00FF00).putInt("main_marker", 0).apply();
        // notifyColorsChange redraws with the new prefs; afterwards there is still exactly one
        // circle, with both new colours.
        a.notifyColorsChange();
        Circle circle = sMap.getCircles().get(0);
        assertEquals(1, sMap.getCircles().size());
        assertEquals(0x4400FF00, circle.getFillColor());
        assertEquals(0xFF00FF00, circle.getStrokeColor());
        assertEquals(0, count(false, t -> t == null));
    }

    @Test
    public void rescanWithin45sAsksNothingNewHiddenSpeciesAndExpiredCreaturesGo() throws Exception {
        open("ash@example.com", "pikachu1");
        scan(new LatLng(51.5074, -0.1278));
        Wait.until(() -> shown(BrideLorPokemon.class) == live());
        // The account's last fetch time, which a rescan in the same place must leave unchanged.
        long fetched = ClientsHelper.getInstance().getClient("ash@example.com").lastScanTimestamp;
        BrideLorPokemon hidden = firstSpecies();
        // Species objects outlive the test, so the hidden flag is put back in finally even if an
        // assertion fails.
        hidden.setIsShowable(false);
        try {
            scan(sAt);
            // The same timestamp on the client and on the cache entry shows no new request was
            // made.
            assertEquals(fetched, ClientsHelper.getInstance().getClient("ash@example.com").lastScanTimestamp);
            assertEquals(fetched, entry().mWhen);
            Wait.until(() -> count(false, t -> t instanceof BrideLorPokemon && ((BrideLorPokemon) t).getPokemonNumber() == hidden.getPokemonNumber()) == 0);
        } finally {
            hidden.setIsShowable(true);
        }
        // 16 minutes on, every creature has expired; stops stay
        DateTimeUtils.setCurrentMillisOffset(16 * 60 * 1000);
        Wait.until(() -> count(false, t -> t instanceof BrideLorPokemon) == 0);
        // After the offset every stop in the entry is still shown.
        assertEquals(entry().mPokestops.size(), shown(BrideLorPokestop.class));
    }

    @Test
    public void meshableSpeciesAreNotifiedAsThePrefsSay() throws Exception {
        open("ash@example.com", "pikachu1");
        NotificationManager manager = sApp.getSystemService(NotificationManager.class);
        prefs().edit().putInt("notifications", 0).apply();
        scan(new LatLng(52.52, 13.405));
        assertEquals(0, shadowOf(manager).size());
        BrideLorPokemon enforced = firstSpecies();
        // One species is marked as enforced: the rescan should notify once per cached creature of
        // that species, and the flag is cleared again at once.
        enforced.setEnforceNotification(true);
        scan(sAt);
        enforced.setEnforceNotification(false);
        assertEquals(entry().mPokemon.stream().filter(p -> p.getPokemonId().getNumber() == enforced.getPokemonNumber()).count(), shadowOf(manager).size());
        // With notifications at 1, every cached creature is expected to have a notification.
        prefs().edit().putInt("notifications", 1).apply();
        scan(sAt);
        assertEquals(entry().mPokemon.size(), shadowOf(manager).size());
    }

    @Test
    public void advancedScanUsesTheCheckedAccountsOnlyAndNoneSaysNoAccount() throws Exception {
        // A second account in the water group; with advancedscan and scan_area_adv at 1, a long
        // press opens an account dialog instead of scanning.
        sApp.getSharedPreferences("geacct", 0).edit().putString("misty@example.com", "starmie2").apply();
        sApp.getSharedPreferences("account_groups", 0).edit().putString("misty@example.com", "water").apply();
        prefs().edit().putInt("advancedscan", 1).putInt("scan_area_adv", 1).apply();
        FrameLayout screen = open("ash@example.com", "pikachu1").findViewById(android.R.id.content);
        // The adapter is built outside the screen and its holder is added to the content view, so
        // the row can be bound and read here.
        AdvancedAccountAdapter rows = new AdvancedAccountAdapter(sApp);
        AdvancedAccountAdapter.AdvancedAccountHolder misty = rows.createViewHolder(screen, 0);
        screen.addView(misty.itemView);
        // The first two presses hit the same point and the third a different one; they go with the
        // none, group and group buttons in turn.
        LatLng[] places = {new LatLng(37.7749, -122.4194), new LatLng(37.7749, -122.4194), new LatLng(40.7128, -74.006)};
        int[] buttons = {R.id.advanced_none, R.id.advanced_group, R.id.advanced_group};
        for (int i = 0; i < buttons.length; i++) {
            int button = buttons[i];
            status().setText("");
            sMap.performLongClick(places[i]);
            AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
            accounts.findViewById(button).performClick();
            if (button == R.id.advanced_group) {
                shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            }
            // The positive button starts the scan with the accounts chosen.
            accounts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Wait.until(() -> status().getText().toString().matches("Scan finished.*|No account.*"));
            if (button == R.id.advanced_none) {
                assertEquals(sApp.getString(R.string.map_no_account), status().getText().toString());
            } else {
                // the same row, bound again, shows where misty scanned last
                Location last = ClientsHelper.getInstance().getClient("misty@example.com").lastScan;
                String visit = sApp.getString(R.string.last_visit, Utils.getAddressFromLatLng(sApp, new LatLng(last.getLatitude(), last.getLongitude())));
                rows.bindViewHolder(misty, 1);
                Wait.until(() -> visit.equals(((TextView) misty.itemView.findViewById(R.id.account_status)).getText().toString()));
            }
        }
        // Only the account chosen through its group was connected; the stored main account never
        // was.
        assertEquals(ClientsHelper.PokemonGoClient.STATUS.CONNECTED, ClientsHelper.getInstance().getClient("misty@example.com").status);
        assertEquals(ClientsHelper.PokemonGoClient.STATUS.NOT_CONNECTED, ClientsHelper.getInstance().getClient("ash@example.com").status);
    }

    @Test
    public void accountAskedForACaptchaIsNamedInTheStatus() throws Exception {
        // Only a ptcuser account is stored, and the test expects the captcha message to name it.
        prefs().edit().putString("ptcuser", "may").putString("ptcpass", "torchic5").apply();
        open("", "");
        sMap.performLongClick(new LatLng(48.8566, 2.3522));
        String captcha = sApp.getString(R.string.map_captcha, "may");
        Wait.until(() -> status().getText().toString().equals(captcha));
        // the scan ends with no point scanned: the message stays
        Thread.sleep(500);
        // Runs any status updates still posted to the main thread before the message is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(captcha, status().getText().toString());
    }
}
