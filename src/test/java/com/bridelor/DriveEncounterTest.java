/*
 * Robolectric tests of the map screen's drive mode and of the creature encounter screen. They use
 * ScanTest's static application, map, controller and helpers through its static import, and run
 * its setup and teardown. The drive-mode test walks through GPS off, permission missing and both
 * granted. It then holds a scan at its start through a proxy listener, so drive mode can be turned
 * off mid-scan. The encounter tests open the screen from a creature marker, or with an unknown or
 * absent id, and read its fields or dialog.
 */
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
import com.bridelor.helpers.DriveModeHelper;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.services.ScanService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.encounter.EncounterResult;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bridelor.ScanTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveEncounterTest {

    @Before
    public void before() throws Exception {
        // A throwaway instance is enough: ScanTest keeps its state in static fields, which the
        // statically imported helpers below read.
        new ScanTest().before();
    }

    @After
    public void after() {
        new ScanTest().after();
    }

    /**
     * Joins the text of each view, with a bar after every one, so a single assertion checks many
     * fields at once; two views showing A and B give A|B|, and no ids give an empty string.
     */
    static String text(EncounterActivity e, int... ids) {
        String text = "";
        for (int id : ids) {
            text += ((TextView) e.findViewById(id)).getText() + "|";
        }
        return text;
    }

    /**
     * Formats a move constant as the screen is expected to show it: underscores become spaces,
     * everything goes lower case, the first letter goes upper, and a bar follows; a constant named
     * WATER_GUN gives Water gun|.
     */
    static String move(Enum<?> move) {
        String m = move.name().replace('_', ' ').toLowerCase();
        return m.substring(0, 1).toUpperCase() + m.substring(1) + "|";
    }

    @Test
    public void driveModeScansEachLocationAndOffInterruptsTheScan() throws Exception {
        LocationManager lm = sApp.getSystemService(LocationManager.class);
        // GPS starts off so that the first click takes the path that opens the location settings
        // instead of asking for permission.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BrideLorActivity a = open("ash@example.com", "pikachu1");
        a.findViewById(R.id.drive_mode).performClick();
        // The settings screen is started for a result, so it is looked for among the for-result
        // starts.
        Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.findViewById(R.id.drive_mode).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // a settings check that passes asks for the missing permission too, and drive mode stays off
        DriveModeHelper helper = new DriveModeHelper(a, null, a.findViewById(R.id.drive_mode));
        // Kept so the assertion below can show that checkGps made a request of its own rather than
        // leaving the earlier one as the latest.
        Object asked = shadowOf(a).getLastRequestedPermission();
        helper.checkGps();
        // Runs work that checkGps posted to the main thread before drive mode is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isInDriveMode());
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        shadowOf(sApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // A listener holding the scan at its start until the test lets it go
        CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);
        // Starts at -1 so that the wait for 1 only passes once onNoMoreTargetScanning has been
        // called with that count.
        AtomicInteger skipped = new AtomicInteger(-1);
        // The proxy answers every BrideLorApi call with null and acts on two of them: onStartScan
        // signals held and then blocks its calling thread on go, and onNoMoreTargetScanning stores
        // its first argument.
        ScanService.Scanner.getInstance(null).getApis().add((BrideLorApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{BrideLorApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onStartScan")) {
                        held.countDown();
                        go.await();
                    } else if (method.getName().equals("onNoMoreTargetScanning")) {
                        skipped.set((Integer) args[0]);
                    }
                    return null;
                }));
        a.findViewById(R.id.drive_mode).performClick();
        Wait.until(() -> !shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        shadowOf(lm).simulateLocation(here);
        Wait.until(() -> held.getCount() == 0);
        // While the scan is held, the scanner has already taken the simulated fix and the map
        // camera has moved onto it.
        assertEquals(here, ScanService.Scanner.getInstance(null).getLastLocation());
        assertEquals(new LatLng(45.4642, 9.19), sMap.getCameraPosition().target);
        // Drive mode goes off while the scan is still blocked in onStartScan, and only then is the
        // scan released. The test expects the interrupted scan to end with a count of 1 passed to
        // onNoMoreTargetScanning and the finished status formatted with 1.
        a.findViewById(R.id.drive_mode).performClick();
        go.countDown();
        Wait.until(() -> skipped.get() == 1);
        Wait.until(() -> status().getText().toString().equals(sApp.getString(R.string.map_scan_done, 1)));
    }

    @Test
    public void encounterOfAScannedCreatureShowsTheGameValues() throws Exception {
        open("ash@example.com", "pikachu1");
        scan(new LatLng(48.2082, 16.3738));
        Wait.until(() -> shown(BrideLorPokemon.class) > 0);
        // The first visible creature marker; the wait above makes sure one exists.
        Marker marker = sMap.getMarkers().stream().filter(m -> m.getTag() instanceof BrideLorPokemon && m.isVisible()).findFirst().get();
        sMap.performInfoWindowClick(marker);
        // The info window click starts the encounter screen with the creature's id as the id
        // extra.
        Intent intent = shadowOf(sApp).getNextStartedActivity();
        assertEquals(EncounterActivity.class.getName(), intent.getComponent().getClassName());
        String id = ((BrideLorPokemon) marker.getTag()).getId();
        assertEquals(id, intent.getStringExtra("id"));

        EncounterActivity e = Robolectric.buildActivity(EncounterActivity.class, intent).setup().get();
        Wait.until(() -> e.findViewById(R.id.iv) != null);
        // Expected values come from an EncounterResult made from the same numeric id, so the
        // assertion holds only if that gives the data the screen shows.
        EncounterResult.PokemonData data = new EncounterResult(Long.parseLong(id)).getPokemonData();
        int a = data.getIndividualAttack(), d = data.getIndividualDefense(), s = data.getIndividualStamina();
        // The IV text is the integer result of the stat sum times 100 divided by 45: stats 10, 12
        // and 15 give 3700 / 45 = 82%.
        assertEquals(move(data.getMove1()) + move(data.getMove2()) + a + "|" + d + "|" + s + "|" + (a + d + s) * 100 / 45 + "%|"
                        + EncounterActivity.round(data.getHeightM(), 2) + " mt|" + EncounterActivity.round(data.getWeightKg(), 2) + " kg|"
                        + marker.getPosition().latitude + ", " + marker.getPosition().longitude + "|",
                text(e, R.id.move_one, R.id.move_two, R.id.attack, R.id.defense, R.id.stamina, R.id.iv, R.id.height, R.id.weight, R.id.pokemon_location));
    }

    @Test
    public void unknownCreatureShowsGoneAndNoIdFetchFailed() throws Exception {
        // With id 404 the screen is expected to show the gone message in an alert dialog, and the
        // test waits until that dialog appears.
        Robolectric.buildActivity(EncounterActivity.class, new Intent(sApp, EncounterActivity.class).putExtra("id", "404")).setup();
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sApp.getString(R.string.gone), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Without an id extra the fetch-failed dialog is already the latest one when setup
        // returns, so no wait is needed.
        Robolectric.buildActivity(EncounterActivity.class).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sApp.getString(R.string.pokemon_fetch_failed), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
