/*
 * Shows the user's books in a swipe-to-refresh list with a debounced search box, an options menu
 * and paging when the list is scrolled to its last item. In onCreate it builds an adapter over
 * m_books and registers a listener for the full book set (m_books_all). It runs that set through
 * setFilter and uploads each book's local image. It also reads the user's pro flag. loadData
 * fetches pages with FirestoreManager.getBooks: a first call replaces m_books, and later calls
 * append the books that follow the last shown book's document. Adding a book is capped at
 * LIMIT_BOOKS_FREE unless proVersion is true, in which case a purchase screen is offered. Both
 * setFilter and loadData overwrite m_books, so whichever callback arrives last decides what the
 * list shows.
 */
package com.garlenor.ilibrary.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.GFFilter;
import com.garlenor.ilibrary.model.User;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.garlenor.ilibrary.server.StorageManager;
import com.garlenor.ilibrary.viewholder.BookItemViewHolder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnRefreshListener so that the swipe gesture on m_swipeLayout calls onRefresh().
 */
public class BookListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "BookListFragment";
    /**
     * With proVersion false, goToAddBook opens the editor only while m_books_all holds fewer than
     * 5 books; at 5 or more it shows the purchase dialog.
     */
    private static final int LIMIT_BOOKS_FREE = 5;

    /**
     * These four fields are filled by ButterKnife.bind in onCreateView and stay null before that.
     */
    @BindView(R.id.list) RecyclerView m_recyclerView;
    @BindView(R.id.swipe_layout) SwipeRefreshLayout m_swipeLayout;
    @BindView(R.id.empty_view) TextView m_emptyView;
    @BindView(R.id.search) EditText mSearch;

    /**
     * Latest debounced search text, null until the first emission; it is passed to both getBooks
     * and FirestoreManager.setFilter.
     */
    String search = null;
    /**
     * Holds the search subscription made in onCreateView, and onDestroyView clears it.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * A BehaviorSubject keeps its latest value, so a subscription made when the view is recreated
     * first receives the last typed text and triggers a reload with it.
     */
    private BehaviorSubject<String> _textInput = BehaviorSubject.create();
    /**
     * LATEST keeps only the newest text if downstream falls behind; the raw Flowable type is why
     * the subscriber receives a plain Object.
     */
    private Flowable textInput = _textInput.toFlowable(BackpressureStrategy.LATEST);

    /**
     * Created in onCreate before any view exists, then attached to the RecyclerView in
     * onCreateView.
     */
    RecyclerView.Adapter<BookItemViewHolder> m_adapter;
    /**
     * The list currently shown: null until the first result arrives, then replaced or appended to
     * by loadData and replaced by setFilter.
     */
    private ArrayList<Book> m_books = null;
    /**
     * The full book set delivered by getAllBooksOnChanges; null means it has not arrived yet, and
     * goToAddBook treats that as "wait".
     */
    private ArrayList<Book> m_books_all = null;
    private GFFilter mFilter;
    /**
     * False until getProVersion or a successful purchase update sets it; only goToAddBook reads
     * it.
     */
    boolean proVersion = false;

    public static BookListFragment newInstance() {
        return new BookListFragment();
    }

    public BookListFragment() {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_list, menu);

        if (menu != null && menu.findItem(R.id.action_settings) != null)
            menu.findItem(R.id.action_settings).setVisible(true);
        if (menu != null && menu.findItem(R.id.action_plus) != null)
            menu.findItem(R.id.action_plus).setVisible(true);
        if (menu != null && menu.findItem(R.id.action_filter) != null)
            menu.findItem(R.id.action_filter).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            goToSettings();
            return true;
        }
        if (id == R.id.action_plus) {
            goToAddBook();
            return true;
        }
        if (id == R.id.action_filter) {
            goToFilter();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The navigation helpers cast the host to MainActivity and do nothing while the fragment is
     * detached.
     */
    private void goToSettings() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).replaceCurrentFragmentWithRecycle
                    (ProfileFragment.newInstance());
    }

    private void goToFilter() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).replaceCurrentFragmentWithRecycle
                    (FilterFragment.newInstance(mFilter));
    }

    /**
     * Picks one of three outcomes. If books are not loaded yet, it shows a wait message. If this
     * is a free account with at least LIMIT_BOOKS_FREE books, it shows the purchase dialog.
     * Otherwise it opens BookFragment with null, for example with 4 books and proVersion false.
     */
    private void goToAddBook() {
        if (m_books_all == null) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showMessage(getString(R.string.wait));
            return;
        }

        if (!proVersion && m_books_all != null && m_books_all.size() >= LIMIT_BOOKS_FREE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.version_pro));
            builder.setMessage(getString(R.string.purchase_message));

            // The negative button has an empty handler, so choosing it only closes the dialog.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });

            builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the purchase screen with a callback that stores proVersion = true for
                    // the current user. The local flag is set only after that write succeeds.
                    CreditsFragment fragment = CreditsFragment.newInstance();
                    fragment.setCallback(new CreditsFragment.OnCreditsListener() {
                        @Override
                        public void onPurchaseProVersion() {
                            FirebaseAuth mAuth = FirebaseAuth.getInstance();
                            FirebaseUser mUser = mAuth.getCurrentUser();
                            // The User sent to updateUser carries only the signed-in user's id and
                            // the flag.
                            User _user = new User();
                            _user.id = mUser.getUid();
                            _user.proVersion = true;
                            FirestoreManager.getInstance().updateUser(_user, new FirestoreManager.OnUpdateItemListener() {
                                @Override
                                public void onComplete() {
                                    proVersion = true;
                                }

                                @Override
                                public void onError(Exception exception) {
                                    if (getActivity() != null)
                                        ((MainActivity) getActivity()).showMessage
                                                (getString(R.string.general_error));
                                }
                            });
                        }
                    });

                    if (getActivity() != null)
                        ((MainActivity) getActivity()).replaceCurrentFragmentWithRecycle(fragment);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        if (getActivity() != null)
            ((MainActivity) getActivity()).replaceCurrentFragmentWithRecycle(BookFragment.newInstance(null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created before the change listener below, because that listener's callback calls
        // setFilter, which reads mFilter's fields.
        mFilter = new GFFilter();
        // The adapter reads m_books whenever it binds, so replacing or growing m_books and then
        // calling notifyDataSetChanged is enough to refresh the list.
        m_adapter = new RecyclerView.Adapter<BookItemViewHolder>() {
            @Override
            public int getItemCount() {
                // A null list counts as zero items, so the adapter can be attached before any data
                // has loaded.
                return (m_books == null) ? 0 : m_books.size();
            }

            @Override
            public BookItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return BookItemViewHolder.create(getActivity(), parent);
            }

            @Override
            public void onBindViewHolder(BookItemViewHolder holder, int position) {
                holder.fillWithItem(m_books.get(position));
            }
        };

        // init data
        FirestoreManager.getInstance().getAllBooksOnChanges
                (null, new FirestoreManager.OnTaskArrayBookListener() {
            @Override
            public void onComplete(final ArrayList<Book> books) {
                // Shows the spinner while filtering runs; the callback of setFilter(ArrayList)
                // turns it off again.
                m_swipeLayout.setRefreshing(true);
                m_books_all = books;
                setFilter(m_books_all);
                // Uploads images that are still stored only as local files for the delivered
                // books.
                syncImages(books);
            }

            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if (getActivity() != null)
                ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
            }
        });

        getProVersion();
    }

    /**
     * Loads the signed-in user's record and copies its proVersion flag. Errors are shown only
     * while the fragment is attached and an exception was actually given.
     */
    public void getProVersion() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mUser = mAuth.getCurrentUser();
        FirestoreManager.getInstance().getUser(mUser.getUid(), new FirestoreManager.OnUserItemListener() {
            @Override
            public void onComplete(final User _user) {
                proVersion = _user.proVersion;
                Log.i(TAG, "proVersion: " + proVersion);
            }
            @Override
            public void onError(Exception exception) {
                if (getActivity() == null) return;
                if (exception != null)
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).showMessage(exception.getLocalizedMessage());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, then wires up refresh, a vertical linear layout and the adapter. It
        // also sets paging on scroll, the search pipeline and hiding the keyboard when the user
        // taps outside the search field.
        View v = inflater.inflate(R.layout.book_list, container, false);
        ButterKnife.bind(this, v);

        m_swipeLayout.setOnRefreshListener(this);
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_recyclerView.setAdapter(m_adapter);

        // Every scroll event runs checkTopBottom, which asks for the next page once the last item
        // is fully visible.
        m_recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // is scrolled to top?
                // is scrolled to bottom?
                checkTopBottom();
            }
        });

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Pushes the full current text on every keystroke; the debounce below collapses
                // bursts of typing.
                _textInput.onNext(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Text is emitted only after 300 ms without a new keystroke, so typing "abc" quickly gives
        // one reload with "abc". observeOn moves the result to the main thread because loadData
        // touches views.
        disposable.add(textInput
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(final Object text) throws Exception {
                        Log.i(TAG, "accept" + text.toString());
                        // Stored so that later loadData and setFilter calls use the same search
                        // term.
                        search = text.toString();
                        loadData(true);
                    }
                }));

        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, search and unspecified actions (such as Enter on some keyboards) hide the
                // keyboard and consume the event by returning true; any other action is left to
                // default handling.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) ||
                        (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Returns false so the touch still goes on to normal handling after the keyboard is
        // hidden.
        v.findViewById(R.id.mainContainer).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        v.findViewById(R.id.empty_view).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search subscription belongs to this view; onCreateView adds a new one.
        disposable.clear();
    }

    /**
     * Needs an attached activity. When nothing has focus, a new unattached View is used so the
     * call still has a view to take a window token from.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();

        if (v == null)   v = new View(getActivity());
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Checks positions for the two supported layout managers and throws for any other. The
     * staggered branch reads two spans. "Bottom" means the last completely visible item equals
     * itemCount - 1: with 20 items, position 19 being fully visible calls onBottomList. With no
     * items, NO_POSITION (-1) equals 0 - 1, so an empty list also counts as bottom.
     */
    private void checkTopBottom() {
        if (m_recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager mgr = (StaggeredGridLayoutManager) m_recyclerView.getLayoutManager();
            if (mgr != null) {
                int[] firstPositions = mgr.findFirstCompletelyVisibleItemPositions(new int[2]);
                // With two spans the first row holds items 0 and 1, so either position in either
                // span counts as the top.
                if (firstPositions[0] == 0 || firstPositions[1] == 0 || firstPositions[0] == 1 || firstPositions[1] == 1) {
                    Log.i(TAG, "TOP!!!! ");
                }

                int[] lastVisible = mgr.findLastCompletelyVisibleItemPositions(new int[2]);
                if (lastVisible[0] == m_recyclerView.getLayoutManager().getItemCount() - 1
                        || lastVisible[1] == m_recyclerView.getLayoutManager().getItemCount() - 1) {
                    Log.i(TAG, "BOTTOM!!!! ");
                    onBottomList();
                }
            }

        } else if (m_recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager mgr = (LinearLayoutManager) m_recyclerView.getLayoutManager();
            if (mgr != null) {
                if (mgr.findFirstCompletelyVisibleItemPosition() == 0) {
                    Log.i(TAG, "TOP!!!! ");
                }

                if (mgr.findLastCompletelyVisibleItemPosition() == m_recyclerView.getLayoutManager().getItemCount() - 1) {
                    Log.i(TAG, "BOTTOM!!!! ");
                    onBottomList();
                }
            }
        } else
            throw new IllegalArgumentException
                    ("mRecyclerView layoutManager not implemented!");
    }

    /**
     * Skips the request while a load is running, because loadData keeps the spinner on until its
     * callback arrives; this avoids fetching the same next page twice.
     */
    protected void onBottomList() {
        if ( m_swipeLayout.isRefreshing() ) return;
        loadData(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start re-enables the options menu and reloads the first page.
        setHasOptionsMenu(true);
        loadData(true);
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    /**
     * Uses the document of the last shown book as the paging cursor; a first call passes null to
     * start from the beginning. For example, with 10 books shown, a bottom scroll asks for the
     * books after book 9's document and appends them. The empty view is hidden at the start and
     * shown again only if the resulting list is empty.
     */
    private void loadData(boolean firstCall) {
        m_swipeLayout.setRefreshing(true);
        m_emptyView.setVisibility(View.GONE);

        DocumentSnapshot documentSnapshot = null;
        // A non-first call reads m_books directly, so it expects at least one earlier load to have
        // set it.
        if (!firstCall && m_books.size() > 0) {
            Book book = m_books.get(m_books.size() - 1);
            documentSnapshot = (book != null) ? book.document : null;
        }

        FirestoreManager.getInstance().getBooks(documentSnapshot, mFilter, search, new FirestoreManager.OnTaskArrayBookListener() {
            @Override
            public void onComplete(final ArrayList<Book> books) {
                // A first call adopts the returned list object itself, and later pages are added
                // into that same object.
                if (firstCall)
                    m_books = books;
                else
                    m_books.addAll(books);

                m_adapter.notifyDataSetChanged();
                if (m_books.isEmpty())
                    m_emptyView.setVisibility(View.VISIBLE);
                m_swipeLayout.setRefreshing(false);
            }

            @Override
            public void onError(Exception e) {
                m_swipeLayout.setRefreshing(false);
                if (getActivity() != null)
                    ((MainActivity)getActivity()).showMessage(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Stores the filter and re-filters the full set. If m_books_all has not arrived yet, only the
     * stored filter changes, and it is applied when the change listener fires.
     */
    public void setFilter(GFFilter filter) {
        mFilter = filter;
        setFilter(m_books_all);
    }

    /**
     * Passes the library, kind and order ids plus the current search term to
     * FirestoreManager.setFilter, then replaces m_books with the result. Unlike loadData, a
     * non-empty result sets the empty view INVISIBLE rather than GONE.
     */
    private void setFilter(ArrayList<Book> books) {
        if (books == null)
            return;

        FirestoreManager.getInstance().setFilter(books, mFilter.libraryId, search,
                mFilter.kindId, mFilter.orderId,
                new FirestoreManager.OnTaskArrayBookListener() {
                    @Override
                    public void onComplete(ArrayList<Book> books) {
                        m_books = books;
                        m_adapter.notifyDataSetChanged();

                        if (m_books.isEmpty())
                            m_emptyView.setVisibility(View.VISIBLE);
                        else
                            m_emptyView.setVisibility(View.INVISIBLE);
                        m_swipeLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Exception exception) {
                        m_swipeLayout.setRefreshing(false);
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).showMessage(exception.getLocalizedMessage());
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request 8001 finishes the host activity.
        if (requestCode == 8001 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    /**
     * For each book with a local imagePath that decodes to a Bitmap, uploads it under the book's
     * id, then stores the returned URL and saves the book. Books without a path, or whose file
     * does not decode, are skipped. Each upload reports its own errors independently.
     */
    private void syncImages(final ArrayList<Book> books ) {
        for ( final Book book:books ) {
            if (book.imagePath == null)
                continue;

            Bitmap bitmap = BitmapFactory.decodeFile(book.imagePath);
            if (bitmap == null)
                continue;

            StorageManager storageManager = StorageManager.getInstance();
            storageManager.uploadImageBookBitmap(bitmap, book.id, new StorageManager.OnTaskUploadListener() {
                @Override
                public void onComplete(final String url) {
                    book.imageUrl = url;
                    // Clearing the path after the upload means a later syncImages pass skips this
                    // book once the update is saved.
                    book.imagePath = null;
                    update(book, null);
                }

                @Override
                public void onError(Exception exception) {
                    Log.e(TAG, "Error: " + exception.getLocalizedMessage());
                    if (getActivity() != null)
                        ((MainActivity)getActivity()).showMessage(exception.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Saves the book with FirestoreManager.updateBook, passing true. Success is only logged; a
     * failure is logged and also shown to the user while the fragment is attached.
     */
    private void update(final Book book, final FirestoreManager.OnUpdateItemListener listener) {
        m_swipeLayout.setRefreshing(true);

        FirestoreManager firestoreManager = FirestoreManager.getInstance();
        firestoreManager.updateBook(book, true, new FirestoreManager.OnTaskUpdateItemListener() {
            @Override
            public void onComplete() {
                Log.i(TAG, "Ok: ");
            }

            @Override
            public void onError(Exception exception) {
                Log.e(TAG, "Error: " + exception.getLocalizedMessage());
                if (getActivity() != null)
                    ((MainActivity)getActivity()).showMessage(exception.getLocalizedMessage());
            }
        });
    }

}
