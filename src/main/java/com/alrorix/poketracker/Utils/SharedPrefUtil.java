/*
 * Wraps the app's default SharedPreferences. It holds a few boolean flags, a hue, hex string and
 * type string per numeric id, and a set of suppressed notifications. It can also export or import
 * every stored entry through Java serialization. The constructor opens one editor, and all setters
 * and the import share it. Setters apply asynchronously, while the import commits synchronously.
 * Export writes the whole getAll map to a file. Import reads the map back through a stream limited
 * to an allow-list of classes, clears the editor, then puts each entry again according to its
 * runtime type.
 */
package com.alrorix.poketracker.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedPrefUtil {

    private final String TAG = "Shared Pref util";
    private final static String PREF_SUPPRESS_NOTIFICATIONS = "filterNotifications";
    private final static String PREF_SIDEBAR_ON = "sidebar";
    private final static String PREF_NOTIFICATIONS_ON = "enableNotifications";
    private final static String PREF_ALWAYS_ON = "alwayson";
    private final static String PREF_WELCOM = "showWelcomes";
    /**
     * Only these class names may be resolved while reading a preferences file. Any other class in
     * the stream raises InvalidClassException before anything is put. Number is listed because the
     * boxed numeric classes name it as their serializable superclass in the stream.
     */
    private final static Set<String> PREF_FILE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Number",
            "java.lang.String"));

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context mContext;

    /**
     * The editor is created once and kept, so edits staged through it build up across calls until
     * an apply or commit writes them.
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPrefUtil(final Context context) {
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = prefs.edit();
    }

    /**
     * Returns null rather than an empty list when the key is absent. The list order follows the
     * stored set's iteration order.
     */
    public List<String> getSuppressedNotifications() {
        List<String> notificationsValues = null;
        if (prefs.contains(PREF_SUPPRESS_NOTIFICATIONS)) {
            Set<String> notifications = prefs.getStringSet(PREF_SUPPRESS_NOTIFICATIONS, null);
            if (notifications != null) {
                notificationsValues = new ArrayList<String>();
                for (String s : notifications) {
                    notificationsValues.add(s);
                }
            }
        }
        return notificationsValues;
    }

    public boolean getAutoShowSidebar() {
        return prefs.getBoolean(PREF_SIDEBAR_ON, false);
    }

    public boolean getAlwaysOn() {
        return prefs.getBoolean(PREF_ALWAYS_ON, false);
    }

    public boolean getNotificationsOn() {
        // Notifications default to on when never set, whereas the sidebar and always-on flags
        // default to off.
        return prefs.getBoolean(PREF_NOTIFICATIONS_ON, true);
    }

    /**
     * Keys are built by concatenation, so id 25 reads "POKEMON25". The hex and type accessors use
     * their own prefixes, so the three values per id never share a key. An unset hue reads as 0.
     */
    public float getPokemonColor(int id) {
        return prefs.getFloat("POKEMON" + id, 0);
    }

    public void setPokemonColor(int id, float pokemonHue) {
        editor.putFloat("POKEMON" + id, pokemonHue).apply();
    }

    public String getPokemonColorHex(int id) {
        return prefs.getString("POKEMONHEX" + id, "");
    }

    public void setPokemonColorHex(int id, String pokemonHex) {
        editor.putString("POKEMONHEX" + id, pokemonHex).apply();
    }

    public String getPokemonType(int id) {
        return prefs.getString("POKEMONTYPE" + id, "");
    }

    public void setPokemonType(int id, String t) {
        editor.putString("POKEMONTYPE" + id, t).apply();
    }


    /**
     * Reads true until finishWelcomScreen has stored false.
     */
    public boolean getWelcomScreen() {
        return prefs.getBoolean(PREF_WELCOM, true);
    }

    public void finishWelcomScreen() {
        editor.putBoolean(PREF_WELCOM, false).apply();
    }

    public boolean saveSharedPreferencesToFile(File dst) {
        boolean res = false;
        ObjectOutputStream output = null;
        // Writing goes ahead only if dst does not exist or was deleted. If the delete fails, the
        // method returns false without opening the file.
        if (!dst.exists() || (dst.exists() && dst.delete())) {
            try {
                output = new ObjectOutputStream(new FileOutputStream(dst));
                // The whole preference map is written as one object, so its value types must be on
                // the allow-list for loadSharedPreferencesFromFile to accept the file.
                output.writeObject(prefs.getAll());
                // A failure while flushing or closing sets the result back to false.
                res = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    res = false;
                }
            }
        }

        return res;
    }

    public boolean loadSharedPreferencesFromFile(File src) {
        boolean res = false;
        FileInputStream file = null;
        ObjectInputStream input = null;
        try {
            file = new FileInputStream(src);
            input = new ObjectInputStream(file) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Called for each class descriptor the stream names, including superclasses. A
                    // disallowed class is rejected before it is loaded.
                    if (!PREF_FILE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unsupported class in preferences file");
                    }
                    return super.resolveClass(desc);
                }
            };

            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            // The clear is staged on the shared editor only once the file has been read, so a
            // failed read leaves no pending clear for the next setter's apply. Stored values change
            // only when commit runs after every entry has been put.
            editor.clear();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (v instanceof Boolean) {
                    editor.putBoolean(key, ((Boolean) v).booleanValue());
                } else if (v instanceof Float) {
                    editor.putFloat(key, ((Float) v).floatValue());
                } else if (v instanceof Integer) {
                    editor.putInt(key, ((Integer) v).intValue());
                } else if (v instanceof Long) {
                    editor.putLong(key, ((Long) v).longValue());
                } else if (v instanceof String) {
                    editor.putString(key, ((String) v));
                } else if (v instanceof Set<?> ) {
                    editor.putStringSet(key, ((Set<String>) v));
                } else {
                    // A value of another allowed type, such as a nested HashMap, is logged and
                    // skipped, and the remaining entries still load.
                    Log.v(TAG, "Could not load pref: " + key + " | " + v.getClass());
                }
            }
          // The clear and all puts reach storage together in one synchronous write.
          editor.commit();
          res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } finally {
          try {
            // Closing the object stream also closes the file stream it wraps. The file stream is
            // closed directly only when the ObjectInputStream constructor itself threw, for
            // example on a file without a valid stream header.
            if (input != null) {
              input.close();
            } else if (file != null) {
              file.close();
            }
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }

        return res;
    }
}
