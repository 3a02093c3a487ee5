// Part of the in-memory Cloud Firestore stand-in (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, firestore.documents(collection).get(id)));
    }

    /** Writes the fields over those stored, creating the document when it does not exist. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Object> stored = firestore.documents(collection).get(id);
        Map<String, Object> merged = stored == null ? new HashMap<String, Object>() : new HashMap<>(stored);
        // Top-level fields replace whole values here; Firestore's merge also merges inside nested
        // maps.
        merged.putAll(data);
        firestore.documents(collection).put(id, merged);
        firestore.changed();
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.documents(collection).remove(id);
        firestore.changed();
        return Tasks.forResult(null);
    }
}
