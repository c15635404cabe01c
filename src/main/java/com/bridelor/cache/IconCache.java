/*
 * Holds process-wide caches for icon bitmaps and map marker descriptors, plus two display settings
 * read lazily from the "prefs" shared preferences. The gym and Pokestop getters look up a bitmap
 * by a string key. On a miss they decode the drawable found by name, cache a mutable ARGB_8888
 * copy and return it, falling back to a default drawable when no resource matches.
 */
package com.bridelor.cache;

import POGOProtos.Enums.TeamColorOuterClass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.bridelor.R;
import com.bridelor.models.BrideLorPokestop;

public class IconCache {
    private static IconCache sInstance;
    /**
     * -1 means the setting has not been read yet; the isUsing methods load it from preferences on
     * their first call, after which 1 means on and any other value means off.
     */
    private int mAltIcons = -1;
    private int mOriginalNames = -1;
    private LruCache<String, Bitmap> mMemoryCache;
    private LruCache<String, BitmapDescriptor> mDescriptorCache;

    public IconCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Sizes are in kilobytes: with a 256 MB heap, maxMemory is 262144 KB and the bitmap cache
        // holds up to 32768 KB, since sizeOf charges each bitmap its byte count divided by 1024.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        // There is no sizeOf override here, so LruCache counts each descriptor as 1 and this limit
        // is a number of entries, not kilobytes.
        mDescriptorCache = new LruCache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    public static IconCache getInstance() {
        if (sInstance == null) {
            sInstance = new IconCache();
        }
        return sInstance;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry under the same key is kept, not replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addDescriptor(String key, BitmapDescriptor descriptor) {
        if (getDescriptor(key) == null) {
            mDescriptorCache.put(key, descriptor);
        }
    }

    public BitmapDescriptor getDescriptor(String key) {
        return mDescriptorCache.get(key);
    }

    public Bitmap getGymIconByTeam(Context c, TeamColorOuterClass.TeamColor teamColor) {
        Bitmap bm;
        if (getBitmapFromMemCache(teamColor.name()) != null) {
            bm = getBitmapFromMemCache(teamColor.name());
        } else {
            int resourceID = c.getResources().getIdentifier(
                    "ic_team_" + teamColor.name().toLowerCase(),
                    "drawable",
                    c.getPackageName()
            );
            try {
                // When no drawable matches the name, decodeResource yields null and copy throws,
                // which sends control to the fallback; the fallback bitmap is not cached, so it is
                // decoded again on every such call.
                bm = BitmapFactory.decodeResource(c.getResources(), resourceID).copy(Bitmap.Config.ARGB_8888, true);
                getInstance().addBitmapToMemoryCache(teamColor.name(), bm);
            } catch (NullPointerException exception) {
                bm = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_team_neutral).copy(Bitmap.Config.ARGB_8888, true);
            }
        }
        return bm;
    }

    public Bitmap getPokestopIcon(BrideLorPokestop brideLorPokestop, Context c) {
        // Lured and plain stops each get one cached bitmap, under the keys "pokestop1" and
        // "pokestop0", decoded from ic_pokestop1 and ic_pokestop0.
        int lure = brideLorPokestop.hasLure() ? 1 : 0;
        Bitmap bm;
        if (getBitmapFromMemCache("pokestop" + lure) != null) {
            bm = getBitmapFromMemCache("pokestop" + lure);
        } else {
            int resourceID = c.getResources().getIdentifier(
                    "ic_pokestop" + lure,
                    "drawable",
                    c.getPackageName()
            );
            try {
                bm = BitmapFactory.decodeResource(c.getResources(), resourceID).copy(Bitmap.Config.ARGB_8888, true);
                getInstance().addBitmapToMemoryCache("pokestop" + lure, bm);
            } catch (NullPointerException exception) {
                bm = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_pokestop0).copy(Bitmap.Config.ARGB_8888, true);
            }
        }
        return bm;
    }

    public void clearCache() {
        mMemoryCache.evictAll();
        mDescriptorCache.evictAll();
    }

    public void setUsingAltIcons(int useThem)    {
        // Changes only the in-memory value and writes nothing back to preferences; passing -1
        // makes the next check reload the setting from them.
        mAltIcons = useThem;
    }

    public void setUsingOriginalNames(int useThem)    {
        mOriginalNames = useThem;
    }

    public boolean isUsingAltIcons(Context c)    {
        if    (mAltIcons == -1)    {
            mAltIcons = c.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("alticons", 0);
        }

        return mAltIcons == 1;
    }

    public boolean isUsingOriginalNames(Context c)    {
        if    (mOriginalNames == -1)    {
            mOriginalNames = c.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("orinames", 0);
        }

        return mOriginalNames == 1;
    }

}
