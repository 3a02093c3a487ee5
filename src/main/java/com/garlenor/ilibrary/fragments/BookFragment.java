/*
 * Shows one book's details in a form that either creates a new document or edits a stored one,
 * chosen by whether an id came in the fragment arguments. onViewCreated calls loadData(), which
 * fetches the stored book if there is an id and passes it, or null, to setData(); setData() fills
 * the fields and attaches the title, library and kind listeners. Typing a title feeds a debounced
 * subject that queries books by title for an autocomplete list, and a barcode scan looks a book up
 * by ISBN; both fill the form through setData(). Saving goes through addUpdate() to add() or
 * update(), and then uploadImage(), which stores the cover and writes its URL back with an
 * image-only update. The swipe layout's refreshing state marks a server operation in progress, and
 * addUpdate() refuses to start while it is set.
 */
package com.garlenor.ilibrary.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.adapter.AutocompleteAdapter;
import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.Kind;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.garlenor.ilibrary.server.ServerManagement;
import com.garlenor.ilibrary.server.StorageManager;
import com.garlenor.ilibrary.utils.KindDialog;
import com.garlenor.ilibrary.utils.LibraryDialog;
import com.google.firebase.storage.StorageException;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Listens to its own date and time dialogs, so choosing a publication date runs onDateSet and then
 * onTimeSet in that order.
 */
