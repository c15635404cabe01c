/*
 * Runs location scans in the background against the game service and passes results to the app's
 * listeners. The Service only registers a receiver that either stops it or reloads accounts. The
 * work is done by the Scanner singleton, which outlives the service. Each scan is queued on a
 * single thread: it builds a grid of points around the location, turns the stored accounts into
 * clients and logs in the ones not yet connected, then gives each point to one connected client in
 * turn. A point uses a MapCache entry when one exists and otherwise fetches the point from the
 * service. Found pokemon, gyms and pokestops go to MarkerLoader and, where the notification rules
 * allow, to a notification. Every BrideLorApi in mApis hears each stage, and the shared volatile
 * mScanId lets a newer scan or the service's destruction stop one that is running.
 */
package com.bridelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.norlevik.pogojavaapi.pokegoapi.api.PokemonGo;
import com.norlevik.pogojavaapi.pokegoapi.api.map.MapObjects;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Gym;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Pokestop;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.CatchablePokemon;
import com.norlevik.pogojavaapi.pokegoapi.auth.CredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.auth.GoogleAutoCredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.auth.PtcCredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.main.OnCheckChallengeRequestListener;
import com.norlevik.pogojavaapi.pokegoapi.util.PokeCallback;
import com.bridelor.BrideLorApp;
import com.bridelor.BrideLorController;
import com.bridelor.BrideLorDatabase;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.activities.BrideLorActivity;
import com.bridelor.api.BrideLorApi;
import com.bridelor.cache.CacheEntry;
import com.bridelor.cache.IconCache;
import com.bridelor.cache.MapCache;
import com.bridelor.helpers.ClientsHelper;
import com.bridelor.helpers.MarkerLoader;
import com.bridelor.models.AccountModel;
import com.bridelor.models.BrideLorGym;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.models.BrideLorPokestop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ScanService extends Service {

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the account-update action is handled separately; both stop actions fall to the
            // else branch and end the service.
            if (intent.getAction().equals("action_update_accounts")) {
                Scanner.getInstance(context).loadAccounts();
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.bridelor.stop_scan_service");
        filter.addAction("com.bridelor.stop_service");
        filter.addAction("action_update_accounts");
        // From API 33 a receiver registered at runtime can be flagged as not exported, so these
        // actions are taken only from broadcasts sent within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started and never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        // The Scanner singleton lives on after the service, so destroying the service changes the
        // scan id; a scan that is running then stops at its next point rather than going on in the
        // background.
        Scanner.getInstance(this).forceInterruptScan();
        super.onDestroy();
    }

    public static class Scanner {

        private static Scanner sInstance;

        private final Context mContext;
        /**
         * A copy-on-write list lets listeners be added or removed from other threads while the
         * scan thread is iterating over them for callbacks.
         */
        private final List<BrideLorApi> mApis = new CopyOnWriteArrayList<>();
        /**
         * Scans run one after another; a new scan or forceInterruptScan changes mScanId, which
         * stops the running one at its next point.
         */
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        /**
         * Ids of pokemon already notified. It is kept for the life of the singleton, so each
         * pokemon is notified at most once even when later scans see it again.
         */
        private final HashSet<String> mNotified = new HashSet<>();
        /**
         * Volatile because it is written on the caller's thread and read on the executor thread in
         * every iteration of the point loop.
         */
        private volatile int mScanId;
        private Location mLastLocation;

        private Scanner(Context context) {
            // Keeps the application context so the singleton holds no activity or service that
            // could be destroyed.
            mContext = context.getApplicationContext();
        }

        public static synchronized Scanner getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new Scanner(context);
            }
            return sInstance;
        }

        public List<BrideLorApi> getApis() {
            return mApis;
        }

        public Location getLastLocation() {
            return mLastLocation;
        }

        /**
         * Only bumps the id; the running scan notices it at the top of its next point, so a point
         * already being fetched still completes.
         */
        public void forceInterruptScan() {
            mScanId++;
        }

        /**
         * Builds (or reuses) a client for every stored account, as AccountsManager does.
         */
        public ArrayList<ClientsHelper.PokemonGoClient> loadAccounts() {
            SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Keyed by account name, so a name found in more than one source is kept once. Put
            // keeps the first position but takes the later value; for example, a name saved as
            // both gemail and a geacct key ends up with the password from geacct.
            LinkedHashMap<String, AccountModel> accounts = new LinkedHashMap<>();
            if (!prefs.getString("gemail", "").isEmpty()) {
                String acct = prefs.getString("gemail", "");
                accounts.put(acct, new AccountModel(acct, prefs.getString("gepass", ""), AccountModel.ACCOUNT.GOOGLE));
            }
            if (!prefs.getString("ptcuser", "").isEmpty()) {
                String acct = prefs.getString("ptcuser", "");
                accounts.put(acct, new AccountModel(acct, prefs.getString("ptcpass", ""), AccountModel.ACCOUNT.PTC));
            }
            for (Map.Entry<String, ?> e : mContext.getSharedPreferences("geacct", Context.MODE_PRIVATE).getAll().entrySet()) {
                // String.valueOf turns any stored value into the password text, whatever type it
                // was saved as.
                accounts.put(e.getKey(), new AccountModel(e.getKey(), String.valueOf(e.getValue()), AccountModel.ACCOUNT.GOOGLE));
            }
            for (Map.Entry<String, ?> e : mContext.getSharedPreferences("ptcacct", Context.MODE_PRIVATE).getAll().entrySet()) {
                accounts.put(e.getKey(), new AccountModel(e.getKey(), String.valueOf(e.getValue()), AccountModel.ACCOUNT.PTC));
            }

            // A Location made with an empty provider reads latitude and longitude 0. This start
            // position is used only when a new client is built; clients that already exist keep
            // their own.
            Location location = mLastLocation == null ? new Location("") : mLastLocation;
            ArrayList<ClientsHelper.PokemonGoClient> clients = new ArrayList<>();
            for (AccountModel acct : accounts.values()) {
                // Clients are reused per account key through ClientsHelper, so their login state
                // and last scan survive between scans.
                ClientsHelper.PokemonGoClient client = ClientsHelper.getInstance().getClient(acct.getKey());
                if (client == null) {
                    // Device id is derived from the account key, so it stays the same for each account
                    long udid = new Random(acct.getKey().hashCode()).nextLong();
                    client = new ClientsHelper.PokemonGoClient();
                    client.pokemonGo = new PokemonGo(BrideLorApp.getClient(mContext, acct.getKey()), udid,
                            location.getLatitude(), location.getLongitude(), location.getAltitude(),
                            location.getSpeed(), location.getAccuracy());
                    client.accountModel = acct;
                    ClientsHelper.getInstance().addClient(acct.getKey(), client);
                }
                clients.add(client);
            }
            return clients;
        }

        public void scan(Location location) {
            scan(location, null);
        }

        /**
         * Scans with the accounts whose names are in accounts (all stored accounts when null).
         */
        public void scan(final Location location, final Collection<String> accounts) {
            // The id is incremented here, on the caller's thread, before the work is queued. Any
            // earlier scan, whether running or still queued, is therefore already stale. For
            // example, if a scan with id 4 is running and scan is called again, the new scan gets
            // 5; the old one stops at its next point and the new one runs after it on the single
            // thread.
            mLastLocation = location;
            final int scanId = ++mScanId;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runScan(scanId, location, accounts);
                }
            });
        }

        private void runScan(int scanId, Location location, Collection<String> accounts) {
            SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Grid size comes from the advanced-scan settings: when "advancedscan" is 1,
            // "scan_area_adv" is used, defaulting to 3; otherwise it is 1. The resulting list of
            // points is what the scan loop walks.
            int steps = prefs.getInt("advancedscan", 0) == 1 ? prefs.getInt("scan_area_adv", 3) : 1;
            ArrayList<LatLng> points = MapCache.getInstance().generateScanMap(new LatLng(location.getLatitude(), location.getLongitude()), steps, 1);
            for (BrideLorApi api : mApis) {
                api.onStartScan(points.size(), location, scanId);
            }

            ArrayList<ClientsHelper.PokemonGoClient> clients = new ArrayList<>();
            for (ClientsHelper.PokemonGoClient client : loadAccounts()) {
                // A null account set means every stored account is used; otherwise a client is
                // kept only when its key is in the set.
                if (accounts == null || accounts.contains(client.accountModel.getKey())) {
                    clients.add(client);
                }
            }
            ArrayList<ClientsHelper.PokemonGoClient> connected = new ArrayList<>();
            int failures = 0;
            for (ClientsHelper.PokemonGoClient client : clients) {
                // Only clients not already connected are logged in. A client that connected in an
                // earlier scan is used again straight away.
                if (client.status != ClientsHelper.PokemonGoClient.STATUS.CONNECTED) {
                    login(client);
                    if (client.status == ClientsHelper.PokemonGoClient.STATUS.CONNECTED) {
                        for (BrideLorApi api : mApis) {
                            api.onClientConnected();
                        }
                    } else if (client.status != ClientsHelper.PokemonGoClient.STATUS.REQUEST_CAPTCHA) {
                        // The running count is passed each time, so the second failed account
                        // reports 2.
                        failures++;
                        for (BrideLorApi api : mApis) {
                            api.onLoginFailed(client.accountModel.getKey(), failures);
                        }
                    }
                }
                if (client.status == ClientsHelper.PokemonGoClient.STATUS.CONNECTED) {
                    connected.add(client);
                }
            }
            for (BrideLorApi api : mApis) {
                api.onRequestClientStatus(clients);
            }

            int skipped = 0;
            for (int i = 0; i < points.size(); i++) {
                // Stops when no client could connect or when a newer scan has taken over. Every
                // point not yet visited, including this one, is added to skipped; for example,
                // with 9 points and an interruption at i = 4, 5 points are skipped.
                if (connected.isEmpty() || scanId != mScanId) {
                    skipped += points.size() - i;
                    break;
                }
                LatLng point = points.get(i);
                // Points go round-robin over the connected clients. With 2 clients, points 0, 2
                // and 4 use the first client and points 1, 3 and 5 use the second.
                ClientsHelper.PokemonGoClient client = connected.get(i % connected.size());
                Location l = new Location("");
                l.setLatitude(point.latitude);
                l.setLongitude(point.longitude);
                for (BrideLorApi api : mApis) {
                    api.onRequestPokemonGoData(scanId, 1, l, point, client.accountModel, i);
                }
                ArrayList<String> names = new ArrayList<>();
                CacheEntry entry = MapCache.getInstance().getEntry(point);
                // A cached entry for the point is reused without a network call. In that case the
                // client's lastScan, timestamp and scanId are left unchanged.
                if (entry == null) {
                    try {
                        // The client is moved to the grid point, keeping the altitude of the
                        // scan's centre location, before the map objects are requested.
                        client.pokemonGo.setLocation(point.latitude, point.longitude, location.getAltitude());
                        MapObjects objects = client.pokemonGo.getMap().getMapObjects();
                        entry = new CacheEntry().setLatLng(point).setWhen(System.currentTimeMillis())
                                .setPokemon(objects.getCatchablePokemons())
                                .setGyms(objects.getGyms())
                                .setPokestops(objects.getPokestops());
                        MapCache.getInstance().putEntry(entry);
                        client.lastScan = l;
                        client.lastScanTimestamp = entry.mWhen;
                        client.scanId = scanId;
                    } catch (Exception e) {
                        Utils.log("scan error: " + e.toString());
                        // A failed fetch counts as skipped and leaves entry null, so nothing is
                        // delivered for this point but onFinishScan is still sent with an empty
                        // names list.
                        skipped++;
                        for (BrideLorApi api : mApis) {
                            api.onAsyncException(e.toString());
                        }
                    }
                }
                if (entry != null) {
                    deliver(client, entry, names);
                }
                for (BrideLorApi api : mApis) {
                    api.onFinishScan(scanId, l, names, i);
                }
            }
            // Sent at the end of every run, whether it finished, was interrupted or had no
            // connected clients.
            for (BrideLorApi api : mApis) {
                api.onNoMoreTargetScanning(skipped);
            }
        }

        /**
         * Logs the client in, waiting for the login callback or the challenge for at most 10 s.
         */
        private void login(final ClientsHelper.PokemonGoClient client) {
            for (BrideLorApi api : mApis) {
                api.onConnectingClient();
            }
            // A one-count latch released by whichever comes first: the challenge callback, a login
            // error or a successful response. The thread then waits for it below.
            final CountDownLatch latch = new CountDownLatch(1);
            AccountModel acct = client.accountModel;
            try {
                CredentialProvider credentialProvider;
                if (acct.getAccountType() == AccountModel.ACCOUNT.GOOGLE) {
                    credentialProvider = new GoogleAutoCredentialProvider(BrideLorApp.getClient(mContext, acct.getKey()), acct.getKey(), acct.getPass());
                } else {
                    credentialProvider = new PtcCredentialProvider(BrideLorApp.getClient(mContext, acct.getKey()), acct.getKey(), acct.getPass());
                }
                client.pokemonGo.setOnCheckChallengeRequestListener(new OnCheckChallengeRequestListener() {
                    @Override
                    public void onCheckChallenge(String url) {
                        client.status = ClientsHelper.PokemonGoClient.STATUS.REQUEST_CAPTCHA;
                        client.checkChallengeUrl = url;
                        for (BrideLorApi api : mApis) {
                            api.onCheckChallenge(client, url);
                        }
                        latch.countDown();
                    }
                });
                client.pokemonGo.login(credentialProvider, new PokeCallback<Void>() {
                    @Override
                    public void onError(Throwable throwable) {
                        Utils.log("login error: " + throwable.toString());
                        // A ban is recognised only by "banned" appearing in the error message.
                        // String.valueOf turns a null message into the text "null", which leads to
                        // LOGIN_FAILED.
                        client.status = String.valueOf(throwable.getMessage()).contains("banned")
                                ? ClientsHelper.PokemonGoClient.STATUS.BANNED
                                : ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED;
                        latch.countDown();
                    }

                    @Override
                    public void onResponse(Void value) {
                        client.status = ClientsHelper.PokemonGoClient.STATUS.CONNECTED;
                        latch.countDown();
                    }
                });
                // The result of await is ignored. If none of the callbacks fires within 10 s, the
                // status stays as it was, and runScan treats it as a failure unless it is still
                // CONNECTED or REQUEST_CAPTCHA. A callback that fires later can still change the
                // status afterwards.
                latch.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                Utils.log("login error: " + e.toString());
                // Covers errors thrown directly by the provider constructors or by login, and an
                // interrupted wait, using the same ban check as the callback.
                client.status = String.valueOf(e.getMessage()).contains("banned")
                        ? ClientsHelper.PokemonGoClient.STATUS.BANNED
                        : ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED;
            }
        }

        private void deliver(ClientsHelper.PokemonGoClient client, CacheEntry entry, ArrayList<String> names) {
            // names is filled in the same order as the pokemon in the entry, using the same
            // original or localized choice as the list screen, and runScan passes it to
            // onFinishScan.
            boolean original = IconCache.getInstance().isUsingOriginalNames(mContext);
            for (CatchablePokemon catchablePokemon : entry.mPokemon) {
                BrideLorPokemon pokemon = new BrideLorPokemon(client, catchablePokemon);
                String name = original ? pokemon.getOriginalPokemonName() : pokemon.getLocalizedPokemonName();
                names.add(name);
                long now = System.currentTimeMillis();
                // The same time is written to the in-memory model and to the database row whose
                // _id is the pokemon number, so both record the same last-seen time.
                BrideLorController.getInstance().getPokemons().get(pokemon.getPokemonNumber()).setLastSeen(now);
                ContentValues values = new ContentValues();
                values.put(BrideLorDatabase.COLUMN_LAST_SEEN, now);
                BrideLorController.getInstance().getDatabase().update(BrideLorDatabase.TABLE_POKEMONS, values, "_id=?",
                        new String[]{String.valueOf(pokemon.getPokemonNumber())});
                notify(pokemon, name);
                MarkerLoader.getInstance().addToQueue(pokemon);
            }
            // Gyms and pokestops are only queued for markers; they never trigger notifications or
            // update last-seen times.
            for (Gym gym : entry.mGyms) {
                MarkerLoader.getInstance().addToQueue(new BrideLorGym(client, gym));
            }
            for (Pokestop pokestop : entry.mPokestops) {
                MarkerLoader.getInstance().addToQueue(new BrideLorPokestop(client, pokestop, pokestop.hasLure()));
            }
        }

        private void notify(BrideLorPokemon pokemon, String name) {
            SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Goes on only when the pokemon forces a notification, or when it is meshable and the
            // "notifications" setting is 1.
            if (!pokemon.hasEnforceNotification() && !(pokemon.isMeshable() && prefs.getInt("notifications", 0) == 1)) {
                return;
            }
            // HashSet.add returns false for an id it already has, so a repeated sighting ends
            // here.
            if (!mNotified.add(pokemon.getId())) {
                return;
            }
            // Builds the flags from the two settings. Sound alone gives DEFAULT_SOUND (1), and
            // sound with vibration gives 3, which names the channel "scan_3".
            int defaults = (prefs.getInt("notifications_sound", 0) == 1 ? Notification.DEFAULT_SOUND : 0)
                    | (prefs.getInt("notifications_vibration", 0) == 1 ? Notification.DEFAULT_VIBRATE : 0);
            // Sound and vibration belong to the channel from API 26, so each combination has its own
            String channel = "scan_" + defaults;
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not change its sound or vibration,
            // which is why each combination of flags gets its own id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channel, mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                if ((defaults & Notification.DEFAULT_SOUND) == 0) {
                    notificationChannel.setSound(null, null);
                }
                notificationChannel.enableVibration((defaults & Notification.DEFAULT_VIBRATE) != 0);
                manager.createNotificationChannel(notificationChannel);
            }
            Intent intent = new Intent(mContext, BrideLorActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id is the hash of the pokemon id, so posting again for the same
            // pokemon would replace its notification rather than add a second one.
            manager.notify(pokemon.getId().hashCode(), new NotificationCompat.Builder(mContext, channel)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(name)
                    .setContentText(pokemon.getExpireTime(mContext, true))
                    .setDefaults(defaults)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
    }
}
