// Part of the in-memory Cloud Firestore stand-in (see FirebaseFirestore), which fails no query.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
