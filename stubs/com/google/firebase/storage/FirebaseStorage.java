// Stand-in for Cloud Storage for Firebase, which is not served here: each object is a file under a
// local folder (the system property ilibrary.storage.dir, by default ilibrary-storage in the temp
// folder), named by its path; its download URL is that file's file: URI. Results come as gms Tasks
// on the main looper.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("ilibrary.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "ilibrary-storage").getPath())));
    }
}
