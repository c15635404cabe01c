/*
 * Runs the app's main map. A long press, or a drive-mode location update, starts a scan through
 * the shared ScanService scanner, which reports progress, account state and found models back
 * through the BrideLorApi and DriveModeApis callbacks. MarkerLoader builds the markers, and
 * mMarkers keeps them keyed by model id so later update and remove requests can find them; only
 * the newest scan's circle and centre marker stay drawn. The activity registers with the
 * controller and the scanner in onCreate and unregisters in onDestroy. With no stored "gemail" or
 * "ptcuser" value it hands over to LoginActivity before building any of this.
 */
package com.bridelor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.adapter.AdvancedAccountAdapter;
import com.bridelor.adapter.DrawerAdapter;
import com.bridelor.api.BrideLorApi;
import com.bridelor.api.DriveModeApis;
import com.bridelor.helpers.AdHelper;
import com.bridelor.helpers.ClientsHelper;
import com.bridelor.helpers.DriveModeHelper;
import com.bridelor.helpers.MarkerLoader;
import com.bridelor.models.AccountModel;
import com.bridelor.models.BrideLorModel;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.models.DrawerModel;
import com.bridelor.services.ScanService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map screen and launcher. Scanner callbacks arrive on the scanner's and the marker loader's
 * threads, so every map and view change is posted to the UI thread.
 */
