// Stand-in for Firebase Storage FirebaseStorage: the bucket is the folder <java.io.tmpdir>/firebase-storage.
package com.google.firebase.storage;

import java.io.File;

public final class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
    }
}
