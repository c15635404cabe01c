/*
 * Shows the pokemon from the shared controller in a three-column grid, with an ad banner above it,
 * and narrows the grid on every edit of the search field. After each edit the filter walks the
 * controller's whole pokemon map again and replaces the adapter's items with the matches, so
 * nothing from an earlier query is carried over. Each name is taken from either the original or
 * the localized name, following the same icon-cache setting that the scan notifications use. The
 * ad helper is forwarded each lifecycle callback, always ahead of the matching superclass call.
 */
package com.bridelor.activities;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.adapter.PokemonAdapter;
import com.bridelor.cache.IconCache;
import com.bridelor.helpers.AdHelper;
import com.bridelor.models.BrideLorPokemon;

import java.util.ArrayList;

/**
 * Grid of every pokemon, filtered by the name typed in the search field.
 */
public class PokemonListActivity extends BrideLorBaseActivity {

    private AdHelper mAdHelper = new AdHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokemon_list);

        // The banner is loaded into the view with id ilp_adview. That view must be present in
        // activity_pokemon_list, because the cast and the load run before anything else in the
        // screen is set up.
        mAdHelper.loadBanner((ViewGroup) findViewById(R.id.ilp_adview));

        // Asks the controller to load its pokemon before the grid is built, because the search
        // filter below reads getPokemons() from the same singleton.
        BrideLorController.getInstance().loadPokemon(this, false);
        final PokemonAdapter adapter = new PokemonAdapter();
        RecyclerView recycler = (RecyclerView) findViewById(R.id.pokemon_recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        recycler.setAdapter(adapter);

        ((EditText) findViewById(R.id.pokemon_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().toLowerCase();
                // The setting is read again on every edit rather than once, so a change to the
                // naming preference takes effect at the next keystroke.
                boolean original = IconCache.getInstance().isUsingOriginalNames(PokemonListActivity.this);
                ArrayList<BrideLorPokemon> pokemons = new ArrayList<>();
                for (BrideLorPokemon pokemon : BrideLorController.getInstance().getPokemons().values()) {
                    String name = original ? pokemon.getOriginalPokemonName() : pokemon.getLocalizedPokemonName();
                    // Both sides are lowercased, so the match ignores case, and an empty query
                    // matches every name because every string contains "". For example, typing
                    // "CHAR" keeps any name that contains "char".
                    if (name.toLowerCase().contains(query)) {
                        pokemons.add(pokemon);
                    }
                }
                adapter.setItems(pokemons);
            }
        });
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause() and resumed before super.onResume(), so the
        // banner follows the activity's own pause and resume.
        mAdHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mAdHelper.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mAdHelper.onDestroy();
        super.onDestroy();
    }
}
