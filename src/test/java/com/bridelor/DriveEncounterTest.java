package com.bridelor;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.activities.EncounterActivity;
import com.bridelor.api.BrideLorApi;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.services.ScanService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.encounter.EncounterResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bridelor.ScanTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveEncounterTest {

    @Before
    public void before() throws Exception {
        new ScanTest().before();
    }

    @After
    public void after() {
        new ScanTest().after();
    }

    static double scanned() {
        return ScanService.Scanner.getInstance(null).getLastLocation().getLatitude();
    }

    @Test
    public void driveModeScansEachLocationAndOffInterruptsTheScan() throws Exception {
        LocationManager lm = (LocationManager) sApp.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BrideLorActivity a = open("ash@example.com", "pikachu1");
        a.findViewById(R.id.drive_mode).performClick();
        Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.findViewById(R.id.drive_mode).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(sApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // A listener holding the third scan at its start until the test lets it go
        CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);
        AtomicInteger starts = new AtomicInteger(), skipped = new AtomicInteger(-1);
        ScanService.Scanner.getInstance(null).getApis().add((BrideLorApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{BrideLorApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onStartScan") && starts.incrementAndGet() == 3) {
                        held.countDown();
                        go.await();
                    } else if (method.getName().equals("onNoMoreTargetScanning")) {
                        skipped.set((Integer) args[0]);
                    }
                    return null;
                }));
        a.findViewById(R.id.drive_mode).performClick();
        for (double lat : new double[]{45.4642, 45.47, 45.48}) {
            Wait.until(() -> !shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
            skipped.set(-1);
            shadowOf(lm).simulateLocation(location(lat));
            Wait.until(() -> skipped.get() == 0 || held.getCount() == 0);
            assertEquals(lat, scanned(), 1e-9);
            assertEquals(new LatLng(lat, 9.19), sMap.getCameraPosition().target);
            // the next location is asked for 30 s later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
        a.findViewById(R.id.drive_mode).performClick();
        go.countDown();
        Wait.until(() -> skipped.get() == 1);
        shadowOf(lm).simulateLocation(location(45.49));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(45.48, scanned(), 1e-9);
    }

    static Location location(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(9.19);
        return l;
    }

    static String text(EncounterActivity e, int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    static String move(Enum<?> move) {
        String m = move.name().replace('_', ' ').toLowerCase();
        return m.substring(0, 1).toUpperCase() + m.substring(1);
    }

    @Test
    public void encounterOfAScannedCreatureShowsTheGameValues() throws Exception {
        open("ash@example.com", "pikachu1");
        scan(new LatLng(48.2082, 16.3738));
        Wait.until(() -> !markers(BrideLorPokemon.class).isEmpty());
        Marker marker = markers(BrideLorPokemon.class).get(0);
        sMap.performInfoWindowClick(marker);
        Intent intent = shadowOf(sApp).getNextStartedActivity();
        assertEquals(EncounterActivity.class.getName(), intent.getComponent().getClassName());
        String id = ((BrideLorPokemon) marker.getTag()).getId();
        assertEquals(id, intent.getStringExtra("id"));

        EncounterActivity e = Robolectric.buildActivity(EncounterActivity.class, intent).setup().get();
        Wait.until(() -> e.findViewById(R.id.iv) != null);
        EncounterResult.PokemonData data = new EncounterResult(Long.parseLong(id)).getPokemonData();
        int a = data.getIndividualAttack(), d = data.getIndividualDefense(), s = data.getIndividualStamina();
        assertEquals(move(data.getMove1()) + move(data.getMove2()) + a + d + s + (a + d + s) * 100 / 45 + "%",
                text(e, R.id.move_one) + text(e, R.id.move_two) + text(e, R.id.attack) + text(e, R.id.defense) + text(e, R.id.stamina) + text(e, R.id.iv));
        assertEquals(EncounterActivity.round(data.getHeightM(), 2) + " mt", text(e, R.id.height));
        assertEquals(EncounterActivity.round(data.getWeightKg(), 2) + " kg", text(e, R.id.weight));
        assertEquals(marker.getPosition().latitude + ", " + marker.getPosition().longitude, text(e, R.id.pokemon_location));
    }

    @Test
    public void unknownCreatureShowsGoneAndNoIdFetchFailed() throws Exception {
        EncounterActivity gone = Robolectric.buildActivity(EncounterActivity.class,
                new Intent(sApp, EncounterActivity.class).putExtra("id", "404")).setup().get();
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sApp.getString(R.string.gone), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gone.isFinishing());

        Robolectric.buildActivity(EncounterActivity.class).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sApp.getString(R.string.pokemon_fetch_failed), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
