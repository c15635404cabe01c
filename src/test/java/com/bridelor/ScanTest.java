package com.bridelor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.cache.MapCache;
import com.bridelor.helpers.ClientsHelper;
import com.bridelor.models.BrideLorGym;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.models.BrideLorPokestop;
import com.bridelor.services.ScanService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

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

    static GoogleMap sMap;
    static ActivityController<BrideLorActivity> sController;
    static Application sApp;
    static LatLng sAt;

    /**
     * The scanner and the game clients are per process: bind them to this test's application.
     */
    @Before
    public void newProcess() throws Exception {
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
    public void close() {
        DateTimeUtils.setCurrentMillisSystem();
        if (sController != null) {
            sController.pause().stop().destroy();
            sController = null;
        }
    }

    static SharedPreferences prefs() {
        return sApp.getSharedPreferences("prefs", 0);
    }

    static BrideLorActivity open(String email, String pass) throws Exception {
        prefs().edit().putString("gemail", email).putString("gepass", pass).apply();
        sController = Robolectric.buildActivity(BrideLorActivity.class).setup();
        final BrideLorActivity a = sController.get();
        ((MapView) a.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                sMap = googleMap;
            }
        });
        Wait.until(() -> sMap != null && a.findViewById(R.id.splash).getVisibility() == View.GONE);
        return a;
    }

    static TextView status() {
        return (TextView) sController.get().findViewById(R.id.map_status);
    }

    /** Long-presses the map there and waits until the scan has ended. */
    static void scan(LatLng at) throws Exception {
        sAt = at;
        status().setText("");
        sMap.performLongClick(at);
        Wait.until(() -> status().getText().toString().startsWith("Scan finished")
                || status().getText().toString().startsWith("No account"));
    }

    /** The visible markers of that kind near the last scan (models of other tests' scans stay known). */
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

    static List<Integer> species(LatLng at) {
        List<Integer> numbers = new ArrayList<>();
        for (com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.CatchablePokemon p : MapCache.getInstance().getEntry(at).mPokemon) {
            numbers.add(p.getPokemonId().getNumber());
        }
        return numbers;
    }

    @Test
    public void longPressScansAndDrawsCreaturesGymsStopsCircleAndMainMarker() throws Exception {
        BrideLorActivity a = open("ash@example.com", "pikachu1");
        assertEquals(ScanService.class.getName(), shadowOf(sApp).getNextStartedService().getComponent().getClassName());
        LatLng at = new LatLng(48.8566, 2.3522);
        scan(at);
        int creatures = MapCache.getInstance().getEntry(at).mPokemon.size();
        Wait.until(() -> markers(BrideLorPokemon.class).size() == creatures);
        assertEquals(MapCache.getInstance().getEntry(at).mGyms.size(), markers(BrideLorGym.class).size());
        assertEquals(MapCache.getInstance().getEntry(at).mPokestops.size(), markers(BrideLorPokestop.class).size());
        assertTrue(creatures > 0 && !markers(BrideLorGym.class).isEmpty() && !markers(BrideLorPokestop.class).isEmpty());
        assertEquals(at, ScanService.Scanner.getInstance(null).getLastLocation() == null ? null
                : new LatLng(ScanService.Scanner.getInstance(null).getLastLocation().getLatitude(), ScanService.Scanner.getInstance(null).getLastLocation().getLongitude()));

        // Each species found has its last-seen time, in memory and in its database row
        int number = species(at).get(0);
        assertTrue(BrideLorController.getInstance().getPokemons().get(number).getLastSeen() > 0);
        Cursor c = BrideLorController.getInstance().getDatabase().query("pokemons", new String[]{"last_seen"}, "_id=?", new String[]{"" + number}, null, null, null);
        c.moveToFirst();
        assertEquals(BrideLorController.getInstance().getPokemons().get(number).getLastSeen(), c.getLong(0));
        c.close();

        // The circle in the default colours and the main marker; new colours redrawn, main marker off
        assertEquals(1, sMap.getCircles().size());
        assertEquals(a.getResources().getColor(R.color.colorPrimaryVeryTransparent), sMap.getCircles().get(0).getFillColor());
        assertEquals(a.getResources().getColor(R.color.colorPrimary), sMap.getCircles().get(0).getStrokeColor());
        assertEquals(1, countUntagged());
        prefs().edit().putInt("circle_color", 0x4400FF00).putInt("circle_border_color", 0xFF00FF00).putInt("main_marker", 0).apply();
        a.notifyColorsChange();
        Circle circle = sMap.getCircles().get(0);
        assertEquals(1, sMap.getCircles().size());
        assertEquals(0x4400FF00, circle.getFillColor());
        assertEquals(0xFF00FF00, circle.getStrokeColor());
        assertEquals(at, circle.getCenter());
        assertEquals(0, countUntagged());
    }

    static int countUntagged() {
        int n = 0;
        for (Marker m : sMap.getMarkers()) {
            n += m.getTag() == null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void secondScanWithin45sAsksTheGameNothing() throws Exception {
        open("ash@example.com", "pikachu1");
        LatLng at = new LatLng(40.7128, -74.0060);
        scan(at);
        ClientsHelper.PokemonGoClient client = ClientsHelper.getInstance().getClient("ash@example.com");
        long fetched = client.lastScanTimestamp;
        int scanId = client.scanId;
        scan(at);
        assertEquals(fetched, client.lastScanTimestamp);
        assertEquals(scanId, client.scanId);
        assertEquals(fetched, MapCache.getInstance().getEntry(at).mWhen);
    }

    @Test
    public void speciesWithShowOnMapOffHasNoMarkerAndExpiredCreaturesGo() throws Exception {
        open("ash@example.com", "pikachu1");
        LatLng at = new LatLng(51.5074, -0.1278);
        scan(at);
        Wait.until(() -> markers(BrideLorPokemon.class).size() == species(at).size());
        final int hidden = species(at).get(0);
        BrideLorPokemon kind = BrideLorController.getInstance().getPokemons().get(hidden);
        kind.setIsShowable(false);
        try {
            scan(at);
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
        // 16 minutes later every creature has expired; gyms and stops stay
        DateTimeUtils.setCurrentMillisOffset(16 * 60 * 1000);
        Wait.until(() -> markers(BrideLorPokemon.class).isEmpty());
        assertEquals(MapCache.getInstance().getEntry(at).mPokestops.size(), markers(BrideLorPokestop.class).size());
    }

    @Test
    public void scanWithNoConnectedAccountSaysSo() throws Exception {
        open("ash@example.com", "wrong");
        scan(new LatLng(35.6762, 139.6503));
        assertEquals(sApp.getString(R.string.map_no_account), status().getText().toString());
        assertEquals(ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED, ClientsHelper.getInstance().getClient("ash@example.com").status);
    }

    @Test
    public void meshableSpeciesAreNotifiedAsThePrefsSay() throws Exception {
        open("ash@example.com", "pikachu1");
        LatLng at = new LatLng(52.52, 13.405);
        prefs().edit().putInt("notifications", 0).apply();
        scan(at);
        assertEquals(0, notifications());

        BrideLorPokemon enforced = BrideLorController.getInstance().getPokemons().get(species(at).get(0));
        enforced.setEnforceNotification(true);
        try {
            scan(at);
            int ofEnforced = 0;
            for (int number : species(at)) {
                ofEnforced += number == enforced.getPokemonNumber() ? 1 : 0;
            }
            assertEquals(ofEnforced, notifications());
        } finally {
            enforced.setEnforceNotification(false);
        }
        prefs().edit().putInt("notifications", 1).apply();
        scan(at);
        assertEquals(species(at).size(), notifications());
    }

    static int notifications() {
        return shadowOf((NotificationManager) sApp.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void rarityFilterHidesRarerThanChosen() throws Exception {
        open("ash@example.com", "pikachu1");
        LatLng at = new LatLng(41.9028, 12.4964);
        scan(at);
        Wait.until(() -> markers(BrideLorPokemon.class).size() == species(at).size());
        sController.get().findViewById(R.id.rarity_filter).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(9, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(5);
        assertEquals(5, prefs().getInt("rarity_filter", 0));
        Wait.until(() -> {
            int shown = 0;
            for (int number : species(at)) {
                shown += BrideLorController.getInstance().getPokemons().get(number).getRarity() >= 4 ? 1 : 0;
            }
            return markers(BrideLorPokemon.class).size() == shown;
        });
        for (Marker m : markers(BrideLorPokemon.class)) {
            assertTrue(((BrideLorPokemon) m.getTag()).getRarity() >= 4);
        }
    }

    @Test
    public void advancedScanUsesTheCheckedGroupOnly() throws Exception {
        sApp.getSharedPreferences("geacct", 0).edit().putString("misty@example.com", "starmie2").apply();
        sApp.getSharedPreferences("ptcacct", 0).edit().putString("brock", "onix3").apply();
        sApp.getSharedPreferences("account_groups", 0).edit().putString("brock", "rocks").apply();
        prefs().edit().putInt("advancedscan", 1).putInt("scan_area_adv", 1).apply();
        open("ash@example.com", "pikachu1");
        status().setText("");
        sMap.performLongClick(new LatLng(37.7749, -122.4194));
        android.support.v7.app.AlertDialog accounts = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        accounts.findViewById(R.id.advanced_none).performClick();
        accounts.findViewById(R.id.advanced_group).performClick();
        android.support.v7.app.AlertDialog groups = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(groups.getListView()).performItemClick(0);
        accounts.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> status().getText().toString().startsWith("Scan finished"));
        assertEquals(ClientsHelper.PokemonGoClient.STATUS.CONNECTED, ClientsHelper.getInstance().getClient("brock").status);
        assertNotNull(ClientsHelper.getInstance().getClient("brock").lastScan);
        assertEquals(ClientsHelper.PokemonGoClient.STATUS.NOT_CONNECTED, ClientsHelper.getInstance().getClient("ash@example.com").status);
        assertEquals(ClientsHelper.PokemonGoClient.STATUS.NOT_CONNECTED, ClientsHelper.getInstance().getClient("misty@example.com").status);
    }

    @Test
    public void serviceStopsOnBothStopBroadcasts() {
        for (String action : new String[]{"com.bridelor.stop_scan_service", "com.bridelor.stop_service"}) {
            ServiceController<ScanService> service = Robolectric.buildService(ScanService.class).create();
            sApp.sendBroadcast(new Intent(action));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(action, shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }
}

