/*
 * Shows a form for one library entry, used to create a new entry or edit a stored one depending on
 * whether a document id was passed in. Once the view exists, loadData fetches the entry from
 * Firestore and setData fills in the title and image and switches the button from create to
 * update. Saving goes through addUpdate, which calls add or update; after a successful save,
 * uploadImage sends a newly picked image to storage and calls update once more with the returned
 * URL but without another upload. The swipe layout is used only as a busy indicator: each server
 * call turns it on, each of its callbacks turns it off, and addUpdate ignores taps while it is on.
 * The options menu hides the plus action and offers a delete that asks for confirmation first.
 */
package com.garlenor.ilibrary.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.garlenor.ilibrary.server.StorageManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.StorageException;
import com.squareup.picasso.Picasso;

public class LibraryFragment extends Fragment {
    /**
     * Swiping is disabled in onCreateView, so this layout only shows the spinner driven by
     * setRefreshing, and isRefreshing() doubles as the busy flag that addUpdate checks.
     */
    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout m_swipeLayout;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.button)
    Button button;
    @BindView(R.id.mainContainer)
    View mainContainer;

    /**
     * True once the form refers to a stored entry; setData sets it when an entry loads and add
     * sets it after creation, and addUpdate uses it to choose between update and add.
     */
    private boolean update;
    /**
     * Firestore document id of the entry, or null for a new one; read from the arguments in
     * onCreate and replaced by the new id when add succeeds.
     */
    private String mIdDocument;
    public static final String IDDocument = "IDDocument";
    /**
     * Set when the user picks a new image, and uploadImage does nothing unless it is true; once
     * set it stays true for the life of the fragment, so every later save uploads the current
     * image again.
     */
    private boolean changeImage;

    /**
     * Passing null opens the form in create mode, which is how LibraryListFragment opens it from
     * its plus action.
     */
    public static LibraryFragment newInstance(String idDocument) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putString(IDDocument, idDocument);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to have been built through newInstance, because getArguments()
        // returns null when no arguments were set.
        mIdDocument = getArguments().getString(IDDocument);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.library_detail, container, false);
        ButterKnife.bind(this, view);
        // Pull-to-refresh is turned off, but setRefreshing still shows the spinner while requests
        // run.
        m_swipeLayout.setEnabled(false);

        // A tap on the background dismisses the soft keyboard.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty title is caught here; addUpdate checks the title again and also
                // skips the tap while a request is still running.
                if (title.length() == 0) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showMessage(getString(R.string.error_name));
                    }
                } else {
                    addUpdate();
                }
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickImage();
            }
        });
        return view;
    }


    /**
     * Offers to upload or delete the image. Upload only swaps the bitmap in the view and sets
     * changeImage, so the file reaches storage on the next save. Delete removes the stored file at
     * once and then clears imageUrl in Firestore.
     */
    private void clickImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_image_title));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        String[] itemsOptions = new String[]{getString(R.string.dialog_image_upload),
                getString(R.string.dialog_image_delete)};
        builder.setItems(itemsOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Cases follow the order of itemsOptions: 0 is upload, 1 is delete. Reordering
                    // the array means reordering these cases.
                    case 0:
                        ((MainActivity) getActivity()).getImage(new MainActivity.ImageInterface() {
                            @Override
                            public void onImageReceived(Bitmap bitmap, String path) {
                                // Only the view and the flag change here; uploadImage later hands
                                // this ImageView to StorageManager, which is where the picked
                                // bitmap comes from.
                                image.setImageBitmap(bitmap);
                                changeImage = true;
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case 1:
                        // The spinner stays on until the storage call reports back through one of
                        // the two callbacks below.
                        m_swipeLayout.setRefreshing(true);
                        StorageManager.getInstance().deleteImageLibrary(mIdDocument, new StorageManager.OnCompleteListener() {
                            @Override
                            public void onComplete() {
                                m_swipeLayout.setRefreshing(false);
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showMessage(getContext().getString(R.string.image_deleted));
                                }
                                // The Library sent has only the id and an empty imageUrl, and
                                // haveToUploadImage is false, so clearing the link never triggers
                                // a new upload.
                                Library library = new Library();
                                library.id = mIdDocument;
                                library.imageUrl = "";
                                image.setImageResource(R.drawable.office_2x);
                                update(library, false);
                            }

                            @Override
                            public void onError(Exception e) {
                                m_swipeLayout.setRefreshing(false);
                                // A storage object that was not found is not reported, and in that
                                // case the Firestore record is left as it is; any other storage
                                // error is shown to the user.
                                if (((StorageException) e).getErrorCode() != StorageException.ERROR_OBJECT_NOT_FOUND) {
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                                    }
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here instead of in onCreate because loadData touches the views bound in
        // onCreateView.
        loadData();
    }

    /**
     * When nothing has focus, a new View that is not attached to any window is created so the call
     * still has a view to take a window token from.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(getActivity());
        }
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * A null argument means create mode, and only the button label changes. Otherwise the form
     * switches to update mode and fills the title and image; Picasso loads the URL asynchronously
     * and shows the default drawable until the image arrives.
     */
    private void setData(Library data) {
        if (data == null) {
            button.setText(R.string.create);
        } else {
            update = true;
            button.setText(R.string.update);
            title.setText(data.title);

            // url stays null unless haveImageUrl() says the entry has one, and in that case the
            // default drawable is set instead of loading anything.
            String url = null;
            if (data.haveImageUrl()) {
                url = data.imageUrl;
            }
            if (url != null) {
                Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.office_2x)
                        .into(image);
            } else {
                image.setImageResource(R.drawable.office_2x);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The options menu is requested each time the fragment starts.
        setHasOptionsMenu(true);
    }

    /**
     * With no id there is nothing to fetch, so the form opens in create mode. Otherwise the entry
     * is fetched; if the callback passes a null item, setData also leaves the form in create mode.
     */
    private void loadData() {
        if (mIdDocument == null) {
            setData(null);
        } else {
            m_swipeLayout.setRefreshing(true);
            FirestoreManager.getInstance().getLibrary(mIdDocument, new FirestoreManager.OnTaskItemLibraryListener() {
                @Override
                public void onComplete(Library item) {
                    m_swipeLayout.setRefreshing(false);
                    setData(item);
                }

                @Override
                public void onError(Exception e) {
                    m_swipeLayout.setRefreshing(false);
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    private void addUpdate() {
        // While a request is in flight the tap is ignored, so repeated taps cannot start parallel
        // saves.
        if (m_swipeLayout.isRefreshing()) {
            return;
        }
        hideKeyboard();
        // Only a non-empty title is saved; an empty one produces the same error message as the
        // button handler.
        if (!(title.getText().toString() == null || title.getText().toString().length() == 0)) {
            Library library = new Library();
            library.title = title.getText().toString();
            if (update) {
                // No imageUrl is sent, so the stored one is kept.
                library.id = mIdDocument;
                update(library, true);
            } else {
                // A new entry starts with the signed-in user's profile photo URL as its image, or
                // null when the account has no photo; getCurrentUser() is used without a null
                // check, so a signed-in user is required.
                library.imageUrl = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null ?
                        FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString() : null;
                // true lets uploadImage replace the profile photo URL with a picked image once the
                // document exists.
                add(library, true);
            }
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showMessage(getContext().getString(R.string.error_name));
            }
        }
    }

    /**
     * On success the new id is stored both in the Library and in mIdDocument, and the form
     * switches to update mode so the next tap updates instead of creating a second entry. The id
     * has to be set before uploadImage runs, because uploadImage names the stored file by
     * mIdDocument and writes the URL back through update.
     */
    private void add(final Library library, final boolean haveToUploadImage) {
        m_swipeLayout.setRefreshing(true);
        FirestoreManager.getInstance().addLibrary(library, new FirestoreManager.OnTaskAddItemListener() {
            @Override
            public void onComplete(String idDocument) {
                m_swipeLayout.setRefreshing(false);
                library.id = idDocument;
                mIdDocument = idDocument;
                button.setText(R.string.update);
                update = true;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showMessage(getContext().getString(R.string.created));
                }
                if (haveToUploadImage) {
                    uploadImage(library);
                }
            }

            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * haveToUploadImage keeps the save chain from looping: saves from the form pass true so a
     * picked image is uploaded afterwards, and the call that stores the uploaded URL passes false.
     * For example, editing the title after picking an image runs update(true), then uploadImage,
     * then update(false), and stops there.
     */
    private void update(final Library library, final boolean haveToUploadImage) {
        m_swipeLayout.setRefreshing(true);
        FirestoreManager.getInstance().updateLibrary(library, new FirestoreManager.OnTaskUpdateItemListener() {
            @Override
            public void onComplete() {
                m_swipeLayout.setRefreshing(false);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showMessage(getContext().getString(R.string.updated));
                }
                if (haveToUploadImage) {
                    uploadImage(library);
                }
            }

            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Does nothing unless an image was picked and a document id exists. The returned URL is
     * written into the same Library object, which still carries the title, and saved through
     * update.
     */
    private void uploadImage(final Library library) {
        if (changeImage) {
            if (mIdDocument != null) {
                m_swipeLayout.setRefreshing(true);
                StorageManager.getInstance().uploadImageLibrary(image, mIdDocument, new StorageManager.OnTaskUploadListener() {
                    @Override
                    public void onComplete(String imageUrl) {
                        m_swipeLayout.setRefreshing(false);
                        library.imageUrl = imageUrl;
                        update(library, false);
                    }

                    @Override
                    public void onError(Exception e) {
                        m_swipeLayout.setRefreshing(false);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * In create mode there is nothing to delete, so an error is shown. Otherwise a dialog asks for
     * confirmation and only its OK button deletes. On success the optional callback runs first,
     * then a message is shown and onBackPressed leaves the screen. The only caller passes a null
     * callback.
     */
    private void delete(final String libraryID, final FirestoreManager.OnUpdateItemListener callback) {
        if (mIdDocument == null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showMessage(getString(R.string.error_delete));
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_title));
        builder.setMessage(getString(R.string.dialog_message));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_swipeLayout.setRefreshing(true);
                FirestoreManager.getInstance().deleteLibrary(libraryID,
                        new FirestoreManager.OnUpdateItemListener() {
                            @Override
                            public void onComplete() {
                                m_swipeLayout.setRefreshing(false);
                                if (callback != null) {
                                    callback.onComplete();
                                }
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showMessage(getString(R.string.deleted));
                                    ((MainActivity) getActivity()).onBackPressed();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                m_swipeLayout.setRefreshing(false);
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                                }
                                if (callback != null) {
                                    callback.onError(e);
                                }
                            }
                        });
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_detail, menu);
        // The null checks let this work whether or not the menu contains a plus item.
        if (menu != null) {
            if (menu.findItem(R.id.action_plus) != null) {
                menu.findItem(R.id.action_plus).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The current mIdDocument is passed, so in create mode delete only shows its error
        // message.
        if (item.getItemId() == R.id.action_delete) {
            delete(mIdDocument, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
