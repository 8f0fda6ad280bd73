/*
 * Each public request builds its GET through request(), and an anonymous Answer decides whether
 * the text becomes a Scan or a Pokemon list for the matching receiver. The kind and type tables
 * are loaded lazily into static maps on first lookup and then shared by all callers for the life
 * of the class. getPokemonType and getPokemonColorHex sit in front of those tables with a per-kind
 * cache kept in SharedPrefUtil. Only getPokemonNames rereads its file on every call.
 */
package com.alrorix.poketracker.PokemonData;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alrorix.poketracker.Interface.PokemonReceiver;
import com.alrorix.poketracker.Interface.ScanReceiver;
import com.alrorix.poketracker.Object.Pokemon;
import com.alrorix.poketracker.Object.Scan;
import com.alrorix.poketracker.Utils.SharedPrefUtil;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the server for scans and for the Pokemon around a point, and looks up each kind's name,
 * type and colour in the data shipped with the app (pokemon.csv: index ID, name, type; types.csv:
 * type, colour). Receivers are called on the main thread.
 */
public class DataHelper {

    /**
     * Index ID to {name, type}; null until kind() first runs, then filled once and never
     * refreshed.
     */
    private static Map<String, String[]> kinds;
    /**
     * Type to colour string, filled once by typeColors() under the same class lock as kinds.
     */
    private static Map<String, String> typeColors;

    /** What to do with the server's answer, or with a failure. */
    private abstract static class Answer {
        /**
         * Runs on the main thread; a JSONException thrown here becomes a call to failed().
         */
        abstract void parse(String answer) throws JSONException;

        abstract void failed(Exception ex);
    }

    public static void scanForPokemon(String url, LatLng location, final ScanReceiver receiver) {
        request(url, location, new Answer() {
            @Override
            void parse(String answer) throws JSONException {
                // A missing "status" key makes getString throw JSONException, so the receiver gets
                // onScanFailed instead.
                receiver.onScanComplete(new Scan(new JSONObject(answer).getString("status")));
            }

            @Override
            void failed(Exception ex) {
                receiver.onScanFailed(ex);
            }
        });
    }

    public static void getPokemonList(String url, LatLng location, final PokemonReceiver receiver) {
        request(url, location, new Answer() {
            @Override
            void parse(String answer) throws JSONException {
                // The whole list is parsed before the receiver runs, so a JSON error in one entry
                // fails the request and no partial list is delivered.
                receiver.onReceivePokemons(parsePokemons(answer));
            }

            @Override
            void failed(Exception ex) {
                receiver.onReceivePokemonsFailed(ex);
            }
        });
    }

    /**
     * The map-data answer: {"pokemon": [{"id", "pokemonId", "latitude", "longitude",
     * "expiration_time"}, ...]}.
     */
    static ArrayList<Pokemon> parsePokemons(String answer) throws JSONException {
        // An answer without a "pokemon" array throws here; an empty array yields an empty list.
        JSONArray list = new JSONObject(answer).getJSONArray("pokemon");
        ArrayList<Pokemon> pokemons = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            String indexId = p.getString("pokemonId");
            // The name comes from kind(), so the first Pokemon parsed is what loads pokemon.csv.
            pokemons.add(new Pokemon(p.getString("id"), indexId, kind(indexId)[0],
                    p.getDouble("latitude"), p.getDouble("longitude"), p.getLong("expiration_time")));
        }
        return pokemons;
    }

    /**
     * Sends GET url?lat=..&lng=.. and hands the answer on the main thread. A failed request or an
     * unparsable answer goes to failed() wrapped, so its message starts with the cause's class
     * name, e.g. "org.json.JSONException: ...".
     */
    private static void request(String url, LatLng location, final Answer handler) {
        // Bound to the main looper whatever thread calls request(), so every receiver call lands
        // on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        // Coordinates are written as Java double text: (52.37, 4.89) gives url?lat=52.37&lng=4.89.
        // The url is expected to have no query of its own, since "?lat=" is appended directly.
        String uri = url + "?lat=" + location.latitude + "&lng=" + location.longitude;
        // The string callback runs off the main thread, hence the post below.
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(uri), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(final Exception e, AsyncHttpResponse source, final String answer) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a transport error the answer is never parsed.
                        if (e != null) {
                            handler.failed(new Exception(e));
                            return;
                        }
                        try {
                            // Only JSONException is caught here; any other exception from parse or
                            // from a receiver propagates out of this Runnable on the main thread.
                            handler.parse(answer);
                        } catch (JSONException ex) {
                            handler.failed(new Exception(ex));
                        }
                    }
                });
            }
        });
    }

    public static String getPokemonType(Context context, SharedPrefUtil prefs, Pokemon pokemon) {
        // A non-numeric index ID throws NumberFormatException here, before any lookup.
        int id = Integer.parseInt(pokemon.getPokemonIndexID());
        String type = prefs.getPokemonType(id);
        // An empty preference value means not cached yet; the CSV answer is then stored, so the
        // next call for the same kind skips the table.
        if (type.isEmpty()) {
            type = kind(pokemon.getPokemonIndexID())[1];
            prefs.setPokemonType(id, type);
        }
        return type;
    }

    /** The colour of the kind's type, as "#rrggbb". */
    public static String getPokemonColorHex(Context context, SharedPrefUtil prefs, Pokemon pokemon) {
        int id = Integer.parseInt(pokemon.getPokemonIndexID());
        String hex = prefs.getPokemonColorHex(id);
        if (hex.isEmpty()) {
            // Resolves the type first, which may itself fill the type cache, and then maps it
            // through types.csv.
            hex = typeColors().get(getPokemonType(context, prefs, pokemon));
            prefs.setPokemonColorHex(id, hex);
        }
        return hex;
    }

    /** Name and type of the kind with this index ID. */
    private static synchronized String[] kind(String indexId) {
        // Built while holding the class lock, so concurrent first calls read the file only once.
        if (kinds == null) {
            kinds = new HashMap<>();
            for (String[] row : read("pokemon.csv")) {
                // Columns are 0 index ID, 1 name, 2 type; a repeated index ID keeps the later row.
                kinds.put(row[0], new String[]{row[1], row[2]});
            }
        }
        // An unknown index ID returns null.
        return kinds.get(indexId);
    }

    private static synchronized Map<String, String> typeColors() {
        if (typeColors == null) {
            typeColors = new HashMap<>();
            for (String[] row : read("types.csv")) {
                // Column 0 is the type and column 1 the colour; later duplicates overwrite earlier
                // ones.
                typeColors.put(row[0], row[1]);
            }
        }
        return typeColors;
    }

    /** Kind names by index ID, in index order, as the settings list them. */
    public static Map<String, String> getPokemonNames() {
        // LinkedHashMap keeps the file's row order; a repeated ID keeps its first position but
        // takes the later name.
        Map<String, String> names = new LinkedHashMap<>();
        for (String[] row : read("pokemon.csv")) {
            names.put(row[0], row[1]);
        }
        return names;
    }

    private static ArrayList<String[]> read(String file) {
        ArrayList<String[]> rows = new ArrayList<>();
        // A name without a leading slash resolves relative to DataHelper's package, so the CSV
        // files sit beside this class among the resources.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DataHelper.class.getResourceAsStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A plain split with no quoting: a field containing a comma shifts the columns,
                // and trailing empty fields are dropped.
                rows.add(line.split(","));
            }
        } catch (IOException e) {
            // Rethrown unchecked so that lookups need no throws clause; the message names the
            // file.
            throw new IllegalStateException("Data file " + file + " unreadable", e);
        }
        return rows;
    }
}
