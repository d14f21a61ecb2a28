// Stands in for StorageReference (com.google.firebase:firebase-storage).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.StubServer;

import org.json.JSONObject;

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
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(StubServer.inBackground(() -> {
            try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                    : StubServer.app().getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // The whole file is read into memory and sent in one request, where the library
                // uploads in resumable chunks.
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                StubServer.Response response = StubServer.request("PUT", "/stub/storage/" + Uri.encode(path, "/"),
                        "application/octet-stream", bytes.toByteArray());
                if (response.code != 200) throw new FirebaseException("Upload failed: HTTP " + response.code);
                storage.downloadUrls.put(path, new JSONObject(response.text()).getString("downloadUrl"));
                return new UploadTask.TaskSnapshot();
            } catch (IOException e) {
                throw new FirebaseException("Upload failed: " + e.getMessage(), e);
            }
        }));
    }

    public Task<Uri> getDownloadUrl() {
        return StubServer.later(() -> {
            // A URL is known only for files put through this FirebaseStorage, while the library
            // asks the server and so finds any stored file.
            String url = storage.downloadUrls.get(path);
            if (url == null) throw new FirebaseException("Object does not exist at location: " + path);
            return Uri.parse(url);
        });
    }
}
