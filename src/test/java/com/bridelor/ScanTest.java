package com.bridelor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.cache.CacheEntry;
import com.bridelor.cache.MapCache;
import com.bridelor.helpers.ClientsHelper;
import com.bridelor.models.BrideLorGym;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.models.BrideLorPokestop;
import com.bridelor.services.ScanService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.CatchablePokemon;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    static Application sApp;
    static GoogleMap sMap;
    static ActivityController<BrideLorActivity> sController;
    static LatLng sAt;

    /** The scanner and the game clients live as long as the process: bind them to this test's application. */
    @Before
    public void before() throws Exception {
        sApp = RuntimeEnvironment.getApplication();
        Field f = ScanService.Scanner.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        synchronized (ScanService.Scanner.class) {
            f.set(null, null);
            ScanService.Scanner.getInstance(sApp);
        }
        ClientsHelper.getInstance().clearClients();
        sMap = null;
    }

    @After
    public void after() {
        DateTimeUtils.setCurrentMillisSystem();
        if (sController != null) {
            sController.pause().stop().destroy();
        }
        sController = null;
    }

    static SharedPreferences prefs() {
        return sApp.getSharedPreferences("prefs", 0);
    }

    /** The map screen with a stored account; the update check counts as just made (nothing leaves the machine). */
    static BrideLorActivity open(String email, String pass) throws Exception {
        prefs().edit().putString("gemail", email).putString("gepass", pass).putLong("update_check", System.currentTimeMillis()).apply();
        sController = Robolectric.buildActivity(BrideLorActivity.class).setup();
        BrideLorActivity a = sController.get();
        ((MapView) a.findViewById(R.id.map)).getMapAsync(m -> sMap = m);
        Wait.until(() -> sMap != null && a.findViewById(R.id.splash).getVisibility() == View.GONE);
        return a;
    }

    static String status() {
        return ((TextView) sController.get().findViewById(R.id.map_status)).getText().toString();
    }

    /** Long-presses the map there and waits for the scan's last word. */
    static void scan(LatLng at) throws Exception {
        sAt = at;
        ((TextView) sController.get().findViewById(R.id.map_status)).setText("");
        sMap.performLongClick(at);
        Wait.until(() -> status().startsWith("Scan finished") || status().startsWith("No account"));
    }

    /** Visible markers of that kind near the last scan (other tests' models stay known to MarkerLoader). */
    static List<Marker> markers(Class<?> type) {
        List<Marker> found = new ArrayList<>();
        float[] metres = new float[1];
        for (Marker m : sMap.getMarkers()) {
            Location.distanceBetween(sAt.latitude, sAt.longitude, m.getPosition().latitude, m.getPosition().longitude, metres);
            if (type.isInstance(m.getTag()) && m.isVisible() && metres[0] < 300) {
                found.add(m);
            }
        }
        return found;
    }

    static List<Integer> species() {
        List<Integer> numbers = new ArrayList<>();
        for (CatchablePokemon p : MapCache.getInstance().getEntry(sAt).mPokemon) {
            numbers.add(p.getPokemonId().getNumber());
        }
        return numbers;
    }

    static int untagged() {
        int n = 0;
        for (Marker m : sMap.getMarkers()) {
            n += m.getTag() == null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void longPressShowsCreaturesGymsStopsCircleAndMainMarker() throws Exception {
        BrideLorActivity a = open("ash@example.com", "pikachu1");
        assertEquals(ScanService.class.getName(), shadowOf(sApp).getNextStartedService().getComponent().getClassName());
        scan(new LatLng(48.8566, 2.3522));
        CacheEntry entry = MapCache.getInstance().getEntry(sAt);
        Wait.until(() -> markers(BrideLorPokemon.class).size() == entry.mPokemon.size());
        assertTrue(entry.mPokemon.size() > 0 && entry.mGyms.size() > 0 && entry.mPokestops.size() > 0);
        assertEquals(entry.mGyms.size(), markers(BrideLorGym.class).size());
        assertEquals(entry.mPokestops.size(), markers(BrideLorPokestop.class).size());

        BrideLorPokemon kind = BrideLorController.getInstance().getPokemons().get(species().get(0));
        Cursor c = BrideLorController.getInstance().getDatabase().rawQuery("select last_seen from pokemons where _id=?", new String[]{"" + kind.getPokemonNumber()});
        c.moveToFirst();
        assertTrue(kind.getLastSeen() > 0);
        assertEquals(kind.getLastSeen(), c.getLong(0));
        c.close();

        Circle circle = sMap.getCircles().get(0);
        assertEquals(a.getResources().getColor(R.color.colorPrimaryVeryTransparent), circle.getFillColor());
        assertEquals(a.getResources().getColor(R.color.colorPrimary), circle.getStrokeColor());
        assertEquals(1, untagged());
        prefs().edit().putInt("circle_color", 0x4400FF00).putInt("circle_border_color", 0xFF00FF00).putInt("main_marker", 0).apply();
        a.notifyColorsChange();
        circle = sMap.getCircles().get(0);
        assertEquals(1, sMap.getCircles().size());
        assertEquals(sAt, circle.getCenter());
        assertEquals(0x4400FF00, circle.getFillColor());
        assertEquals(0xFF00FF00, circle.getStrokeColor());
        assertEquals(0, untagged());
    }

    @Test
    public void rescanWithin45sAsksNothingNewHiddenSpeciesAndExpiredCreaturesGo() throws Exception {
        open("ash@example.com", "pikachu1");
        scan(new LatLng(51.5074, -0.1278));
        Wait.until(() -> markers(BrideLorPokemon.class).size() == species().size());
        ClientsHelper.PokemonGoClient client = ClientsHelper.getInstance().getClient("ash@example.com");
        long fetched = client.lastScanTimestamp;
        final int hidden = species().get(0);
        BrideLorPokemon kind = BrideLorController.getInstance().getPokemons().get(hidden);
        kind.setIsShowable(false);
        try {
            scan(sAt);
            assertEquals(fetched, client.lastScanTimestamp);
            assertEquals(fetched, MapCache.getInstance().getEntry(sAt).mWhen);
            Wait.until(() -> {
                for (Marker m : sMap.getMarkers()) {
                    if (m.getTag() instanceof BrideLorPokemon && ((BrideLorPokemon) m.getTag()).getPokemonNumber() == hidden) {
                        return false;
                    }
                }
                return true;
            });
        } finally {
            kind.setIsShowable(true);
        }
        // 16 minutes on, every creature has expired; stops stay
        DateTimeUtils.setCurrentMillisOffset(16 * 60 * 1000);
        Wait.until(() -> markers(BrideLorPokemon.class).isEmpty());
        assertEquals(MapCache.getInstance().getEntry(sAt).mPokestops.size(), markers(BrideLorPokestop.class).size());
    }

    @Test
    public void rarityFilterHidesCommonerSpecies() throws Exception {
        open("ash@example.com", "pikachu1");
        scan(new LatLng(41.9028, 12.4964));
        Wait.until(() -> markers(BrideLorPokemon.class).size() == species().size());
        sController.get().findViewById(R.id.rarity_filter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(9, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(4);
        assertEquals(4, prefs().getInt("rarity_filter", 0));
        int rare = 0;
        for (int number : species()) {
            rare += BrideLorController.getInstance().getPokemons().get(number).getRarity() >= 3 ? 1 : 0;
        }
        final int shown = rare;
        assertTrue(shown > 0 && shown < species().size());
        Wait.until(() -> markers(BrideLorPokemon.class).size() == shown);
        for (Marker m : markers(BrideLorPokemon.class)) {
            assertTrue(((BrideLorPokemon) m.getTag()).getRarity() >= 3);
        }
    }

    @Test
    public void scanWithNoConnectedAccountSaysSo() throws Exception {
        open("ash@example.com", "wrong");
        scan(new LatLng(35.6762, 139.6503));
        assertEquals(sApp.getString(R.string.map_no_account), status());
        assertTrue(markers(Object.class).isEmpty());
    }

    @Test
    public void meshableSpeciesAreNotifiedAsThePrefsSay() throws Exception {
        open("ash@example.com", "pikachu1");
        NotificationManager manager = (NotificationManager) sApp.getSystemService(Application.NOTIFICATION_SERVICE);
        prefs().edit().putInt("notifications", 0).apply();
        scan(new LatLng(52.52, 13.405));
        assertEquals(0, shadowOf(manager).size());

        BrideLorPokemon enforced = BrideLorController.getInstance().getPokemons().get(species().get(0));
        enforced.setEnforceNotification(true);
        try {
            scan(sAt);
            int found = 0;
            for (int number : species()) {
                found += number == enforced.getPokemonNumber() ? 1 : 0;
            }
            assertEquals(found, shadowOf(manager).size());
        } finally {
            enforced.setEnforceNotification(false);
        }
        prefs().edit().putInt("notifications", 1).apply();
        scan(sAt);
        assertEquals(species().size(), shadowOf(manager).size());
    }

    @Test
    public void advancedScanUsesTheCheckedAccountsOnly() throws Exception {
        sApp.getSharedPreferences("geacct", 0).edit().putString("misty@example.com", "starmie2").apply();
        sApp.getSharedPreferences("ptcacct", 0).edit().putString("brock", "onix3").putString("gary", "eevee4").apply();
        sApp.getSharedPreferences("account_groups", 0).edit().putString("brock", "rocks").apply();
        prefs().edit().putInt("advancedscan", 1).putInt("scan_area_adv", 1).apply();
        open("ash@example.com", "pikachu1");
        sMap.performLongClick(new LatLng(37.7749, -122.4194));
        AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
        accounts.findViewById(R.id.advanced_none).performClick();
        accounts.findViewById(R.id.advanced_group).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // and misty by hand (rows: ash, misty, brock, gary)
        ((android.support.v7.widget.RecyclerView) accounts.findViewById(R.id.advanced_accounts)).getChildAt(1).findViewById(R.id.use).performClick();
        accounts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> status().startsWith("Scan finished"));
        for (String account : new String[]{"ash@example.com", "misty@example.com", "brock", "gary"}) {
            boolean used = account.equals("brock") || account.startsWith("misty");
            assertEquals(account, used, ClientsHelper.getInstance().getClient(account).status == ClientsHelper.PokemonGoClient.STATUS.CONNECTED);
        }
    }

    @Test
    public void serviceStopsOnBothStopBroadcasts() {
        for (String action : new String[]{"com.bridelor.stop_scan_service", "com.bridelor.stop_service"}) {
            ServiceController<ScanService> service = Robolectric.buildService(ScanService.class).create();
            sApp.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }
}
