/*
 * Represents a pokemon either as a catalog entry (number, names, rarity, notification flag) or as
 * a sighting built from a CatchablePokemon, which copies its display settings from the matching
 * catalog entry held by BrideLorController. Map icons come from the shared IconCache, or else from
 * drawable resources or a Base64 asset file, as the "icons" preference chooses. getMarkerBitmap
 * renders that icon, a remaining-time label and a rarity background into one bitmap. Expiry is the
 * server timestamp, plus a five-minute local deadline when that timestamp is negative.
 */
package com.bridelor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.CatchablePokemon;
import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.cache.IconCache;
import com.bridelor.helpers.ClientsHelper;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.Interval;

public class BrideLorPokemon extends BrideLorModel {
    /**
     * Static map from id string to Base64 image text, filled from pokeicons.txt on the first
     * fromFpmResource call and shared by every instance. Only lines that split into exactly two
     * parts on ':' are kept.
     */
    private static LinkedHashMap<String, String> sFpmIconResource = new LinkedHashMap<>();

    /**
     * Encounter id of a sighting. It stays 0 for catalog entries made with the first constructor,
     * so their getId returns "0".
     */
    private long mUID = 0;
    private int mId;
    private String mPokemonName;
    private String mLocalizedPokemonName;
    /**
     * Server expiry in ms, negative when unknown. mExpirationCache is 0 when the expiry is known,
     * otherwise a local deadline set by checkExpireTime.
     */
    private long mExpiration;
    private long mExpirationCache;
    private double mLatitude;
    private double mLongitude;
    private boolean mShowable = true;
    private boolean mMeshable = false;
    private boolean mEnforceNotification = false;
    private int mRarity;
    private long mLastSeen;
    private CatchablePokemon mCatchablePokemon;

    /**
     * Catalog constructor: no client, CatchablePokemon, location or expiry is set, so coordinates
     * read 0.0 and the expiration reads 0.
     */
    public BrideLorPokemon(int id, String name, String localizedName, int rarity, boolean enforceNotification) {
        super(TYPE.POKEMON);
        mId = id;
        mPokemonName = name;
        mLocalizedPokemonName = localizedName;
        mRarity = rarity;
        mEnforceNotification = enforceNotification;
    }

    public BrideLorPokemon(ClientsHelper.PokemonGoClient pokemonGoClient, CatchablePokemon catchablePokemon) {
        super(TYPE.POKEMON);
        this.pokemonGoClient = pokemonGoClient;
        mCatchablePokemon = catchablePokemon;
        mId = mCatchablePokemon.getPokemonId().getNumber();
        mLatitude = catchablePokemon.getLatitude();
        mLongitude = catchablePokemon.getLongitude();
        checkExpireTime(catchablePokemon);
        mUID = catchablePokemon.getEncounterId();

        // With a non-empty controller catalog, names, last-seen time, show and mesh flags, rarity
        // and notification flag come from the entry found by this number. With an empty catalog,
        // names stay null and the flags keep their field defaults.
        if (!BrideLorController.getInstance().getPokemons().isEmpty()) {
            BrideLorPokemon p = BrideLorController.getInstance().getPokemons().get(mId);
            mPokemonName = p.getOriginalPokemonName();
            mLocalizedPokemonName = p.getLocalizedPokemonName();
            mLastSeen = p.getLastSeen();
            mShowable = p.isShowable();
            mMeshable = p.isMeshable();
            mRarity = p.getRarity();
            mEnforceNotification = p.hasEnforceNotification();
        }
    }

    public CatchablePokemon getCatchablePokemon() {
        return mCatchablePokemon;
    }

    public int getPokemonNumber() {
        return mId;
    }

    public String getOriginalPokemonName() {
        return mPokemonName;
    }

    public String getLocalizedPokemonName() {
        return mLocalizedPokemonName;
    }

    public int getRarity() {
        return mRarity;
    }

    public boolean isShowable() {
        return mShowable;
    }

