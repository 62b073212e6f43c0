// Stand-in for Firebase Storage: objects are files under a folder on this machine, the system
// property helloapp.storage.dir (by default <java.io.tmpdir>/helloapp-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File mRoot;

    private FirebaseStorage() {
        mRoot = new File(System.getProperty("helloapp.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "helloapp-storage").getPath()));
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(mRoot, "");
    }
}
