/*
 * Immutable value for one spawn: every field is set once through the constructor and read through
 * getters, and there are no setters.
 */
package com.alrorix.poketracker.Object;

/**
 * One spawn: its own ID, the kind's index ID and name, where it is and when it goes (epoch
 * seconds).
 */
public class Pokemon {

    private final String ID;
    /**
     * Kept as the server's string; DataHelper parses it with Integer.parseInt for the type and
     * colour lookups, so those need a numeric value.
     */
    private final String pokemonIndexID;
    /**
     * Filled by DataHelper.parsePokemons from pokemon.csv, not from the server's answer.
     */
    private final String name;
    private final double latitude;
    private final double longitude;
    private final long expirationTime;

    public Pokemon(String ID, String pokemonIndexID, String name, double latitude, double longitude, long expirationTime) {
        this.ID = ID;
        this.pokemonIndexID = pokemonIndexID;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.expirationTime = expirationTime;
    }

    public String getID() {
        return ID;
    }

    public String getPokemonIndexID() {
        return pokemonIndexID;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getExpirationTime() {
        return expirationTime;
    }
}
