/*
 * Shows a grid of Pokémon rows in a RecyclerView, seeded from the controller's map of Pokémon and
 * replaceable through setItems. Each row is a PokemonHolder that draws the icon and a name picked
 * by the IconCache original-names setting. A tap on a row opens SinglePokemonActivity with that
 * Pokémon's number as the "number" extra. mItems is the only list read by the binding, counting
 * and id methods, so it alone decides what is drawn.
 */
package com.bridelor.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.activities.SinglePokemonActivity;
import com.bridelor.cache.IconCache;
import com.bridelor.models.BrideLorPokemon;

import java.util.ArrayList;
import java.util.List;

public class PokemonAdapter
        extends RecyclerView.Adapter<PokemonAdapter.PokemonHolder> {

    private static final BrideLorController sController = BrideLorController.getInstance();
    private final ArrayList<BrideLorPokemon> mPokemons = new ArrayList<>();
    private final ArrayList<BrideLorPokemon> mItems = new ArrayList<>();

    public PokemonAdapter() {
        // Row order follows the values() iteration order of the controller's map, and both lists
        // start as the same set of references.
        mPokemons.addAll(sController.getPokemons().values());
        mItems.addAll(mPokemons);
    }

    /**
     * Copies the given elements, so later changes to the caller's list are not shown until the
     * next call; notifyDataSetChanged then redraws every row.
     */
    public void setItems(List<BrideLorPokemon> pokemons) {
        mItems.clear();
        mItems.addAll(pokemons);
        notifyDataSetChanged();
    }

    @Override
    public PokemonHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(
                        R.layout.row_pokemon_grid,
                        parent,
                        false
                );
        return new PokemonHolder(view);
    }


    @Override
    public void onBindViewHolder(PokemonHolder holder, int position) {
        BrideLorPokemon pokemon = mItems.get(position);
        holder.bindPokemon(pokemon);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The Pokémon number is used as the row id.
        return mItems.get(position).getPokemonNumber();
    }

    public static class PokemonHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private BrideLorPokemon mPokemon;
        private ImageView mPokemonImage;
        private TextView mPokemonName;

        public PokemonHolder(View itemView) {
            super(itemView);
            mPokemonImage = (ImageView)itemView.findViewById(R.id.pokemon_img);
            mPokemonName = (TextView)itemView.findViewById(R.id.pokemon_name);
            // The whole row takes clicks; onClick reads mPokemon from the latest bindPokemon call,
            // which matters because RecyclerView reuses holders for other positions.
            itemView.setOnClickListener(this);
        }

        public void bindPokemon(BrideLorPokemon pokemon) {
            mPokemon = pokemon;
            mPokemonImage.setImageBitmap(pokemon.getPokeIcon(itemView.getContext()));
            // A stored setting of 1 picks the original name, and any other value picks the
            // localized one.
            String name = IconCache.getInstance().isUsingOriginalNames(itemView.getContext()) ? pokemon.getOriginalPokemonName() : pokemon.getLocalizedPokemonName();
            mPokemonName.setText(name);
        }

        @Override
        public void onClick(View view) {
            Utils.log("starting single pokè " + mPokemon.getPokemonNumber());
            Intent pokeIntent = new Intent(view.getContext(), SinglePokemonActivity.class);
            pokeIntent.putExtra("number", mPokemon.getPokemonNumber());
            view.getContext().startActivity(pokeIntent);
        }
    }
}
