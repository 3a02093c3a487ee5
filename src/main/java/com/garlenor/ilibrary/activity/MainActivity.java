/*
 * Single-activity shell. The two buttons clear the back stack and put the book list or the library
 * list at the root of the container, while replaceCurrentFragmentWithRecycle pushes other screens
 * so Back returns to them. It also brokers results from other apps: a fragment passes a callback
 * to scanBarCode or getImage, the callback is kept in a field, and onActivityResult routes the
 * answer to it by request code. Only the latest callback of each kind is kept, so a second request
 * of the same kind replaces the first.
 */
package com.garlenor.ilibrary.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.fragments.BookListFragment;
import com.garlenor.ilibrary.fragments.LibraryListFragment;
import com.garlenor.ilibrary.model.GFFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hosts every screen in its container: the book list or the library list at the root, the other
 * screens on the back stack. It also runs the barcode scan and the image pick for the fragments.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes that let onActivityResult tell a scan result from an image pick.
     */
    private static final int REQUEST_BARCODE = 8101;
    private static final int REQUEST_IMAGE = 8102;

    public interface BarcodeInterface {
        void onBarcodeFound(String barcode);

        void onCancel(String message);
    }

    public interface ImageInterface {
        void onImageReceived(Bitmap bitmap, String imagePath);

        void onCancel();
    }

    /**
     * Set only by showBooks, so setFilter reaches the book list created most recently, even while
     * the library list is at the root.
     */
    private BookListFragment mBookListFragment;
    private BarcodeInterface mBarcodeCallback;
    private ImageInterface mImageCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.buttonBooks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBooks();
            }
        });
        findViewById(R.id.buttonLibraries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(LibraryListFragment.newInstance());
            }
        });

        // The list is added only on a first start; after recreation the restored fragment stays,
        // and mBookListFragment stays null until showBooks runs again.
        if (savedInstanceState == null)
            showBooks();
    }

    private void showBooks() {
        mBookListFragment = BookListFragment.newInstance();
        showList(mBookListFragment);
    }

    private void showList(Fragment fragment) {
        // Pops every back-stack entry first, so the new root has nothing under it and Back from it
        // leaves the activity.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void replaceCurrentFragmentWithRecycle(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Hands the filter to the book list and returns to it.
     */
    public void setFilter(GFFilter filter) {
        if (mBookListFragment != null)
            mBookListFragment.setFilter(filter);
        // Pops only the top back-stack entry; with the filter screen pushed over the book list,
        // this returns to the list.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Asks the barcode scanner app for a scan; without one the callback gets the error's message.
     */
    public void scanBarCode(BarcodeInterface callback) {
        mBarcodeCallback = callback;
        try {
            // Intent action of an external barcode scanner app; the scanned text comes back in the
            // SCAN_RESULT extra read in onActivityResult.
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_BARCODE);
        } catch (ActivityNotFoundException e) {
            callback.onCancel(e.getLocalizedMessage());
        }
    }

    /**
     * Lets the user pick an image, which is kept as a file in the app's files folder.
     */
    public void getImage(ImageInterface callback) {
        mImageCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BARCODE && mBarcodeCallback != null) {
            // A cancelled scan or a missing intent gives onCancel(null), unlike a missing scanner
            // app, which gives the exception's message.
            if (resultCode == Activity.RESULT_OK && data != null)
                mBarcodeCallback.onBarcodeFound(data.getStringExtra("SCAN_RESULT"));
            else
                mBarcodeCallback.onCancel(null);
        } else if (requestCode == REQUEST_IMAGE && mImageCallback != null) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                mImageCallback.onCancel();
                return;
            }
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // The millisecond timestamp names the copy, so each pick writes a new file rather
                // than replacing an earlier one. The image is re-encoded as JPEG at quality 100
                // whatever its source format.
                File file = new File(getFilesDir(), "image_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // The callback gets the decoded bitmap together with the copy's path, so the
                // caller can show the image at once and store the path.
                mImageCallback.onImageReceived(bitmap, file.getAbsolutePath());
            } catch (IOException e) {
                showMessage(e.getLocalizedMessage());
                mImageCallback.onCancel();
            }
        }
    }
}
