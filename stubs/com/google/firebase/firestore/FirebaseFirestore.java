// Stand-in for Cloud Firestore, which is not served here: a small document store kept in memory
// for the life of the process. Queries are evaluated for real on the stored maps; results come as
// gms Tasks and snapshot events on the main looper, never inside the call, and every write runs
// each live query again and hands its new result to its listener.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Runnable> liveQueries = new ArrayList<>();
    private final Handler mainLooper = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** The documents of a collection by id; ids in order, as Firestore returns them unordered. */
    Map<String, Map<String, Object>> documents(String collection) {
        Map<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            documents = new TreeMap<>();
            collections.put(collection, documents);
        }
        return documents;
    }

    void listen(Runnable liveQuery) {
        liveQueries.add(liveQuery);
        mainLooper.post(liveQuery);
    }

    void changed() {
        for (Runnable liveQuery : liveQueries) {
            mainLooper.post(liveQuery);
        }
    }
}
