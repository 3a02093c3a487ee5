// Part of the in-memory Cloud Firestore stand-in (see FirebaseFirestore): writes always merge.
package com.google.firebase.firestore;

public class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() {
        return MERGE;
    }
}
