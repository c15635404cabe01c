/*
 * Keeps recently fetched map results keyed by LatLng and builds lists of points to scan around a
 * location. getEntry returns an entry younger than 45 seconds and drops older ones when they are
 * read; putEntry replaces any entry at the same point. generateScanMap lays out hexagonal rings of
 * points 120 to 139 meters apart around a center. generateSquaredMap returns the southwest and
 * northeast corners of a box around a point.
 */
package com.bridelor.cache;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

public class MapCache {

    private static MapCache sInstance;
    /**
     * Keys match only on LatLng equality, so a point that differs in any decimal misses the cache.
     */
    private static final LinkedHashMap<LatLng, CacheEntry> sMapCache = new LinkedHashMap<>();

    public static MapCache getInstance() {
        if (sInstance == null) {
            sInstance = new MapCache();
        }
        return sInstance;
    }

    public synchronized CacheEntry getEntry(LatLng latLng) {

        if (sMapCache.get(latLng) != null) {
            CacheEntry entry = sMapCache.get(latLng);
            // return the value only if it is not too old
            if (System.currentTimeMillis() - entry.mWhen < 45000) {
                return entry;
            } else {
                sMapCache.remove(latLng);
            }
        }
        return null;
    }

    public synchronized void putEntry(CacheEntry cacheEntry) {
        sMapCache.put(cacheEntry.mLatLng, cacheEntry);
    }

    public ArrayList<LatLng> generateSquaredMap(LatLng loc, int step) {
        ArrayList<LatLng> result = new ArrayList<>();
        // Converts step * 120 meters into degrees on a sphere of radius 6.378E06 m, widening the
        // longitude offset by 1 / cos(latitude); for step 1 the latitude offset is about 0.00108
        // degrees.
        double lngOffset = Math.asin(step * 120 / (6.378E06 * Math.cos(Math.PI * loc.latitude / 180))) * 180 / Math.PI;
        double latOffset = Math.asin(step * 120 / 6.378E06) * 180 / Math.PI;
        double newLat = loc.latitude + latOffset;
        double newSouthLat = loc.latitude - latOffset;
        double newLng = loc.longitude + lngOffset;
        double newSouthLng = loc.longitude - lngOffset;
        // The southwest corner comes first, then the northeast corner.
        result.add(new LatLng(newSouthLat, newSouthLng));
        result.add(new LatLng(newLat, newLng));
        return result;
    }

    public ArrayList<LatLng> generateScanMap(LatLng loc, int steps, int layer_count) {
        // The spacing is 120 m plus a random 0 to 19 m, and it stays fixed for the whole map.
        int distance = (60 * 2) + new Random().nextInt(20);
        return generateScanMap(new ArrayList<LatLng>(), loc, steps, layer_count, distance);
    }

    // adds one hexagonal ring of points per step around the center, recursing outwards
    public ArrayList<LatLng> generateScanMap(ArrayList<LatLng> result, LatLng loc, int steps, int layer_count, int distance) {
        // A ring with layer_count k > 1 adds 6(k - 1) points: one due north of the center passed
        // in, k - 1 along each of bearings 120, 180, 240, 300 and 0, then k - 2 along 60. With
        // steps 2 the public overload yields the center plus 6 points, 7 in all, and with steps 0
        // it yields an empty list.
        if (steps > 0) {
            if (layer_count == 1) {
                result.add(loc);
            } else {
                result.add(translate(loc, 0, distance));
                for (int i = 0; i < layer_count - 1; i++) {
                    LatLng prev = result.get(result.size() - 1);
                    LatLng next = translate(prev, 120, distance);
                    result.add(next);
                }
                for (int i = 0; i < layer_count - 1; i++) {
                    LatLng prev = result.get(result.size() - 1);
                    LatLng next = translate(prev, 180, distance);
                    result.add(next);
                }
                for (int i = 0; i < layer_count - 1; i++) {
                    LatLng prev = result.get(result.size() - 1);
                    LatLng next = translate(prev, 240, distance);
                    result.add(next);
                }
                for (int i = 0; i < layer_count - 1; i++) {
                    LatLng prev = result.get(result.size() - 1);
                    LatLng next = translate(prev, 300, distance);
                    result.add(next);
                }
                for (int i = 0; i < layer_count - 1; i++) {
                    LatLng prev = result.get(result.size() - 1);
                    LatLng next = translate(prev, 0, distance);
                    result.add(next);
                }
                for (int i = 0; i < layer_count - 2; i++) {
                    LatLng prev = result.get(result.size() - 1);
                    LatLng next = translate(prev, 60, distance);
                    result.add(next);
                }
            }
            // Index hexagonal_number(k - 1) equals the count of points placed before ring k, so it
            // selects ring k's first point, and the next ring starts one spacing north of it; for
            // k = 1 it selects the center itself.
            result = generateScanMap(result, result.get(hexagonal_number(layer_count - 1)), steps - 1, layer_count + 1, distance);

        }
        return result;
    }

    private int hexagonal_number(int n) {
        // Counts the points in a filled hexagon of n rings: 0, 1, 7 and 19 for n = 0 to 3.
        return (n == 0 ? 0 : n * 3 * (n - 1) + 1);
    }

    // moves a point by the given distance in meters along the given bearing in degrees
    private LatLng translate(LatLng cur, double bearing, double distance) {
        // Earth radius in kilometers, to match dist_km; bearings are in degrees clockwise from
        // north in this great-circle destination formula.
        double earth = 6378.1;

        double rad_bear = Math.toRadians(bearing);
        double dist_km = distance / 1000;

        double lat1 = Math.toRadians(cur.latitude);
        double lon1 = Math.toRadians(cur.longitude);

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dist_km / earth) +
                Math.cos(lat1) * Math.sin(dist_km / earth) * Math.cos(rad_bear));

        double lon2 = lon1 + Math.atan2(Math.sin(rad_bear) * Math.sin(dist_km / earth) * Math.cos(lat1),
                Math.cos(dist_km / earth) - Math.sin(lat1) *
                        Math.sin(lat2));

        lat2 = Math.toDegrees(lat2);
        lon2 = Math.toDegrees(lon2);

        return new LatLng(lat2, lon2);
    }

}
