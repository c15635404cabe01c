package com.bridelor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridelor.activities.BrideLorActivity;
import com.bridelor.activities.PokemonListActivity;
import com.bridelor.activities.SinglePokemonActivity;
import com.bridelor.cache.IconCache;
import com.bridelor.models.BrideLorPokemon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeciesTest {

    private Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restart();
    }

    /** What a new process starts with: no controller, no species in memory. */
    static void restart() throws Exception {
        Field instance = BrideLorController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BrideLorController.getInstance().getPokemons().clear();
        IconCache.getInstance().setUsingOriginalNames(-1);
    }

    private int column(int number, String column) {
        Cursor c = BrideLorController.getInstance().getDatabase().query("pokemons", new String[]{column},
                "_id = ?", new String[]{String.valueOf(number)}, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private SinglePokemonActivity open(int number) {
        return Robolectric.buildActivity(SinglePokemonActivity.class,
                new Intent(app, SinglePokemonActivity.class).putExtra("number", number)).setup().get();
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(id);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 600, 2000);
        return recycler;
    }

    @Test
    public void drawerRowOpensListAndTapOpensSpecies() throws Exception {
        app.getSharedPreferences("prefs", 0).edit().putString("gemail", "ash@example.com")
                .putLong("update_check", System.currentTimeMillis()).apply();
        ActivityController<BrideLorActivity> mapController = Robolectric.buildActivity(BrideLorActivity.class).setup();
        BrideLorActivity map = mapController.get();
        // the map loads the species on the controller's worker, then hides its splash
        Wait.until(() -> map.findViewById(R.id.splash).getVisibility() == View.GONE);
        laidOut(map, R.id.drawer).getChildAt(0).performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(PokemonListActivity.class.getName(), list.getComponent().getClassName());

        PokemonListActivity activity = Robolectric.buildActivity(PokemonListActivity.class, list).setup().get();
        RecyclerView recycler = laidOut(activity, R.id.pokemon_recycler);
        assertEquals(151, recycler.getAdapter().getItemCount());
        recycler.getChildAt(24).performClick();
        Intent single = shadowOf(app).getNextStartedActivity();
        assertEquals(SinglePokemonActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(25, single.getIntExtra("number", 0));
        SinglePokemonActivity pikachu = Robolectric.buildActivity(SinglePokemonActivity.class, single).setup().get();
        assertEquals("Pikachu", ((TextView) pikachu.findViewById(R.id.pokemon_name)).getText().toString());
        mapController.pause().stop().destroy();
    }

    @Test
    public void nameFilterKeepsMatchingSpeciesOnly() {
        PokemonListActivity activity = Robolectric.buildActivity(PokemonListActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.pokemon_search)).setText("CHAR");
        RecyclerView recycler = laidOut(activity, R.id.pokemon_recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            String name = ((TextView) recycler.getChildAt(i).findViewById(R.id.pokemon_name)).getText().toString();
            assertTrue(name, name.startsWith("Char"));
        }
    }

    @Test
    public void switchesAreStoredAndSurviveARestart() throws Exception {
        SinglePokemonActivity activity = open(25);
        activity.findViewById(R.id.toggle_show_on_map).performClick();
        activity.findViewById(R.id.toggle_bridelor).performClick();
        activity.findViewById(R.id.toggle_force_notification).performClick();
        assertFalse(BrideLorController.getInstance().getPokemons().get(25).isShowable());
        Wait.until(() -> column(25, "show_on_map") == 0 && column(25, "mesh") == 0
                && column(25, "enforce_notification") == 1);

        restart();
        BrideLorController.getInstance().loadPokemon(app, false);
        BrideLorPokemon p = BrideLorController.getInstance().getPokemons().get(25);
        assertFalse(p.isShowable());
        assertFalse(p.isMeshable());
        assertTrue(p.hasEnforceNotification());
        assertTrue(BrideLorController.getInstance().getPokemons().get(26).isShowable());
    }

    @Test
    public void rarityChoiceRecoloursHeaderAndIsStored() throws Exception {
        SinglePokemonActivity activity = open(1);
        activity.findViewById(R.id.rarity_selector).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Legendary", dialog.getListView().getAdapter().getItem(7).toString());
        shadowOf(dialog.getListView()).performItemClick(7);
        assertEquals(7, BrideLorController.getInstance().getPokemons().get(1).getRarity());
        assertEquals(app.getResources().getColor(R.color.legendary),
                ((ColorDrawable) activity.findViewById(R.id.pokemon_header).getBackground()).getColor());
        Wait.until(() -> column(1, "rarity") == 7);

        restart();
        BrideLorController.getInstance().loadPokemon(app, false);
        assertEquals(7, BrideLorController.getInstance().getPokemons().get(1).getRarity());
    }
}