    public long getExpirationTimeMs() {
        return mExpiration;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public boolean isMeshable() {
        return mMeshable;
    }

    public boolean hasEnforceNotification() {return mEnforceNotification;}

    public long getLastSeen() {
        return mLastSeen;
    }

    public void setLastSeen(long seen) {
        mLastSeen = seen;
    }

    public void setIsShowable(boolean show) {
        mShowable = show;
    }

    public void setIsMeshable(boolean mesh) {
        mMeshable = mesh;
    }

    public void setRarity(int rarity) {
        mRarity = rarity;
    }

    public Bitmap getPokeIcon(Context context) {
        return getPokeIcon(context, String.valueOf(getPokemonNumber()));
    }

    /**
     * Returns the cached bitmap for id if IconCache has one. Otherwise the "icons" int in the
     * private "prefs" preferences picks the loader: 1 uses the asset table, and 0 or any other
     * value uses drawables. Successful loads are cached, so later calls skip decoding.
     */
    public static Bitmap getPokeIcon(Context context, String id) {
        Bitmap resampledBitmap;
        if (IconCache.getInstance().getBitmapFromMemCache(id) != null) {
            resampledBitmap = IconCache.getInstance().getBitmapFromMemCache(id);
        } else {
            switch (context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("icons", 0)) {
                default:
                case 0:
                    resampledBitmap = fromUri(context, id);
                    break;
                case 1:
                    resampledBitmap = fromFpmResource(context, id);
                    break;
            }
        }
        return resampledBitmap;
    }

    /**
     * Finds the drawable named "ps" followed by id and copies it into a mutable ARGB_8888 bitmap.
     * It then scales the copy to fit 45 dp and caches it under id.
     */
    private static Bitmap fromUri(Context context, String id) {
        int resource = context.getResources().getIdentifier("ps" + id, "drawable", context.getPackageName());
        Bitmap sprite;
        try {
            sprite = BitmapFactory.decodeResource(context.getResources(), resource).copy(Bitmap.Config.ARGB_8888, true);
            sprite = scaleDown(sprite, Utils.dpToPx(45));
            IconCache.getInstance().addBitmapToMemoryCache(id, sprite);
        } catch(NullPointerException e) {
            sprite = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher).copy(Bitmap.Config.ARGB_8888, true);
        }
        return sprite;
    }

    private static Bitmap fromFpmResource(Context context, String id) {
        // The table is loaded only while empty, so a file with no valid lines is read again on
        // every call.
        if (sFpmIconResource.isEmpty()) {
            try {
                String[] newline = Utils.readFromAssets(context, "pokeicons.txt").split("\n");
                for (String aNewline : newline) {
                    String[] comma = aNewline.split(":");
                    if (comma.length == 2) {
                        sFpmIconResource.put(comma[0], comma[1]);
                    }
                }
            } catch (IOException e) {
                // A read failure falls back to drawables for this call and leaves the table empty,
                // so the next call tries the file again.
                return fromUri(context, id);
            }
        }

        // Keys are plain decimal strings such as "25". A missing id falls back to drawables. A
        // found value is Base64-decoded into an image, cached, and used without scaling.
        if (sFpmIconResource.get(id) == null) {
            return fromUri(context, id);
        } else {
            byte[] data = Base64.decode(sFpmIconResource.get(id), Base64.DEFAULT);
            Bitmap sprite  = BitmapFactory.decodeByteArray(data, 0, data.length);
            IconCache.getInstance().addBitmapToMemoryCache(id, sprite);
            return sprite;
        }
    }

    /**
     * Inflates the marker layout, fills its timer text and icon, then renders the view into a new
     * bitmap. If inflation fails, the plain icon is returned instead.
     */
    public Bitmap getMarkerBitmap(Context context, boolean showTimer, boolean showCacheTimer, boolean showRarity){
        Bitmap pokeIcon = getPokeIcon(context);
        View v;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            v = li.inflate(R.layout.pokemon_marker, null);
        } catch (InflateException e) {
            return getPokeIcon(context);
        }

        TextView timer = (TextView) v.findViewById(R.id.timer);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        timer.setText(getExpireTime(context, false));
        icon.setImageBitmap(pokeIcon);

        // Empty text means the expiry has passed, so the label is hidden then, or whenever timers
        // are turned off.
        if (timer.length() == 0 || !showTimer)
            timer.setVisibility(TextView.INVISIBLE);

        // Only the exact value -1 counts here. Other negative timestamps reach the date branch of
        // getExpireTime, get empty text, and are hidden by the check above.
        if(getExpirationTimeMs() == -1 && !showCacheTimer)
            timer.setVisibility(TextView.INVISIBLE);

