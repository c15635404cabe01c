package com.bridelor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BrideLorDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bridelor.db";
    /**
     * Changing this runs onUpgrade, which drops all stored settings and last-seen times.
     */
    private static final int DATABASE_VERSION = 6;
    public static final String TABLE_POKEMONS = "pokemons";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LAST_SEEN = "last_seen";
    public static final String COLUMN_SHOW_ON_MAP = "show_on_map";
    public static final String COLUMN_MESH = "mesh";
    public static final String COLUMN_RARITY = "rarity";
    /**
     * Column order in DATABASE_CREATE fixes the indexes that loadPokemon reads by position.
     */
    public static final String COLUMN_ENFORCE_NOTIFICATION = "enforce_notification";


    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_POKEMONS
            + "( " + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_NUMBER + " integer, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_LAST_SEEN + " integer, "
            + COLUMN_SHOW_ON_MAP + " integer, "
            + COLUMN_MESH + " integer, "
            + COLUMN_RARITY + " integer, "
            + COLUMN_ENFORCE_NOTIFICATION + " integer);";

    public BrideLorDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Any version change drops and recreates the table. loadPokemon then reseeds it because it is
     * empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POKEMONS);
        onCreate(db);
    }
}
