// Stand-in for Firebase's StorageReference, for running the app under Robolectric: a path in the
// stand-in storage that a file can be uploaded to.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String seg : pathString.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return new StorageReference(storage, sb.toString());
    }

    /**
     * Uploads the file: or content: Uri (read later, on the main thread). Success gives a TaskSnapshot
     * whose download URL is a file: URI of the kept copy; a Uri that can't be read fails the task.
     */
    public UploadTask putFile(final Uri uri) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (path.isEmpty()) throw new IOException("Can't upload to the root of the storage.");
                    byte[] data = read(uri);
                    source.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(storage.save(path, data))));
                } catch (Exception e) {
                    source.setException(new IOException("Upload of " + uri + " to " + path + " failed: " + e.getMessage(), e));
                }
            }
        });
        return new UploadTask(source.getTask());
    }

    private static byte[] read(Uri uri) throws IOException {
        InputStream in;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            Context context;
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IOException("No application to open " + uri + " with", e);
            }
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("Nothing at " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
