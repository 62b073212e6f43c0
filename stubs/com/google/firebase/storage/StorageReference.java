// Stand-in for Firebase Storage's StorageReference: a path below the FirebaseStorage stand-in's
// folder. Tasks complete on the main thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.File;

public class StorageReference {

    private final File mRoot;
    private final String mPath;

    StorageReference(File root, String path) {
        mRoot = root;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder path = new StringBuilder(mPath);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                path.append(path.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(mRoot, path.toString());
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(uri, new File(mRoot, mPath));
    }

    public Task<Uri> getDownloadUrl() {
        final File file = new File(mRoot, mPath);
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (file.isFile()) {
                    // This gives a file: Uri of the local copy, whereas Firebase Storage gives an
                    // https download URL that carries an access token.
                    source.setResult(Uri.fromFile(file));
                } else {
                    source.setException(new FirebaseException("Object does not exist at location."));
                }
            }
        });
        return source.getTask();
    }
}
