package com.bridelor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.maps.MapView;
import com.bridelor.activities.BrideLorActivity;
import com.bridelor.helpers.MarkerLoader;
import com.bridelor.models.BrideLorPokemon;
import com.bridelor.services.ScanService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the pokemon map, the database and one background worker. Scheduled work runs
 * in posting order on that single thread.
 */
public class BrideLorController {

    private static BrideLorController sInstance;

    /**
     * Started once when the class loads, so the worker exists before any instance is created.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("bridelor-loader");
    private static final Handler sWorker;
    /**
     * Keyed by number starting at 1, in the order of pokemons.json.
     */
    private static final LinkedHashMap<Integer, BrideLorPokemon> sPokemons = new LinkedHashMap<>();

    private SQLiteDatabase mDatabase;
    private BrideLorDatabase mDbHelper;
    private Context mContext;
    private BrideLorActivity mBrideLorActivity;

    static {
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
    }

    public static BrideLorController getInstance() {
        if (sInstance == null) {
            sInstance = new BrideLorController();
        }
        return sInstance;
    }

    public void scheduleWork(Runnable r) {
        scheduleWork(r, 0);
    }

    /**
     * delay is in milliseconds. A delay of 0 still queues behind earlier work on the worker.
     */
    public void scheduleWork(Runnable r, int delay) {
        sWorker.postDelayed(r, delay);
    }

    public void setBrideLorActivity(final BrideLorActivity brideLorActivity) {
        if (brideLorActivity == null) {
            mBrideLorActivity = null;
        } else {
            Utils.log("setting up controller");
            mContext = brideLorActivity.getApplicationContext();
            mBrideLorActivity = brideLorActivity;

            // Loading runs on the worker after 500 ms, then the service start and splash hide are
            // posted back to the UI thread. mBrideLorActivity is re-read there because it may have
            // been cleared meanwhile.
            scheduleWork(new Runnable() {
                @Override
                public void run() {
                    loadPokemon(brideLorActivity, true);
                    MarkerLoader.getInstance().updatePrefs(brideLorActivity);
                    brideLorActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!Utils.isMyServiceRunning(brideLorActivity, ScanService.class)) {
                                Utils.log("start service 1");
                                brideLorActivity.startService(new Intent(brideLorActivity, ScanService.class));
                            }
                            if (mBrideLorActivity != null) {
                                mBrideLorActivity.hideSplash(false);
                            }
                        }
                    });
                }
            }, 500);
        }
    }

    public void loadPokemon(final Context context, boolean isMeshActivity) {
        // Loads only once per process: a non-empty map skips both the asset read and the database
        // sync.
        if (sPokemons.isEmpty()) {
            // The cast requires context to be an Activity whenever isMeshActivity is true.
            if (isMeshActivity) {
                //create and discard a mapview once on the ui thread
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MapView mv = new MapView(context);
                        mv.onCreate(null);
                        mv.onPause();
                        mv.onDestroy();
                    }
                });
            }
            try {
                InputStream is = context.getAssets().open("pokemons.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer, "UTF-8");
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject pokemonObj = array.getJSONObject(i);
                    String originalName = pokemonObj.getString("Name");
                    // The JSON key is spelled "Rarety" and must match the asset.
                    int rarity = pokemonObj.getInt("Rarety");

                    // Load localized names (or fallback to original name)
                    int number = i + 1;
                    // Looks up the string resource p<number>, e.g. p25 for the 25th entry. A
                    // missing one yields id 0, which getString rejects with NotFoundException.
                    int resourceID = context.getResources().getIdentifier("p" + number, "string", context.getPackageName());
                    String localizedName;
                    try {
                        localizedName = context.getString(resourceID);
                    } catch (Resources.NotFoundException e) {
                        localizedName = originalName;
                    }

                    BrideLorPokemon pokemon = new BrideLorPokemon(number, originalName, localizedName, rarity, false);
                    pokemon.setLastSeen(-1);
                    pokemon.setIsShowable(true);
                    pokemon.setIsMeshable(true);
                    sPokemons.put(number, pokemon);
                }
            } catch (IOException | JSONException ignored) {

            }

            if (mDatabase == null) {
                mDbHelper = new BrideLorDatabase(context);
                mDatabase = mDbHelper.getWritableDatabase();
            }

            Cursor cursor = mDatabase.query(BrideLorDatabase.TABLE_POKEMONS, null, null, null, null, null, null);
            cursor.moveToFirst();
            // Empty table: seed one row per pokemon in number order, so autoincrement _id equals
            // the number.
            if (cursor.getCount() == 0) {
                for (BrideLorPokemon pokemon : sPokemons.values()) {
                    ContentValues values = new ContentValues();
                    values.put(BrideLorDatabase.COLUMN_NUMBER, pokemon.getPokemonNumber());
                    values.put(BrideLorDatabase.COLUMN_NAME, pokemon.getOriginalPokemonName());
                    values.put(BrideLorDatabase.COLUMN_SHOW_ON_MAP, 1);
                    values.put(BrideLorDatabase.COLUMN_MESH, 1);
                    values.put(BrideLorDatabase.COLUMN_RARITY, pokemon.getRarity());
                    values.put(BrideLorDatabase.COLUMN_LAST_SEEN, -1);
                    values.put(BrideLorDatabase.COLUMN_ENFORCE_NOTIFICATION, 0);
                    mDatabase.insert(BrideLorDatabase.TABLE_POKEMONS, null, values);
                }
            } else {
                // Columns are read by position in create order: 0 _id, 3 last_seen, 4 show_on_map,
                // 5 mesh, 6 rarity, 7 enforce_notification.
                while (!cursor.isAfterLast()) {
                    BrideLorPokemon pokemon = sPokemons.get(cursor.getInt(0));
                    pokemon.setLastSeen(cursor.getLong(3));
                    pokemon.setIsShowable(cursor.getInt(4) == 1);
                    pokemon.setIsMeshable(cursor.getInt(5) == 1);
                    pokemon.setRarity(cursor.getInt(6));
                    pokemon.setEnforceNotification(cursor.getInt(7) == 1);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    public BrideLorActivity getBrideLorActivity() {
        return mBrideLorActivity;
    }

    /**
     * Opens lazily. Needs mContext from setBrideLorActivity when loadPokemon has not opened it.
     */
    public SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            mDbHelper = new BrideLorDatabase(mContext);
            mDatabase = mDbHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Returns the shared map itself, so changes are seen by every caller.
     */
    public LinkedHashMap<Integer, BrideLorPokemon> getPokemons() {
        return sPokemons;
    }

    private int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