public class BrideLorActivity extends BrideLorBaseActivity implements BrideLorApi, DriveModeApis, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Maps each model id to its marker. It is concurrent because the scanner and marker-loader
     * callbacks read and change it off the UI thread.
     */
    private final ConcurrentHashMap<String, Marker> mMarkers = new ConcurrentHashMap<>();
    private AdHelper mAdHelper = new AdHelper(this);

    private MapView mMapView;
    private GoogleMap mMap;
    private DrawerLayout mDrawerLayout;
    private DrawerAdapter mDrawerAdapter;
    private DriveModeHelper mDriveModeHelper;
    private View mSplash;
    private TextView mStatus;

    // The last scan: its circle, main marker, centre, radius, id and number of points
    private Circle mCircle;
    private Marker mMainMarker;
    private LatLng mScanCenter;
    private int mScanRadius;
    private int mScanId;
    private int mScanPoints;
    /**
     * Set by onRequestClientStatus when no client is connected; onNoMoreTargetScanning reads it so
     * the no-account message isn't overwritten.
     */
    private boolean mNoAccountConnected;

    /**
     * Accounts chosen in the advanced scan dialog; null scans with all of them.
     */
    private ArrayList<String> mAccounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both stored logins empty means nobody has signed in. Finishing before setContentView
        // leaves every view field null, which is why the lifecycle methods below check mMapView.
        if (sPreferences.getString("gemail", "").isEmpty() && sPreferences.getString("ptcuser", "").isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_bridelor);

        mSplash = findViewById(R.id.splash);
        mStatus = (TextView) findViewById(R.id.map_status);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mAdHelper.loadBanner((ViewGroup) findViewById(R.id.adview));

        FloatingActionButton driveMode = (FloatingActionButton) findViewById(R.id.drive_mode);
        // With no client the helper builds its own, reporting failures here
        mDriveModeHelper = new DriveModeHelper(this, null, driveMode);
        driveMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDriveModeHelper.toggleDriveMode();
            }
        });

        findViewById(R.id.rarity_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(BrideLorActivity.this)
                        .setTitle(getString(R.string.select_rarity))
                        .setSingleChoiceItems(R.array.rarity_filters, sPreferences.getInt("rarity_filter", 0), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // apply updates the in-memory preferences at once, so the loader's
                                // updatePrefs call that follows already sees the new filter.
                                sPreferences.edit().putInt("rarity_filter", which).apply();
                                MarkerLoader.getInstance().updatePrefs(BrideLorActivity.this);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        ArrayList<DrawerModel> items = new ArrayList<>();
        items.add(new DrawerModel().withLabel(getString(R.string.drawer_pokemon_list)).withIcon(android.R.drawable.ic_menu_agenda).withIntent(new Intent(this, PokemonListActivity.class)));
        items.add(new DrawerModel().withLabel(getString(R.string.accounts)).withIcon(android.R.drawable.ic_menu_myplaces).withIntent(new Intent(this, AccountsManager.class)));
        items.add(new DrawerModel().withLabel(getString(R.string.bridelor_club)).withIcon(android.R.drawable.ic_dialog_email).withIntent(new Intent(this, BrideLorClubActivity.class)));
        items.add(new DrawerModel().withLabel(getString(R.string.drawer_news)).withIcon(android.R.drawable.ic_menu_info_details).withIntent(new Intent(this, NewsActivity.class)));
        items.add(new DrawerModel().withLabel(getString(R.string.drawer_wallpapers)).withIcon(android.R.drawable.ic_menu_gallery).withIntent(new Intent(this, WallpaperActivity.class)));
        items.add(new DrawerModel().withLabel(getString(R.string.drawer_settings)).withIcon(android.R.drawable.ic_menu_preferences).withIntent(new Intent(this, SettingsActivity.class)));
        items.add(new DrawerModel().withLabel(getString(R.string.drawer_notifications)).withPreference("notifications"));
        items.add(new DrawerModel().withLabel(getString(R.string.bridelor_overlay)).withPreference("overlay"));
        items.add(new DrawerModel().withLabel(getString(R.string.bridelor_follow_facebook)).withIcon(android.R.drawable.ic_menu_share));
        items.add(new DrawerModel().withLabel(getString(R.string.bridelor_follow_twitter)).withIcon(android.R.drawable.ic_menu_share));
        items.add(new DrawerModel().withLabel(getString(R.string.bridelor_disconnect)).withIcon(android.R.drawable.ic_menu_revert).withIntent(new Intent(this, DisconnectActivity.class)));
        items.add(new DrawerModel().withLabel(getString(R.string.drawer_close)).withIcon(android.R.drawable.ic_menu_close_clear_cancel).withIntent(new Intent(this, CloseActivity.class)));
        mDrawerAdapter = new DrawerAdapter(this, items);
        RecyclerView drawer = (RecyclerView) findViewById(R.id.drawer);
        drawer.setLayoutManager(new LinearLayoutManager(this));
        drawer.setAdapter(mDrawerAdapter);

        mMapView = (MapView) findViewById(R.id.map);
        // A MapView needs its host's lifecycle forwarded to it; this call is matched by onResume,
        // onPause, onLowMemory, onSaveInstanceState and onDestroy below.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // mMap stays null until this runs, so marker creation requests made before then
                // are dropped.
                mMap = googleMap;
                mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        // Wraps the pressed point in a Location with an empty provider name,
                        // because scan takes a Location, the same type drive mode supplies.
                        Location location = new Location("");
                        location.setLatitude(latLng.latitude);
                        location.setLongitude(latLng.longitude);
                        // In advanced mode the account dialog runs first and starts the scan
                        // itself when confirmed.
                        if (sPreferences.getInt("advancedscan", 0) == 1) {
                            chooseAccounts(location);
                        } else {
                            scan(location);
                        }
                    }
                });
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Only model markers carry a BrideLorPokemon tag. The scan centre marker
                        // has no tag, so tapping its info window opens nothing.
                        if (marker.getTag() instanceof BrideLorPokemon) {
                            Intent intent = new Intent(BrideLorActivity.this, EncounterActivity.class);
                            intent.putExtra("id", ((BrideLorPokemon) marker.getTag()).getId());
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        // These registrations pair with the removals in onDestroy, which take the activity off the
        // scanner's listener list.
        BrideLorController.getInstance().setBrideLorActivity(this);
        ScanService.Scanner.getInstance(this).getApis().add(this);

        checkUpdate();
    }

    /**
     * At most once a day; "update_check" holds the time of the last successful fetch.
     */
    private void checkUpdate() {
        // For example, a check 10 hours ago means no fetch, while the default of 0 on a fresh
        // install always passes.
        if (System.currentTimeMillis() - sPreferences.getLong("update_check", 0) < DateUtils.DAY_IN_MILLIS) {
            return;
        }
        Ion.with(this).load(sPreferences.getString("update_url", "http://update.app.example/update.json")).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A failed fetch leaves "update_check" unchanged, so the next launch tries
                        // again.
                        if (e != null) {
                            return;
                        }
                        sPreferences.edit().putLong("update_check", System.currentTimeMillis()).apply();
                        try {
                            int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            // An update is offered when the published version beats the installed
                            // versionCode, or, with "beta_check" on, when the beta code does. The
                            // whole JSON travels to UpdateActivity as a string in "obj".
                            if (result.get("version").getAsInt() > installed
                                    || (sPreferences.getInt("beta_check", 0) == 1 && result.get("beta_code").getAsInt() > installed)) {
                                Intent intent = new Intent(BrideLorActivity.this, UpdateActivity.class);
                                intent.putExtra("obj", result.toString());
                                startActivity(intent);
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                });
    }

    /**
     * Asks which accounts to scan with: all, none, one group, or any checked by hand.
     */
    private void chooseAccounts(final Location location) {
        View view = getLayoutInflater().inflate(R.layout.dialog_advanced_scan, null);
        final AdvancedAccountAdapter adapter = new AdvancedAccountAdapter(this);
        // Every account starts checked, which matches a plain scan with all accounts.
        adapter.setAllItemsChecked();
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.advanced_accounts);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        view.findViewById(R.id.advanced_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setAllItemsChecked();
            }
        });
        view.findViewById(R.id.advanced_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setAllItemsUnchecked();
            }
        });
        view.findViewById(R.id.advanced_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects each distinct non-empty group name in first-seen order. Accounts
                // without a group can only be picked by hand or through All.
                final ArrayList<String> groups = new ArrayList<>();
                for (AdvancedAccountAdapter.AccountItem item : adapter.getItems()) {
                    if (!item.group.isEmpty() && !groups.contains(item.group)) {
                        groups.add(item.group);
                    }
                }
                new AlertDialog.Builder(BrideLorActivity.this)
                        .setTitle(getString(R.string.choose_group))
                        .setItems(groups.toArray(new String[groups.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A group choice replaces the current selection rather than adding
                                // to it.
                                adapter.setAllItemsUnchecked();
                                for (int i = 0; i < adapter.getItems().size(); i++) {
                                    if (adapter.getItems().get(i).group.equals(groups.get(which))) {
                                        adapter.setItemChecked(i);
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.map_scan_with))
                .setView(view)
                .setPositiveButton(getString(R.string.map_scan), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is copied out of the adapter. Cancelling leaves both mAccounts
                        // and the map unchanged.
                        mAccounts = new ArrayList<>(adapter.getChecks());
                        scan(location);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    private void scan(Location location) {
        // Zoom 16 centres the view closely on the point being scanned.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
        // Outside advanced mode null is passed, meaning all accounts. In advanced mode, drive-mode
        // scans reuse the last dialog choice, which is null until the dialog has been confirmed
        // once.
        ScanService.Scanner.getInstance(this).scan(location, sPreferences.getInt("advancedscan", 0) == 1 ? mAccounts : null);
    }

    /**
     * Draws the last scan's circle and, with "main_marker" on, a marker at its centre.
     */
    private void drawScan() {
        // Only one scan is shown at a time, so the previous circle and centre marker are removed
        // first; mCircle keeps the removed circle until it is reassigned below.
        if (mCircle != null) {
            mCircle.remove();
        }
        if (mMainMarker != null) {
            mMainMarker.remove();
            mMainMarker = null;
        }
        mCircle = mMap.addCircle(new CircleOptions()
                .center(mScanCenter)
                .radius(mScanRadius)
                .fillColor(sPreferences.getInt("circle_color", getResources().getColor(R.color.colorPrimaryVeryTransparent)))
                .strokeColor(sPreferences.getInt("circle_border_color", getResources().getColor(R.color.colorPrimary))));
        // The centre marker is on unless "main_marker" holds something other than 1.
        if (sPreferences.getInt("main_marker", 1) == 1) {
            mMainMarker = mMap.addMarker(new MarkerOptions().position(mScanCenter));
        }
    }

    public void notifyColorsChange() {
        // There is nothing to redraw before the first scan, since drawScan needs a centre.
        if (mScanCenter != null) {
            drawScan();
        }
    }

    private void showStatus(final String text) {
        // Posted to the UI thread because callers include the scanner's background callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setVisibility(View.VISIBLE);
                mStatus.setText(text);
            }
        });
    }

    public void hideSplash(boolean animate) {
        if (animate) {
            mSplash.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        mSplash.setVisibility(View.GONE);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public DrawerAdapter getDrawerAdapter() {
        return mDrawerAdapter;
    }

    @Override
    public void onDriveModeLocationUpdate(Location location) {
        // Each drive-mode position starts a full scan there and moves the camera with it.
        scan(location);
    }

    public void onConnectionSuspended(int i) {
        // Any loss of the location client turns drive mode off and tells the user;
        // onConnectionFailed routes here too.
        mDriveModeHelper.disableDriveMode();
        showStatus(getString(R.string.map_drive_mode_off));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        onConnectionSuspended(0);
    }

    @Override
    public void onClientConnected() {
        showStatus(getString(R.string.account_connected));
    }

    @Override
    public void onConnectingClient() {
        showStatus(getString(R.string.map_connecting));
    }

    @Override
    public boolean isMarkerOnMap(BrideLorModel model) {
        // Uses the same model-id key that onMarkerCreated stores under.
        return mMarkers.containsKey(model.getId());
    }

    @Override
    public void onRequestMarkerCreation(BrideLorModel model) {
        // Requests that arrive before the map is ready are ignored, not queued.
        if (mMap != null) {
            MarkerLoader.getInstance().buildMarker(model.getId(), mMapView, mMap, model);
        }
    }

    @Override
    public void onRequestMarkerRemove(BrideLorModel model, String reason) {
        // The entry leaves mMarkers at once so later lookups miss it, while the map marker itself
        // is removed on the UI thread, where map objects must be changed.
        final Marker marker = mMarkers.remove(model.getId());
        if (marker != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    marker.remove();
                }
            });
        }
    }

    @Override
    public void onRequestMarkerUpdate(BrideLorModel model) {
        // Passes the stored marker for this id, which is null when none has been created yet.
        MarkerLoader.getInstance().updateMarker(this, mMapView, mMap, model, mMarkers.get(model.getId()));
    }

    @Override
    public void onMarkerCreated(BrideLorModel model, Marker marker) {
        // A second marker for the same id replaces the first, and the old one is taken off the map
        // so duplicates don't pile up.
        Marker old = mMarkers.put(model.getId(), marker);
        if (old != null) {
            old.remove();
        }
    }

    @Override
    public void onMarkerVisibilityUpdate(final Marker marker, final boolean visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                marker.setVisible(visibility);
            }
        });
    }

    @Override
    public void onMarkerIconUpdated(final Marker marker, BrideLorModel model, final BitmapDescriptor descriptor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                marker.setIcon(descriptor);
                // Setting the icon also makes the marker visible, so a marker hidden earlier shows
                // once its icon is set.
                marker.setVisible(true);
            }
        });
    }

    /**
     * The hash codes of the ids of the models on the map.
     */
    @Override
    public Set<Integer> getActiveMarkers() {
        Set<Integer> ids = new HashSet<>();
        for (String id : mMarkers.keySet()) {
            ids.add(id.hashCode());
        }
        return ids;
    }

    /**
     * The id of the scan whose circle is on the map.
     */
    @Override
    public Set<Integer> getActiveCircles() {
        // Empty before the first scan is drawn; afterwards it holds just the newest scan's id,
        // since drawScan removes older circles.
        return mCircle == null ? Collections.<Integer>emptySet() : Collections.singleton(mScanId);
    }

    @Override
    public void onLoginFailed(String s, int tries) {
        showStatus(getString(R.string.map_login_failed, s));
    }

    @Override
    public void onCheckChallenge(ClientsHelper.PokemonGoClient client, String url) {
        showStatus(getString(R.string.map_captcha, client.accountModel.getKey()));
    }

    @Override
    public void onFinishScan(int scanId, Location l, ArrayList<String> pokemons, int index) {
        // index is zero-based; for example, the first of 9 points finding 3 models shows 1, 9 and
        // 3.
        showStatus(getString(R.string.map_scanned, index + 1, mScanPoints, pokemons.size()));
    }

    @Override
    public void onAsyncException(String message) {
        showStatus(getString(R.string.map_error, message));
    }

    @Override
    public void onNoMoreTargetScanning(int skipped) {
        // When no account could scan, the message saying why stays
        if (skipped < mScanPoints || !mNoAccountConnected) {
            // For example, with 9 points, 9 skipped and no connected account the earlier message
            // stays, while 4 skipped shows the done message with 4.
            showStatus(getString(R.string.map_scan_done, skipped));
        }
    }

    @Override
    public void onStartScan(int points, final Location location, final int scanId) {
        // Stored at once, off the UI thread, so the progress messages that follow already have the
        // total.
        mScanPoints = points;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scanner covers "scan_area_adv" rings of points about 120 m apart, each
                // seeing about 70 m around it
                int steps = sPreferences.getInt("advancedscan", 0) == 1 ? sPreferences.getInt("scan_area_adv", 3) : 1;
                // Advanced mode uses the "scan_area_adv" ring count, default 3, and plain scans
                // use one step. 3 rings give 70 + 130 × 2 = 330 m, and a single step gives 70 m.
                mScanRadius = 70 + 130 * (steps - 1);
                mScanCenter = new LatLng(location.getLatitude(), location.getLongitude());
                mScanId = scanId;
                drawScan();
            }
        });
        // Shows 0 of the total until the first point reports.
        showStatus(getString(R.string.map_scanning, 0, points));
    }

    @Override
    public void onRequestPokemonGoData(int scanId, int tries, Location loc, LatLng point, AccountModel account, int loopIndex) {
        // loopIndex is zero-based, so the count shown starts at 1.
        showStatus(getString(R.string.map_scanning, loopIndex + 1, mScanPoints));
    }

    @Override
    public void onRequestClientStatus(ArrayList<ClientsHelper.PokemonGoClient> pgoClients) {
        boolean captcha = false;
        // Assumed true until a connected client turns up, so an empty list counts as no account.
        mNoAccountConnected = true;
        for (ClientsHelper.PokemonGoClient client : pgoClients) {
            if (client.status == ClientsHelper.PokemonGoClient.STATUS.CONNECTED) {
                mNoAccountConnected = false;
                // One connected client is enough, and the loop stops without looking at the rest.
                return;
            }
            // Records whether any client examined before a connected one is waiting on a captcha.
            captcha |= client.status == ClientsHelper.PokemonGoClient.STATUS.REQUEST_CAPTCHA;
        }
        // A captcha's message already says why the account can't scan
        if (!captcha) {
            showStatus(getString(R.string.map_no_account));
        }
    }

    @Override
    public void onUnPaused() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // No map when the screen went straight to the login
        if (mMapView != null) {
            mMapView.onResume();
            mAdHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        // Pausing happens before the superclass call, the reverse of the order in onResume.
        if (mMapView != null) {
            mMapView.onPause();
            mAdHelper.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // mMapView is null only when onCreate went to the login, in which case nothing was
        // registered or started, so there is nothing to undo.
        if (mMapView != null) {
            if (mDriveModeHelper.isInDriveMode()) {
                mDriveModeHelper.disableDriveMode();
            }
            BrideLorController.getInstance().setBrideLorActivity(null);
            ScanService.Scanner.getInstance(this).getApis().remove(this);
            mMapView.onDestroy();
            mAdHelper.onDestroy();
        }
        super.onDestroy();
    }
}
