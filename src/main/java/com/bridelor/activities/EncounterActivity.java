/*
 * Shows the details of one map pokemon, found by the "id" intent extra: its moves, individual
 * stats, overall percentage, size and street address, plus a banner ad. The lookup and the network
 * encounter run on the controller's worker, and every view change goes back through runOnUiThread.
 * The layout is only set once data has arrived; until then only a progress dialog shows. Any
 * failure ends in a dialog whose OK button closes the activity.
 */
package com.bridelor.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.encounter.EncounterResult;
import com.norlevik.pogojavaapi.pokegoapi.util.PokeCallback;
import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.cache.IconCache;
import com.bridelor.helpers.AdHelper;
import com.bridelor.helpers.MarkerLoader;
import com.bridelor.models.BrideLorPokemon;

import java.math.BigDecimal;

public class EncounterActivity extends BrideLorBaseActivity {

    /**
     * Key passed to MarkerLoader.findPokemonById; null means no extra was given and the screen
     * closes through the failure dialog.
     */
    private String id;
    /**
     * Created only when an id is present, so it stays null on the early-return path of onCreate.
     */
    private ProgressDialog progressDialog;

    private ViewGroup mAdView;
    private AdHelper mAdHelper = new AdHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("id");
        if(id == null) {
            showPokemonGoneDialog(getString(R.string.pokemon_fetch_failed));
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        startEncounter(0);
    }

