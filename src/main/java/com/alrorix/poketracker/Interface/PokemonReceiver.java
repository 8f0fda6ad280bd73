/*
 * Callback for DataHelper.getPokemonList: exactly one of its two methods runs for each request,
 * always on the main thread.
 */
package com.alrorix.poketracker.Interface;

import com.alrorix.poketracker.Object.Pokemon;

import java.util.ArrayList;

public interface PokemonReceiver {
    void onReceivePokemons(ArrayList<Pokemon> pokemons);

    void onReceivePokemonsFailed(Exception ex);
}
