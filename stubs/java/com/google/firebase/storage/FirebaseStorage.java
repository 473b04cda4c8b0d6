// Stand-in for Firebase's FirebaseStorage, for running the app under Robolectric: uploaded files are
// kept in a temporary folder (deleted when the JVM exits) and their download URL is a file: URI.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private File folder;
    private int uploads;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /**
     * Keeps data as the object at path and returns the copy. Each upload gets its own folder, so a new
     * upload to the same path has a new address (as Firebase's new download token does) and an image
     * cache keyed by address shows the new picture.
     */
    synchronized File save(String path, byte[] data) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("firebase-storage").toFile();
            folder.deleteOnExit();
        }
        File file = new File(new File(folder, String.valueOf(++uploads)), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        List<File> made = new ArrayList<>();   // registered top-down, so deleted bottom-up
        for (File f = file; !f.equals(folder); f = f.getParentFile()) made.add(0, f);
        for (File f : made) f.deleteOnExit();
        return file;
    }
}