    /**
     * Makes attempt number retry, starting at 0. If move data comes back as MOVE_UNSET, the
     * callback waits one second and calls this again with retry + 1. Attempts 0, 1, 2 and 3 can
     * run, four in all, before the fetch-failed dialog is shown. A pokemon no longer in the marker
     * loader gives the gone dialog instead.
     */
    private void startEncounter(int retry) {
        BrideLorController.getInstance().scheduleWork(new Runnable() {
            @Override public void run() {
                final BrideLorPokemon brideLorPokemon = MarkerLoader.getInstance().findPokemonById(id);
                if(brideLorPokemon == null) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            progressDialog.dismiss();
                            showPokemonGoneDialog(getString(R.string.gone));
                        }
                    });
                } else {
                    brideLorPokemon.getCatchablePokemon().encounterPokemon(new PokeCallback<EncounterResult>() {
                        @Override public void onResponse(final EncounterResult encounterResult) {
                            String m1 = encounterResult.getPokemonData().getMove1().name();
                            // Move data not available yet, retry a few times
                            if(m1.equals("MOVE_UNSET")) {
                                try {
                                    // This sleep blocks the thread that delivered the encounter
                                    // callback, not the UI thread, for the second before the next
                                    // attempt.
                                    Thread.sleep(1000);
                                } catch (InterruptedException ignored){}
                                if(retry < 3) {
                                    startEncounter(retry + 1);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            progressDialog.dismiss();
                                            showPokemonGoneDialog(getString(R.string.pokemon_fetch_failed));
                                        }
                                    });
                                }

                                return;
                            }

                            // Turns the enum name into readable text. For example "ICE_BEAM"
                            // becomes "ice beam" and then "Ice beam", with only the first letter
                            // uppercased.
                            m1 = m1.replace("_"," ").toLowerCase();
                            m1 = m1.substring(0, 1).toUpperCase() + m1.substring(1);

                            String m2 = encounterResult.getPokemonData().getMove2().name();
                            m2 = m2.replace("_"," ").toLowerCase();
                            m2 = m2.substring(0, 1).toUpperCase() + m2.substring(1);

                            final int stamina = encounterResult.getPokemonData().getIndividualStamina();
                            final int attack = encounterResult.getPokemonData().getIndividualAttack();
                            final int defense = encounterResult.getPokemonData().getIndividualDefense();
                            Utils.log(encounterResult.getCaptureProbability().toString());
                            // The reverse geocode runs here on the callback thread, before the UI
                            // runnable, so the UI thread does no lookup work.
                            final String location = Utils.getAddressFromLatLng(EncounterActivity.this, new LatLng(brideLorPokemon.getLatitude(), brideLorPokemon.getLongitude()));
                            // The preference in IconCache picks between the original and the
                            // localized name.
                            final String name = IconCache.getInstance().isUsingOriginalNames(EncounterActivity.this) ? brideLorPokemon.getOriginalPokemonName() : brideLorPokemon.getLocalizedPokemonName();
                            // Copies into final locals because the anonymous UI runnable can only
                            // capture effectively final variables, and m1 and m2 were reassigned
                            // above.
                            final String finalM1 = m1;
                            final String finalM2 = m2;
                            final float height = encounterResult.getPokemonData().getHeightM();
                            final float weight = encounterResult.getPokemonData().getWeightKg();

                            runOnUiThread(new Runnable() {

                                @Override public void run() {
                                    try {
                                        // dismiss can throw IllegalArgumentException when the
                                        // dialog's window is no longer attached, for example after
                                        // the activity has gone; the error is ignored so the
                                        // content still gets set.
                                        progressDialog.dismiss();
                                    }catch (IllegalArgumentException ignored){}

                                    // The layout is set only now, so none of the findViewById
                                    // calls below could find their views before the data arrived.
                                    setContentView(R.layout.activity_encounter);

                                    mAdView = (ViewGroup) findViewById(R.id.encounter_adview);
                                    mAdHelper.loadBanner(mAdView);

                                    ImageView pokemonIcon = (ImageView)findViewById(R.id.pokemon_img);

                                    TextView pokemonName = (TextView)findViewById(R.id.pokemon_name);
                                    TextView pokemonLocation = (TextView)findViewById(R.id.pokemon_location);
                                    TextView pokemonMoveOne = (TextView)findViewById(R.id.move_one);
                                    TextView pokemonMoveTwo = (TextView)findViewById(R.id.move_two);

                                    TextView pokemonStamina = (TextView)findViewById(R.id.stamina);
                                    TextView pokemonAttack = (TextView)findViewById(R.id.attack);
                                    TextView pokemonIV = (TextView)findViewById(R.id.iv);
                                    TextView pokemonDefense = (TextView)findViewById(R.id.defense);

                                    TextView pokemonHeight = (TextView)findViewById(R.id.height);
                                    TextView pokemonWeight = (TextView)findViewById(R.id.weight);
                                    int rarityColor = brideLorPokemon.getRaretyColor(EncounterActivity.this);

                                    findViewById(R.id.banner_header).setBackgroundColor(rarityColor);
                                    findViewById(R.id.pokemon_header).setBackgroundColor(rarityColor);
                                    findViewById(R.id.separator_one).setBackgroundColor(rarityColor);
                                    findViewById(R.id.separator_three).setBackgroundColor(rarityColor);

                                    pokemonIcon.setImageBitmap(brideLorPokemon.getPokeIcon(EncounterActivity.this));
                                    pokemonName.setText(name);
                                    pokemonLocation.setText(location);
                                    pokemonMoveOne.setText(finalM1);
                                    pokemonMoveTwo.setText(finalM2);
                                    pokemonStamina.setText(String.valueOf(stamina));
                                    pokemonAttack.setText(String.valueOf(attack));
                                    pokemonDefense.setText(String.valueOf(defense));
                                    // Sums the three stats and scales by 45 with integer division,
                                    // truncating the result. For example 15 + 10 + 5 = 30 gives
                                    // 3000 / 45 = 66, shown as "66%", while a sum of 45 gives
                                    // "100%".
                                    pokemonIV.setText(String.valueOf((stamina + attack + defense) * 100 / 45) + "%");
                                    pokemonHeight.setText(String.valueOf(round(height, 2)) + " mt");
                                    pokemonWeight.setText(String.valueOf(round(weight,2)) + " kg");
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the message with one OK button that closes the activity. If the window token is no
     * longer valid, such as when the activity is finishing, the activity just finishes without a
     * dialog.
     */
    public void showPokemonGoneDialog(String message) {
        try {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bridelor_hey))
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EncounterActivity.this.finish();
                    }
                })
                    .show();
        } catch(WindowManager.BadTokenException e) {
            finish();
        }
    }

    /**
     * Rounds half up to decimalPlace digits. Going through Float.toString keeps the short decimal
     * form, so 1.235f becomes "1.235" and rounds to 1.24, instead of using the float's longer
     * binary expansion.
     */
    public static float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace,BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    @Override
    public void onDestroy() {
        mAdHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mAdHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mAdHelper.onResume();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mAdHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