        // Rarity 0 to 7 each pick a rounded background. Any other value keeps the layout's own
        // background.
        if (showTimer && showRarity) {
            switch (mRarity) {
                case 0:
                    timer.setBackgroundResource(R.drawable.rounded_very_common);
                    break;
                case 1:
                    timer.setBackgroundResource(R.drawable.rounded_common);
                    break;
                case 2:
                    timer.setBackgroundResource(R.drawable.rounded_uncommon);
                    break;
                case 3:
                    timer.setBackgroundResource(R.drawable.rounded_rare);
                    break;
                case 4:
                    timer.setBackgroundResource(R.drawable.rounded_very_rare);
                    break;
                case 5:
                    timer.setBackgroundResource(R.drawable.rounded_special);
                    break;
                case 6:
                    timer.setBackgroundResource(R.drawable.rounded_epic);
                    break;
                case 7:
                    timer.setBackgroundResource(R.drawable.rounded_legendary);
                    break;
            }
        }

        // UNSPECIFIED lets the view take its natural size, and layout and the bitmap then use
        // exactly that size. An unmeasured view reports 0, and createBitmap rejects a zero width
        // or height.
        v.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap bm = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        return bm;
    }

    /**
     * For -1 it returns a placeholder: the string resource when longer is set, ">1min" otherwise.
     * For a future expiry it formats the remaining ms; for example, an expiry 90000 ms ahead
     * passes 90000 to Utils.formatInterval. An expiry at or before now returns an empty string.
     */
    public String getExpireTime(Context context, boolean longer){
        if (getExpirationTimeMs() == -1) {
            if(longer)
                return context.getString(R.string.more_then_default_tth_left);
            else
                return ">1min"; // Replace by default tth value?
        } else {
            DateTime expire = new DateTime(getExpirationTimeMs());
            Instant now = new Instant();
            if (expire.isAfter(now)) {
                Interval interval = new Interval(now, expire);
                return Utils.formatInterval(interval.toDurationMillis());
            }
        }
        return "";
    }

    @Override
    public String getId() {
        return String.valueOf(mUID);
    }

    @Override
    public JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("u", String.valueOf(mUID));
        json.addProperty("p", mId);
        json.addProperty("lt", mLatitude);
        json.addProperty("ln", mLongitude);
        json.addProperty("e", mExpiration);
        return json;
    }

    /**
     * Rarity values outside 0 to 7 use the very_common color, the same as 0.
     */
    public int getRaretyColor(Context context) {
        switch (getRarity()) {
            case 0:
                return context.getResources().getColor(R.color.very_common);
            case 1:
                return context.getResources().getColor(R.color.common);
            case 2:
                return context.getResources().getColor(R.color.uncommon);
            case 3:
                return context.getResources().getColor(R.color.rare);
            case 4:
                return context.getResources().getColor(R.color.very_rare);
            case 5:
                return context.getResources().getColor(R.color.special);
            case 6:
                return context.getResources().getColor(R.color.epic);
            case 7:
                return context.getResources().getColor(R.color.legendary);
            default:
                return context.getResources().getColor(R.color.very_common);
        }
    }

    public void setEnforceNotification(boolean enforceNotification) {mEnforceNotification = enforceNotification;}

    /**
     * Uses one ratio for both sides, so the aspect ratio holds and the longer side equals
     * maxImageSize. For 120x90 with a maximum of 45, the ratio is min(0.375, 0.5) = 0.375, giving
     * 45x34 (33.75 rounded). Smaller images are scaled up.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, false);
    }

    /**
     * Left-pads to three digits: "7" becomes "007" and "42" becomes "042". Longer strings are
     * returned unchanged.
     */
    private static String getNumber(String id) {
        if (id.length() == 1)
            id = "00" + id;
        else if (id.length() == 2)
            id = "0" + id;
        return id;
    }

    public long getCacheExpirationTime() {
        return mExpirationCache;
    }

    /**
     * Clears the cache deadline first, so a later call with a known expiry drops an old deadline.
     * A negative timestamp at t=1000000 ms sets the deadline to 1300000.
     */
    public void checkExpireTime(CatchablePokemon catchablePokemon){
        mExpiration = catchablePokemon.getExpirationTimestampMs();
        mExpirationCache = 0;
        if(mExpiration < 0){
            mExpirationCache = System.currentTimeMillis() + 1000 * 60 * 5;
        }
    }
}
