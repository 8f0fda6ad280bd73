/*
 * Tests DataHelper under Robolectric on three paths: parsing the map answer's JSON into Pokemon
 * objects, refusing an answer that has no pokemon array, and looking up each kind's type and
 * colour through SharedPrefUtil. The type lookup prefers a type stored in the preferences over the
 * built-in one.
 */
package com.alrorix.poketracker.PokemonData;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.alrorix.poketracker.Object.Pokemon;
import com.alrorix.poketracker.Utils.SharedPrefUtil;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    Context context = RuntimeEnvironment.getApplication();
    SharedPrefUtil prefs = new SharedPrefUtil(context);

    @Test
    public void theMapAnswerIsParsedWithTheKindsNames() throws Exception {
        // The answer carries no name, so the expected name Mr. Mime must come from index 122. The
        // numeric pokemonId 122 is expected back as the string "122", while the id stays the
        // string "7".
        List<Pokemon> list = DataHelper.parsePokemons("{\"status\":\"success\",\"pokemon\":[{\"id\":\"7\",\"pokemonId\":122,"
                + "\"latitude\":1.5,\"longitude\":-2.25,\"expiration_time\":1800000000}]}");
        Pokemon p = list.get(0);
        assertEquals("7", p.getID());
        assertEquals("122", p.getPokemonIndexID());
        assertEquals("Mr. Mime", p.getName());
        assertEquals(-2.25, p.getLongitude(), 0);
        // The expiration time is kept exactly as the answer gives it, with no unit conversion:
        // 1800000000 in, 1800000000L out.
        assertEquals(1800000000L, p.getExpirationTime());
    }

    /**
     * A success status alone is not enough: without the pokemon key the parse throws JSONException
     * rather than giving an empty list.
     */
    @Test(expected = JSONException.class)
    public void anAnswerWithoutPokemonIsRefused() throws Exception {
        DataHelper.parsePokemons("{\"status\":\"success\"}");
    }

    @Test
    public void everyKindHasATypeAndAColourAndTheCacheWins() {
        // Color.parseColor throws IllegalArgumentException on a malformed colour string, so this
        // loop fails the test if any index from 1 to 151 lacks a valid colour, even with an empty
        // name.
        for (int id = 1; id <= 151; id++)
            Color.parseColor(DataHelper.getPokemonColorHex(context, prefs, new Pokemon("x", "" + id, "", 0, 0, 0)));
        Pokemon bulbasaur = new Pokemon("x", "1", "Bulbasaur", 0, 0, 0);
        assertEquals("grass", DataHelper.getPokemonType(context, prefs, bulbasaur));
        assertEquals("#78C850", DataHelper.getPokemonColorHex(context, prefs, bulbasaur));
        // Once type "fire" is stored for index 1, the lookup returns it instead of Bulbasaur's
        // built-in "grass".
        prefs.setPokemonType(1, "fire");
        assertEquals("fire", DataHelper.getPokemonType(context, prefs, bulbasaur));
    }
}
