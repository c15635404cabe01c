/*
 * Shows one Pokémon's settings screen and writes each change both to the in-memory BrideLorPokemon
 * and to its row in the "pokemons" table. onCreate picks the entry using the "number" intent
 * extra. It fills the header, icon, name and three switches from that entry, and only then
 * attaches the listeners. Switch changes go through onCheckedChanged and rarity taps through
 * onClick. Each handler passes a database update, keyed by the Pokémon number, to the controller's
 * scheduleWork and sets the matching field on the shared mPokemon object.
 */
package com.bridelor.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.cache.IconCache;
import com.bridelor.models.BrideLorPokemon;

import java.util.ArrayList;

public class SinglePokemonActivity extends BrideLorBaseActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private View mHeader, mRarity;
    private ImageView mPokemonImage;
    private TextView mPokemonName;
    private Switch mShowOnMap, mNotifications, mEnforceNotifications;
    private BrideLorPokemon mPokemon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pokemon);

        // The list is loaded here when it is empty, so the lookup below has entries to read.
        if(BrideLorController.getInstance().getPokemons().isEmpty())
            BrideLorController.getInstance().loadPokemon(this, false);

        // The "number" extra selects the entry, and the value 1 is used when the intent carries no
        // such extra. The same object is then read and changed by every handler in this class.
        mPokemon = BrideLorController.getInstance().getPokemons().get(getIntent().getIntExtra("number", 1));

        mHeader = findViewById(R.id.pokemon_header);
        mRarity = findViewById(R.id.rarity_selector);
        mPokemonImage = (ImageView) findViewById(R.id.pokemon_img);
        mPokemonName = (TextView) findViewById(R.id.pokemon_name);
        mShowOnMap = (Switch) findViewById(R.id.toggle_show_on_map);
        mNotifications = (Switch) findViewById(R.id.toggle_bridelor);
        mEnforceNotifications = (Switch) findViewById(R.id.toggle_force_notification);

        // The header colour follows the rarity; the rarity dialog repaints it after each change.
        mHeader.setBackgroundColor(mPokemon.getRaretyColor(this));
        mPokemonImage.setImageBitmap(mPokemon.getPokeIcon(this));
        // The IconCache setting decides the name: the original name when it is on, and the
        // localized name otherwise.
        final String name = IconCache.getInstance().isUsingOriginalNames(this) ? mPokemon.getOriginalPokemonName() : mPokemon.getLocalizedPokemonName();
        mPokemonName.setText(name);
        // The saved states are set before the listeners are attached below, so filling them in
        // does not fire onCheckedChanged and write them back.
        mShowOnMap.setChecked(mPokemon.isShowable());
        mNotifications.setChecked(mPokemon.isMeshable());
        mEnforceNotifications.setChecked(mPokemon.hasEnforceNotification());

        mRarity.setOnClickListener(this);
        mShowOnMap.setOnCheckedChangeListener(this);
        mNotifications.setOnCheckedChangeListener(this);
        mEnforceNotifications.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.toggle_show_on_map:

                // The in-memory flag is set on the line after this call, independently of when
                // scheduleWork runs the database update.
                BrideLorController.getInstance().scheduleWork(new Runnable() {
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("show_on_map", isChecked ? 1 : 0);
                        BrideLorController.getInstance().getDatabase().update("pokemons", contentValues, "_id = ?", new String[]{
                                String.valueOf(mPokemon.getPokemonNumber())
                        });
                    }
                });
                mPokemon.setIsShowable(isChecked);

                break;
            case R.id.toggle_bridelor:

                BrideLorController.getInstance().scheduleWork(new Runnable() {
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("mesh", isChecked ? 1 : 0);
                        BrideLorController.getInstance().getDatabase().update("pokemons", contentValues, "_id =?", new String[]{
                                String.valueOf(mPokemon.getPokemonNumber())
                        });
                    }
                });
                mPokemon.setIsMeshable(isChecked);

                break;

            case R.id.toggle_force_notification:

                BrideLorController.getInstance().scheduleWork(new Runnable() {
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("enforce_notification", isChecked ? 1 : 0);
                        BrideLorController.getInstance().getDatabase().update("pokemons", contentValues, "_id =?", new String[]{
                                String.valueOf(mPokemon.getPokemonNumber())
                        });
                    }
                });
                mPokemon.setEnforceNotification(isChecked);

                break;
            // Ids other than the three switches are ignored.
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rarity_selector:
                // the first entry of the rarity filters is left out of the choices
                String rarity[] = getResources().getStringArray(R.array.rarity_filters);
                ArrayList<String> choices = new ArrayList<>();
                // Example: with four filter strings A, B, C and D, the choices are B, C and D, so
                // dialog position 0 shows B.
                for (int i = 0; i < rarity.length; i++) {
                    if (i != 0)
                        choices.add(rarity[i]);
                }

                rarity = new String[choices.size()];
                for (int i = 0; i < choices.size(); i++)
                    rarity[i] = choices.get(i);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.select_rarity))
                        .setSingleChoiceItems(rarity, mPokemon.getRarity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                mPokemon.setRarity(which);
                                mHeader.setBackgroundColor(mPokemon.getRaretyColor(SinglePokemonActivity.this));

                                BrideLorController.getInstance().scheduleWork(new Runnable() {
                                    @Override
                                    public void run() {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("rarity", which);
                                        BrideLorController.getInstance().getDatabase().update("pokemons", contentValues, "_id =?", new String[]{
                                                String.valueOf(mPokemon.getPokemonNumber())
                                        });
                                    }
                                });
                                // The dialog closes after one pick, so each selection causes a
                                // single header repaint and a single write.
                                dialog.dismiss();
                            }
                        });
                builder.show();

                break;
            default:
                break;
        }
    }
}
