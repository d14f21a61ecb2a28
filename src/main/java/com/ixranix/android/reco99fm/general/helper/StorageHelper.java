package com.ixranix.android.reco99fm.general.helper;

import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.reactivex.Observable;

import java.io.File;

public class StorageHelper {
    private StorageReference mStorageRef;

    public StorageHelper(){
        // Create a storage reference from our app
        mStorageRef = FirebaseStorage.getInstance().getReference();
    }

    /**
     * Emits the download URL of the uploaded file; the storage path is pathName followed directly
     * by the file name, so pathName should end with a separator.
     */
    public Observable<String> createFileObservable(File file, String pathName) {
        // The emitter never calls onComplete, so subscribers only ever get one onNext or one
        // onError.
        return Observable.unsafeCreate(subscriber -> {
            // Create a child reference at pathName + file name
            StorageReference fileNameRef = mStorageRef.child(pathName + file.getName());
            UploadTask uploadTask = fileNameRef.putFile(Uri.fromFile(file));

            // Register observers to listen for when the upload is done or if it fails
            uploadTask.addOnSuccessListener(taskSnapshot -> fileNameRef.getDownloadUrl().addOnSuccessListener(uri -> {
                String image = uri.toString();
                subscriber.onNext(image);
            }));
            uploadTask.addOnFailureListener(subscriber::onError);
        });
    }
}
