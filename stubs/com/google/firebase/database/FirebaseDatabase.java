// Stand-in for Firebase's realtime database (not served): one instance that keeps each value
// under its full path, e.g. "pokemon/pokemon42", where it can be read back.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** What setValue stored, by path. */
    public final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    /**
     * Works without a FirebaseApp being set up, which the real getInstance requires.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
