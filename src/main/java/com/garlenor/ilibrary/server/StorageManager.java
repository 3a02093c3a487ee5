/*
 * Stores and removes JPEG images in Firebase Storage under per-user folders,
 * images/libraries/<uid> and images/books/<uid>, each file named by the caller's name plus ".jpg".
 * getInstance creates the single instance and, in the same step, sets the static references to the
 * root, images, libraries and books folders. Uploads take an ImageView's bitmap or a Bitmap,
 * compress it, put the bytes, then fetch the download URL and report it through
 * OnTaskUploadListener; deletes report through OnCompleteListener. Each public upload and delete
 * method reads the signed-in user's uid from FirebaseAuth.
 */
package com.garlenor.ilibrary.server;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class StorageManager {
    public static final String TAG = StorageManager.class.getSimpleName();

    /**
     * The folder references are static but assigned only here, right after the first instance is
     * created; since the constructor is private, any caller holding an instance sees them set.
     */
    public static synchronized StorageManager getInstance() {
        if (instance == null)
            synchronized (StorageManager.class) {
                if (instance == null) {
                    instance = new StorageManager();

                    mStorage = FirebaseStorage.getInstance().getReference();
                    mImagesRef = mStorage.child(IMAGES_FOLDER);
                    mLibraryRef = mImagesRef.child(LIBRARIES_FOLDER);
                    mBookRef = mImagesRef.child(BOOKS_FOLDER);
                }
            }
        return instance;
    }

    private static StorageManager instance;

    private StorageManager() {
    }

    public static final String MAIN_URL = "http://storage-host.example/iEvent/venditore/";

    public static final String IMAGES_FOLDER = "images";
    public static final String LIBRARIES_FOLDER = "libraries";
    public static final String BOOKS_FOLDER = "books";

    private static StorageReference mStorage;
    private static StorageReference mImagesRef;
    private static StorageReference mLibraryRef;
    private static StorageReference mBookRef;


    /**
     * Turns on the view's drawing cache, then passes on the Bitmap held by its drawable; the
     * drawable must be a BitmapDrawable or the cast throws ClassCastException.
     */
    private void uploadImage(ImageView imageView, StorageReference folder, String name, final OnTaskUploadListener onTaskUploadListener) {
        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache();

        uploadImageBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap(), folder, name, onTaskUploadListener);
    }

    /**
     * Compresses at JPEG quality 100, the highest, into memory and uploads the bytes to
     * folder/name.jpg, replacing any file already at that path.
     */
    private void uploadImageBitmap(Bitmap bitmap, StorageReference folder, String name, final OnTaskUploadListener onTaskUploadListener) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        final StorageReference child = folder.child(name + ".jpg");
        UploadTask uploadTask = child.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception e) {
                // Handle unsuccessful uploads
                if (onTaskUploadListener != null)
                    onTaskUploadListener.onError(e);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // A second request fetches the download URL of the stored file; the listener gets
                // onComplete only when both the upload and this request succeed, otherwise onError
                // with the exception that stopped the chain.
                child.getDownloadUrl().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if (task.isSuccessful()) {
                            if (onTaskUploadListener != null) {
                                String url = task.getResult().toString();
                                onTaskUploadListener.onComplete(url);
                            }
                        } else {
                            if (onTaskUploadListener != null)
                                onTaskUploadListener.onError(task.getException());
                        }
                    }
                });
            }
        });
    }

    private void downloadImage(String name, final OnTaskUploadListener onTaskUploadListener) {
        File localFile = null;
        try {
            localFile = File.createTempFile("images", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        mImagesRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Local temp file has been created
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    /**
     * Deletes folder/name.jpg, the same path uploadImageBitmap writes, so the name passed must
     * match the one used for the upload.
     */
    private void deleteImage(StorageReference folder, String name, final OnCompleteListener onCompleteListener) {
        StorageReference fileRef = folder.child(name + ".jpg");
        fileRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (onCompleteListener != null)
                    onCompleteListener.onComplete();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (onCompleteListener != null)
                    onCompleteListener.onError(exception);
            }
        });
    }

    /**
     * Stores under images/libraries/<uid>; it needs a signed-in user, since getCurrentUser
     * supplies the uid and returns null when nobody is signed in.
     */
    public void uploadImageLibrary(ImageView imageView, String name, final OnTaskUploadListener onTaskUploadListener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        uploadImage(imageView, mLibraryRef.child(user.getUid()), name, onTaskUploadListener);
    }

    public void deleteImageLibrary(String name, final OnCompleteListener onCompleteListener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        deleteImage(mLibraryRef.child(user.getUid()), name, onCompleteListener);
    }

    public void uploadImageBook(ImageView imageView, String name, final OnTaskUploadListener onTaskUploadListener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        uploadImage(imageView, mBookRef.child(user.getUid()), name, onTaskUploadListener);
    }

    /**
     * Same folder as uploadImageBook but takes a Bitmap directly, skipping the ImageView drawing
     * cache.
     */
    public void uploadImageBookBitmap(Bitmap bitmap, String name, final OnTaskUploadListener onTaskUploadListener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        uploadImageBitmap(bitmap, mBookRef.child(user.getUid()), name, onTaskUploadListener);
    }

    /**
     * Removes images/books/<uid>/name.jpg for the signed-in user.
     */
    public void deleteImageBook(String name, final OnCompleteListener onCompleteListener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        deleteImage(mBookRef.child(user.getUid()), name, onCompleteListener);
    }

    /**
     * onComplete receives the download URL as a string; onError receives the exception from the
     * upload or from the URL request.
     */
    public interface OnTaskUploadListener {
        void onComplete(String downloadUrl);

        void onError(Exception e);
    }

    public interface OnCompleteListener {
        void onComplete();

        void onError(Exception e);
    }
}
