// Part of the in-memory Cloud Firestore stand-in (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, collection, id);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        // Ids here are 20 hex digits; Firestore auto-ids mix all letters too.
        DocumentReference reference = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        reference.set(data, SetOptions.merge());
        return Tasks.forResult(reference);
    }
}
