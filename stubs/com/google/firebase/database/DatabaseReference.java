// Stand-in for Firebase's DatabaseReference: a path in the FirebaseDatabase stand-in.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        // The object is stored as is, not converted to a map or value as Firebase does.
        database.values.put(path, value);
    }
}