public class BookFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Argument key under which newInstance stores the book id that onCreate reads back.
     */
    public static final String ID_BOOK = "ID_BOOK";

    private static final String TAG = BookFragment.class.getCanonicalName();

    @BindView(R.id.mainContainer) View mainContainer;
    @BindView(R.id.swipe_layout) SwipeRefreshLayout m_swipeLayout;
    @BindView(R.id.published) EditText published;
    @BindView(R.id.place) EditText place;
    @BindView(R.id.library) EditText library;
    @BindView(R.id.note) EditText note;
    @BindView(R.id.barcode) ImageView barcode;
    @BindView(R.id.button) Button button;
    @BindView(R.id.kind) EditText kind;
    @BindView(R.id.image) ImageView image;
    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(R.id.progressLoading) ProgressBar progressBar;


    @BindView(R.id.title) AutoCompleteTextView title;
    @BindView(R.id.author) EditText author;
    @BindView(R.id.publisher) EditText publisher;

    /**
     * Id of the book document; null while the form describes a book not yet stored, and set by
     * add() once the server assigns one.
     */
    private String mIdDocument;
    /**
     * When true the save button updates the document mIdDocument names instead of adding a new
     * one.
     */
    private boolean update;
    /**
     * Id of the chosen library; addUpdate() will not save while it is null.
     */
    private String currentLibraryRef;
    /**
     * Publication date from the pickers or the loaded book; the published field shows only its
     * year.
     */
    private Date currentPublishedDate;
    /**
     * Key of the chosen kind; 0 after the kind dialog's clear button.
     */
    private long currentKind;
    /**
     * Local path of an image picked from the activity; copied into the saved book only when not
     * null.
     */
    private String imagePath;
    /**
     * Set when the shown cover comes from a pick, an autocomplete choice or a scan; uploadImage()
     * uploads only when it is true.
     */
    private boolean changeImage;
    /**
     * Carries title text typed by the user into the debounced search pipeline built in
     * onCreateView.
     */
    private PublishSubject<String> subject;
    AutocompleteAdapter mAdapter;

    /**
     * Makes the title watcher skip its first change, which for a stored book is the title
     * setData() writes.
     */
    boolean firstTime = true;
    /**
     * While true the title watcher ignores changes, so titles filled in by the program do not
     * start a new search.
     */
    boolean settingTitle = false;

    /**
     * Passing a null id opens the fragment in create mode, since loadData() then skips the fetch.
     */
    public static BookFragment newInstance(String idBook) {
        BookFragment fragment = new BookFragment();
        Bundle args = new Bundle();
        args.putString(ID_BOOK, idBook);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was built through newInstance, which
        // this line relies on.
        mIdDocument = getArguments().getString(ID_BOOK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.book_detail, container, false);

        ButterKnife.bind(this,v);

        // The swipe layout is only used as a loading indicator
        m_swipeLayout.setEnabled(false);

        // A tap on the background closes both the soft keyboard and any open suggestion list.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                title.dismissDropDown();
            }
        });

        // set click listener
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addUpdate();
            }
        });

        published.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker();
            }
        });

        // Placeholder texts shown until setData() or a dialog replaces them.
        kind.setText(getResources().getString(R.string.BookKind_NotSpecified));
        library.setText(getResources().getString(R.string.select_library));

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickImage();
            }
        });

        // Starts with an empty list; each finished search replaces this adapter with one holding
        // the results.
        mAdapter=new AutocompleteAdapter(getContext(), new ArrayList<Book>());

        // The list filters and drops down only once at least two characters are typed.
        title.setThreshold(2);
        title.setAdapter(mAdapter);

        // Bound to the main looper so work from callbacks on other threads can touch the views
        // through it.
        final Handler mainHandler = new Handler(getContext().getMainLooper());

        subject = PublishSubject.create();
        // Debounce waits until 400 ms pass with no new text, so typing "h", "ha", "har" in quick
        // succession sends only "har"; onBackpressureLatest keeps just the newest query if the
        // subscriber is still busy.
        subject.debounce(400, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .subscribe(new Action1<String>() {
                    // The debounced value arrives off the main thread, which is why the progress
                    // bar change is posted to mainHandler.
                    @Override public void call(final String query) {
                        mainHandler.post(new Runnable() {
                            @Override public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                            }});
                        // Each query asks the server for books matching the title text and shows
                        // them as suggestions.
                        ServerManagement.getInstance().getBooksFromTitle(query,new FirestoreManager.OnTaskArrayBookListener(){
                            @Override
                            public void onComplete(ArrayList<Book> data) {
                                mainHandler.post(new Runnable() {
                                    @Override public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }});
                                // The fragment may have been detached while the query ran; without
                                // a context no adapter can be built, so the results are dropped.
                                if(getContext()!=null){
                                    mAdapter = new AutocompleteAdapter(getContext(), data);
                                    title.setAdapter(mAdapter);
                                    mAdapter.setCallback(new AutocompleteAdapter.AutocompleteInterface() {
                                        @Override
                                        public void onClickItem(Book book) {
                                            // Both flags are set before setData() writes the
                                            // picked title: settingTitle keeps that write from
                                            // starting another search, and changeImage makes the
                                            // next save upload the picked cover.
                                            changeImage = true;
                                            settingTitle = true;

                                            setData(book);
                                            title.dismissDropDown();

                                            hideKeyboard();
                                        }
                                    });
                                    title.showDropDown();
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e(TAG,"onTaskDone exception: "+e.getLocalizedMessage());
                                mainHandler.post(new Runnable() {
                                    @Override public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }});
                            }
                        });
                    }
                });

        // Starts a barcode scan in the activity, then looks the scanned code up as an ISBN and
        // fills the form from the result.
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).scanBarCode(new MainActivity.BarcodeInterface() {
                    @Override
                    public void onBarcodeFound(String barcode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                        ServerManagement.getInstance().getBookFromISBN(barcode,new FirestoreManager.OnTaskItemBookListener() {
                            @Override
                            public void onComplete(final Book book) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                                // Same flags as an autocomplete pick: no search for the title set
                                // by setData(), and the shown cover is uploaded on the next save.
                                changeImage = true;
                                settingTitle = true;
                                setData(book);
                            }
                            @Override
                            public void onError(Exception e) {
                                Log.e(TAG,"isbn not found");
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                                if(getActivity()!=null){
                                    ((MainActivity)getActivity()).showMessage(getString(R.string.book_not_found));
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel(String message) {
                        Log.e(TAG,"barcode error");
                        // A cancelled scan may come with no message, in which case nothing is
                        // shown to the user.
                        if(getActivity()!=null&&message!=null) {
                            ((MainActivity) getActivity()).showMessage(message);
                        }
                    }
                });
            }
        });

        return v;
    }

    private void clickImage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_image_title));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The item index decides the action: 0 picks a new image from the activity, 1 deletes the
        // stored one.
        builder.setItems(new String[] { getString(R.string.dialog_image_upload), getString(R.string.dialog_image_delete) }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    // A picked image is only shown and remembered here; it reaches storage when
                    // the book is saved and uploadImage() runs.
                    case 0:
                        ((MainActivity)getActivity()).getImage(new MainActivity.ImageInterface() {
                            @Override
                            public void onImageReceived(Bitmap bitmap, String imagePath) {
                                image.setImageBitmap(bitmap);
                                changeImage = true;
                                BookFragment.this.imagePath = imagePath;
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        break;
                    case 1:
                        m_swipeLayout.setRefreshing(true);
                        // Deletes the stored image for this book id, then clears the book's image
                        // fields on the server.
                        StorageManager.getInstance().deleteImageBook(mIdDocument, new StorageManager.OnCompleteListener() {
                            @Override
                            public void onComplete() {
                                m_swipeLayout.setRefreshing(false);
                                if(getActivity()!=null){
                                    ((MainActivity)getActivity()).showMessage(getContext().getString(R.string.image_deleted));
                                }
                                // A Book holding only the id and cleared image fields, sent as an
                                // image-only update so the other stored fields are left out of
                                // this write.
                                Book book = new Book();
                                book.id = mIdDocument;
                                book.imageUrl = "";
                                book.imagePath = null;
                                image.setImageResource(R.drawable.book_2x);
                                update(book, false, true,null);
                            }
                            public void onError(Exception exception)
                            {
                                m_swipeLayout.setRefreshing(false);
                                // A missing object error means there was no image to delete, so no
                                // message is shown for it.
                                if (((StorageException) exception).getErrorCode() != StorageException.ERROR_OBJECT_NOT_FOUND && getActivity()!=null) {
                                    ((MainActivity)getActivity()).showMessage(exception.getLocalizedMessage());
                                }
                            }
                        });
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the kind dialog with the current key preselected and copies the user's choice into the
     * field and currentKind.
     */
    private void clickKind(long key){
        KindDialog kindDialog = KindDialog.newInstance(key);

        kindDialog.setCallback(new KindDialog.KindDialogInterface() {
            @Override
            public void onPositiveButton(Kind kind) {
                Log.i(TAG,"onPositiveButton "+kind);
                BookFragment.this.kind.setText(kind.value);
                currentKind = kind.key;
            }

            @Override
            public void onClearButton() {
                kind.setText("");
                // 0 is the value currentKind uses for no kind, and addUpdate() saves it as is.
                currentKind = 0;
            }

            @Override
            public void onNegativeButton() {

            }
        });

        kindDialog.show(getChildFragmentManager(), TAG);
    }

    private void clickLibrary(String libraryId){
        // The second argument is passed as false; what it controls lies in LibraryDialog.
        LibraryDialog libraryDialog = LibraryDialog.newInstance(libraryId,false);

        libraryDialog.setCallback(new LibraryDialog.LibraryDialogInterface() {
            @Override
            public void onPositiveButton(Library library) {
                Log.i(TAG,"onPositiveButton "+library);
                BookFragment.this.library.setText(library.title);
                currentLibraryRef = library.id;
            }

            @Override
            public void onClearButton() {
                library.setText("");
                // Clearing leaves currentLibraryRef null, which blocks saving until a library is
                // chosen again.
                currentLibraryRef = null;
            }

            @Override
            public void onNegativeButton() {

            }
        });

        libraryDialog.show(getChildFragmentManager(), TAG);
    }

    /**
     * Opens a date dialog that starts on today; the chosen date then leads on to a time dialog in
     * onDateSet.
     */
    private void datePicker(){
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Passing this makes onDateSet receive the chosen date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), this,cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // The published date cannot be later than today.
        datePickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // The month from the picker is zero-based, as Calendar.set expects; the time of day still
        // holds the current clock time until onTimeSet replaces it.
        cal.set(year, month, day);

        BookFragment.this.currentPublishedDate = cal.getTime();
        // The time dialog uses 24-hour mode; if it is cancelled, currentPublishedDate keeps the
        // picked day while the published field text stays unchanged.
        TimePickerDialog tmd = new TimePickerDialog(getContext(), this, 0, 0, true);

        Date date = new Date();
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(date);
        // Starts the time dialog on the current hour and minute rather than the 0:00 it was built
        // with.
        tmd.updateTime(calTime.get(Calendar.HOUR_OF_DAY), calTime.get(Calendar.MINUTE));
        tmd.show();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(BookFragment.this.currentPublishedDate);
        // Keeps the year, month and day chosen in onDateSet, puts in the picked hour and minute,
        // and sets seconds to zero.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        currentPublishedDate = cal.getTime();
        // The field shows only the year, so the hour and minute kept in currentPublishedDate do
        // not appear.
        published.setText(getDateStringFormat(currentPublishedDate));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound the views, since loadData() and setData() write to
        // them.
        loadData();
    }

    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getActivity().getCurrentFocus();
        // With no focused view a fresh view is used, so hideSoftInputFromWindow still has a view
        // to take a window token from.
        if (view == null) {
            view = new View(this.getActivity());
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Called from loadData() with the stored book or null, and from autocomplete and barcode picks
     * with a found book.
     */
    private void setData(Book book){

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The first text change after loadData() of a stored book never starts a search,
                // and neither does any change made while settingTitle is true. This keeps text set
                // by the program from re-querying the server; only user typing reaches the subject.
                if(firstTime){
                    firstTime = false;
                }else if(!settingTitle){
                    subject.onNext(editable.toString());
                }
            }
        });

        // Library and kind listeners are attached here, after loading, so each dialog opens with
        // the current selection.
        library.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickLibrary(currentLibraryRef);
            }
        });
        kind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickKind(currentKind);
            }
        });

        // Null means create mode: the button reads create, and the first library the server
        // returns is preselected so the user can save without opening the library dialog.
        if(book==null){
            button.setText(R.string.create);
            FirestoreManager.getInstance().getAllLibraries(new FirestoreManager.OnTaskArrayLibraryListener() {
                @Override
                public void onComplete(ArrayList<Library> data) {
                    // With no libraries the field keeps its placeholder and currentLibraryRef
                    // stays null, so addUpdate() reports the missing library.
                    if(data.size()>0){
                        setLibrary(data.get(0).id);
                    }
                }
                @Override
                public void onError(Exception e) {}
            });
            return;
        }

        // Only a stored book turns on update mode; a book picked while creating just fills the
        // fields and is still saved as a new document.
        if(mIdDocument!=null){
            update = true;
            button.setText(R.string.update);
        }

        title.setText(book.title);
        author.setText(book.author);
        publisher.setText(book.publisher);
        if(book.posto !=null) {
            place.setText(book.posto);
        }
        if(book.note !=null) {
            note.setText(book.note);
        }
        // getDateStringFormat returns null for a missing date.
        published.setText(getDateStringFormat(book.published));
        currentPublishedDate = book.published;

        String imageUrl = null;
        // The cover is loaded from the URL only when the book reports having one; otherwise the
        // default drawable is shown.
        if(book.haveImageUrl()){
            imageUrl = book.imageUrl;
        }
        if(imageUrl!=null){
            Picasso.get().load(imageUrl).placeholder(R.drawable.book_2x).into(image);
        }else{
            image.setImageResource(R.drawable.book_2x);
        }

        // A missing kind leaves currentKind and the kind field as they were.
        if(book.kind!=null){
            currentKind = book.kind;
        }

        // Resources are needed to turn the kind key into its display text, so the text is only set
        // while attached to a context.
        if(getContext()!=null&&getResources()!=null) {
            if(book.kind!=null) {
                this.kind.setText(Kind.getValueFromKey(book.kind, getResources()));
            }
        }

        // setLibrary() records the id at once and fills in the library title when the server
        // answers.
        if(book.libraryRef!=null) {
            setLibrary(book.libraryRef);
        }

        // With zero delay the reset runs on a later pass of the looper, after the setText calls
        // above have already reached the title watcher, so those writes are skipped and the user's
        // next edit is searched.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                settingTitle = false;
            }
        }, 0);
    }

    /**
     * currentLibraryRef is set before the lookup, so saving can proceed even if the title fetch
     * fails.
     */
    private void setLibrary(String libraryRef){
        currentLibraryRef = libraryRef;
        FirestoreManager.getInstance().getLibrary(libraryRef, new FirestoreManager.OnTaskItemLibraryListener() {
            @Override
            public void onComplete(Library data) {
                library.setText(data.title);
            }
            @Override
            public void onError(Exception e) {
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * A disabled button is also made non-clickable and dimmed to 20% opacity.
     */
    private void setButtonEnabled(Button button, boolean enabled){
        if(enabled){
            button.setEnabled(true);
            button.setClickable(true);
            button.setAlpha(1.0f);
        }else{
            button.setEnabled(false);
            button.setClickable(false);
            button.setAlpha(0.2f);
        }
    }

    /**
     * Returns only the four-digit year in the default locale, or null for a null date.
     */
    private String getDateStringFormat(Date date){
        if(date==null)
            return null;

        Locale loc = Locale.getDefault();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy", loc);
        Calendar calendar = Calendar.getInstance(loc);

        calendar.setTime(date);
        return dateFormat.format(calendar.getTime());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks the host to show this fragment's options menu, which onCreateOptionsMenu builds.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_detail, menu);
        // Each item is hidden only if the inflated menu contains it.
        if(menu!=null&&menu.findItem(R.id.action_settings)!=null){
            menu.findItem(R.id.action_settings).setVisible(false);
        }
        if(menu!=null&&menu.findItem(R.id.action_plus)!=null){
            menu.findItem(R.id.action_plus).setVisible(false);
        }
        if(menu!=null&&menu.findItem(R.id.action_filter)!=null){
            menu.findItem(R.id.action_filter).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Delete acts on the current document id; delete() refuses when the book is not stored
        // yet.
        if (id == R.id.action_delete) {
            delete(mIdDocument, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * firstTime is reset before each load of a stored book so the watcher skips the first change
     * again, the title that setData() sets. A new book gets no title, so its first change searches.
     */
    private void loadData(){
        firstTime = mIdDocument!=null;
        if(mIdDocument==null){
            setData(null);
            return;
        }

        // The refreshing state also blocks addUpdate() while the book is loading.
        m_swipeLayout.setRefreshing(true);
        FirestoreManager.getInstance().getBook(mIdDocument, new FirestoreManager.OnTaskItemBookListener() {
            @Override
            public void onComplete(Book data) {
                m_swipeLayout.setRefreshing(false);
                setData(data);
            }
            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if(getActivity()!=null) {
                    ((MainActivity)getActivity()).showMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    private void addUpdate(){
        // Ignores the save button while any server operation shows the refreshing indicator, so a
        // second tap cannot start a parallel save.
        if(m_swipeLayout.isRefreshing()){
            return;
        }

        hideKeyboard();

        // An empty title is rejected with a message before anything is sent.
        if(title.getText().toString()==null||title.getText().toString().length()==0){
            if(getActivity()!=null) {
                ((MainActivity)getActivity()).showMessage(getContext().getString(R.string.error_title));
            }
            return;
        }
        // A book must belong to a library; with none selected nothing is saved.
        if(currentLibraryRef==null) {
            if(getActivity()!=null) {
                ((MainActivity)getActivity()).showMessage(getContext().getString(R.string.error_library));
            }
            return;
        }

        Book book = new Book();
        book.title = title.getText().toString();
        book.author = author.getText().toString();
        book.publisher = publisher.getText().toString();
        book.posto = place.getText().toString();
        book.note = note.getText().toString();
        book.kind = currentKind;
        book.libraryRef = currentLibraryRef;
        book.published = currentPublishedDate;
        // imagePath is only set after a pick from clickImage, so books saved without one carry no
        // path.
        if(imagePath!=null){
            book.imagePath = imagePath;
        }

        // update is true for stored books and after add() succeeds, so a second save of a new book
        // updates the document it created.
        if(update){
            book.id = mIdDocument;
            update(book,true, false,null);
        }else{
            add(book,true);
        }
    }

    /**
     * haveToUploadImage decides whether uploadImage() runs once the server has returned the new
     * id.
     */
    private void add(final Book book, final boolean haveToUploadImage){
        m_swipeLayout.setRefreshing(true);
        FirestoreManager.getInstance().addBook(book, new FirestoreManager.OnTaskAddItemListener() {
            @Override
            public void onComplete(String idDocument) {
                m_swipeLayout.setRefreshing(false);
                // The new id is stored in the book and in mIdDocument, which uploadImage() needs
                // in order to name the stored image.
                book.id = idDocument;
                mIdDocument = idDocument;
                // Switches the form to update mode, so the next save updates this document instead
                // of adding a second one.
                update = true;
                button.setText(R.string.update);
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMessage(getString(R.string.created));
                }
                if(haveToUploadImage){
                    uploadImage(book);
                }
            }
            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * imageOnly is handed on to updateBook; callback, when given, hears the outcome before the
     * user message is shown.
     */
    private void update(final Book book, final boolean haveToUploadImage, boolean imageOnly, final FirestoreManager.OnUpdateItemListener callback){
        m_swipeLayout.setRefreshing(true);
        FirestoreManager.getInstance().updateBook(book, imageOnly, new FirestoreManager.OnTaskUpdateItemListener() {
            @Override
            public void onComplete() {
                m_swipeLayout.setRefreshing(false);
                if(callback!=null){
                    callback.onComplete();
                }
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMessage(getString(R.string.updated));
                }
                // Upload happens only after the field update succeeds, so a failed update never
                // uploads an image.
                if(haveToUploadImage){
                    uploadImage(book);
                }
            }
            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMessage(e.getLocalizedMessage());
                }
                if(callback!=null){
                    callback.onError(e);
                }
            }
        });
    }

    private void uploadImage(final Book book){
        // Uploads only when the cover changed and the book has an id; for a new book add()
        // provides that id before calling here.
        if(changeImage&&mIdDocument!=null) {
            m_swipeLayout.setRefreshing(true);
            // The ImageView itself is passed, so what gets uploaded is the image shown at that
            // moment.
            StorageManager.getInstance().uploadImageBook(image, mIdDocument, new StorageManager.OnTaskUploadListener() {
                @Override
                public void onComplete(String imageUrl) {
                    m_swipeLayout.setRefreshing(false);
                    book.imageUrl = imageUrl;
                    // The URL is written back with an image-only update and haveToUploadImage
                    // false, so this update does not trigger another upload.
                    book.imagePath = null;
                    update(book, false, true,null);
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

    private void delete(String idDocument, final FirestoreManager.OnUpdateItemListener callback){
        // A book never stored has no document to delete, so the user is told and nothing is sent.
        if(mIdDocument==null){
            if(getActivity()!=null){
                ((MainActivity)getActivity()).showMessage(getString(R.string.error_delete));
            }
            return;
        }
        m_swipeLayout.setRefreshing(true);
        FirestoreManager.getInstance().deleteBook(idDocument, new FirestoreManager.OnUpdateItemListener() {
            @Override
            public void onComplete() {
                m_swipeLayout.setRefreshing(false);
                // The callback runs before the fragment leaves through onBackPressed.
                if(callback!=null){
                    callback.onComplete();
                }
                // After a successful delete the fragment leaves the screen, since its book no
                // longer exists.
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMessage(getString(R.string.deleted));
                    ((MainActivity)getActivity()).onBackPressed();

                }
            }
            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if(getActivity()!=null){
                    ((MainActivity)getActivity()).showMessage(e.getLocalizedMessage());
                }
                if(callback!=null){
                    callback.onError(e);
                }
            }
        });
    }
}
