/*
 * Wraps Firestore behind callback interfaces. Each public method builds a document reference or
 * query, runs it asynchronously and reports through onComplete or onError, turning snapshots into
 * Book, Library or User objects through their setDataFromDocument. List reads go through
 * userDocuments and single book or library reads through ownDocument, both of which need a
 * signed-in user. New documents are written with add and changes with a merging set. getBooks
 * pages on the server, while setFilter repeats its filtering and ordering in memory on books
 * already loaded.
 */
package com.garlenor.ilibrary.server;

import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.GFFilter;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.model.OrderFilterEnum;
import com.garlenor.ilibrary.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that reads and writes the signed-in user's libraries, books and user document in
 * Firestore. Every query is limited to the documents whose "user" is the signed-in uid.
 */
public class FirestoreManager {
    public static final String TAG = FirestoreManager.class.getSimpleName();

    /**
     * Books delivered by one call of getBooks.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * The instance has no fields of its own; every call fetches FirebaseFirestore and FirebaseAuth
     * afresh.
     */
    public static synchronized FirestoreManager getInstance() {
        if (instance == null)
            synchronized (FirestoreManager.class) {
                if (instance == null)
                    instance = new FirestoreManager();
            }
        return instance;
    }

    private static FirestoreManager instance;

    private FirestoreManager() {
    }

    public interface OnTaskArrayBookListener {
        void onComplete(ArrayList<Book> books);

        void onError(Exception e);
    }

    public interface OnTaskItemBookListener {
        void onComplete(Book book);

        void onError(Exception e);
    }

    public interface OnTaskArrayLibraryListener {
        void onComplete(ArrayList<Library> libraries);

        void onError(Exception e);
    }

    public interface OnTaskItemLibraryListener {
        void onComplete(Library library);

        void onError(Exception e);
    }

    public interface OnTaskAddItemListener {
        void onComplete(String idDocument);

        void onError(Exception e);
    }

    /**
     * Adds no methods, so any implementation can be passed where an OnUpdateItemListener is
     * expected, as updateLibrary and updateBook do through update.
     */
    public interface OnTaskUpdateItemListener extends OnUpdateItemListener {
    }

    public interface OnUpdateItemListener {
        void onComplete();

        void onError(Exception e);
    }

    public interface OnUserItemListener {
        void onComplete(User user);

        void onError(Exception e);
    }

    private CollectionReference collection(String name) {
        return FirebaseFirestore.getInstance().collection(name);
    }

    private Query userDocuments(String collectionName) {
        // Reads the uid each time a query is built, so queries follow whichever user is signed in
        // at that moment; a signed-in user is needed here.
        return collection(collectionName).whereEqualTo("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private Query booksOf(String libraryId) {
        Query query = userDocuments(Book.COLLECTION_NAME);
        // The library field is matched against a path string, so a libraryId of "abc" filters on
        // "library/abc". A null libraryId leaves the books of every library in.
        if (libraryId != null)
            query = query.whereEqualTo("library", "library/" + libraryId);
        return query;
    }

    /**
     * The document read, or null when the read failed, or it does not exist or belongs to another
     * user.
     */
    private DocumentSnapshot ownDocument(Task<DocumentSnapshot> task) {
        if (!task.isSuccessful())
            return null;
        DocumentSnapshot document = task.getResult();
        // A document that exists but whose user field differs from the current uid is treated as
        // missing, so callers cannot tell it apart from a deleted one.
        if (!document.exists() || !FirebaseAuth.getInstance().getCurrentUser().getUid().equals(document.getString("user")))
            return null;
        return document;
    }

    private static ArrayList<Book> toBooks(List<DocumentSnapshot> documents) {
        ArrayList<Book> books = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            Book book = new Book();
            book.setDataFromDocument(document);
            books.add(book);
        }
        return books;
    }

    private static ArrayList<Library> toLibraries(List<DocumentSnapshot> documents) {
        ArrayList<Library> libraries = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            Library library = new Library();
            library.setDataFromDocument(document);
            libraries.add(library);
        }
        return libraries;
    }

    private void add(String collectionName, Map<String, Object> data, final OnTaskAddItemListener listener) {
        collection(collectionName).add(data).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(Task<DocumentReference> task) {
                // Only the generated document id is reported; this method does not set the id
                // field of the caller's object.
                if (task.isSuccessful())
                    listener.onComplete(task.getResult().getId());
                else
                    listener.onError(task.getException());
            }
        });
    }

    /**
     * Merges the fields into the document, creating it on the first write.
     */
    private void update(String collectionName, String id, Map<String, Object> data, OnUpdateItemListener listener) {
        // SetOptions.merge keeps fields absent from the map, so a partial map changes only the
        // fields it names.
        whenDone(collection(collectionName).document(id).set(data, SetOptions.merge()), listener);
    }

    private static void whenDone(Task<Void> write, final OnUpdateItemListener listener) {
        write.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful())
                    listener.onComplete();
                else
                    listener.onError(task.getException());
            }
        });
    }

    /*
     Libraries
     */

    public void getLibrary(String id, final OnTaskItemLibraryListener listener) {
        collection(Library.COLLECTION_NAME).document(id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                DocumentSnapshot document = ownDocument(task);
                if (document == null) {
                    // A successful read that ownDocument rejects gets a plain Exception with this
                    // message; a failed read passes on the task's own exception.
                    listener.onError(task.isSuccessful() ? new Exception("Library not found") : task.getException());
                    return;
                }
                Library library = new Library();
                library.setDataFromDocument(document);
                listener.onComplete(library);
            }
        });
    }

    public void getAllLibraries(final OnTaskArrayLibraryListener listener) {
        userDocuments(Library.COLLECTION_NAME).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful())
                    listener.onComplete(toLibraries(task.getResult().getDocuments()));
                else
                    listener.onError(task.getException());
            }
        });
    }

    /**
     * The listener is called with the current libraries and again on every change.
     */
    public void getLibrariesOnChanges(final OnTaskArrayLibraryListener listener) {
        userDocuments(Library.COLLECTION_NAME).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                // On a failed listen Firestore passes the exception and a null snapshot, so the
                // snapshot is read only when e is null.
                if (e != null)
                    listener.onError(e);
                else
                    listener.onComplete(toLibraries(snapshot.getDocuments()));
            }
        });
    }

    public void addLibrary(Library library, OnTaskAddItemListener listener) {
        add(Library.COLLECTION_NAME, library.getMap(), listener);
    }

    public void updateLibrary(Library library, OnTaskUpdateItemListener listener) {
        update(Library.COLLECTION_NAME, library.id, library.getMap(), listener);
    }

    public void deleteLibrary(String id, OnUpdateItemListener listener) {
        // Only the library document is removed; books whose library field points at it are left as
        // they are.
        whenDone(collection(Library.COLLECTION_NAME).document(id).delete(), listener);
    }

    /*
     Books
     */

    public void getBook(String id, final OnTaskItemBookListener listener) {
        collection(Book.COLLECTION_NAME).document(id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                DocumentSnapshot document = ownDocument(task);
                if (document == null) {
                    listener.onError(task.isSuccessful() ? new Exception("Book not found") : task.getException());
                    return;
                }
                Book book = new Book();
                book.setDataFromDocument(document);
                listener.onComplete(book);
            }
        });
    }

    public void addBook(Book book, OnTaskAddItemListener listener) {
        add(Book.COLLECTION_NAME, book.getMap(), listener);
    }

    /**
     * With imageOnly the image path is written even when null, which clears a pending upload.
     */
    public void updateBook(Book book, boolean imageOnly, OnTaskUpdateItemListener listener) {
        update(Book.COLLECTION_NAME, book.id, book.getMap(imageOnly), listener);
    }

    public void deleteBook(String id, OnUpdateItemListener listener) {
        whenDone(collection(Book.COLLECTION_NAME).document(id).delete(), listener);
    }

    /**
     * All the user's books, or only those of libraryId when it is not null; the listener is called
     * again on every change.
     */
    public void getAllBooksOnChanges(String libraryId, final OnTaskArrayBookListener listener) {
        booksOf(libraryId).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                if (e != null)
                    listener.onError(e);
                else
                    listener.onComplete(toBooks(snapshot.getDocuments()));
            }
        });
    }

    /**
     * One page of PAGE_SIZE books after startAfter (from the first when null), with the filter's
     * library, kind (0 is any) and order, and the search text as a word prefix.
     */
    public void getBooks(DocumentSnapshot startAfter, GFFilter filter, String search, final OnTaskArrayBookListener listener) {
        Query query = booksOf(filter.libraryId);
        // A kind of 0 means any kind. Other values are compared as long, so kind 3 matches a
        // stored number 3.
        if (filter.kindId != 0)
            query = query.whereEqualTo("kind", (long) filter.kindId);
        // The search is lowercased and must equal one element of the querySearch array, so "ha"
        // finds a book only if that array holds "ha" itself.
        if (search != null && search.length() > 0)
            query = query.whereArrayContains("querySearch", search.toLowerCase());

        // Only Title_asc and Date_asc sort ascending, and any other id sorts descending. An id
        // that matches no title constant orders by date_insert, so an unknown id gives date_insert
        // descending.
        query = query.orderBy(byTitle(filter.orderId) ? "title" : "date_insert",
                ascending(filter.orderId) ? Query.Direction.ASCENDING : Query.Direction.DESCENDING).limit(PAGE_SIZE);
        // Paging resumes after the given snapshot's position in this order, so the caller passes
        // the last document of the page before.
        if (startAfter != null)
            query = query.startAfter(startAfter);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful())
                    listener.onComplete(toBooks(task.getResult().getDocuments()));
                else
                    listener.onError(task.getException());
            }
        });
    }

    /**
     * The rules of getBooks applied to the given books in memory, without paging.
     */
    public void setFilter(ArrayList<Book> books, String libraryId, String search, int kindId, int orderId, OnTaskArrayBookListener listener) {
        ArrayList<Book> filtered = new ArrayList<>();
        for (Book book : books) {
            if (libraryId != null && !libraryId.equals(book.libraryRef))
                continue;
            // book.kind is unboxed for the comparison, and a book with no kind is dropped whenever
            // a kind is chosen.
            if (kindId != 0 && (book.kind == null || book.kind != kindId))
                continue;
            if (search != null && search.length() > 0) {
                // Reads querySearch from the stored snapshot, so this test mirrors the server's
                // whereArrayContains: the lowercased search must be one element of that list.
                Object terms = book.document.get("querySearch");
                if (!(terms instanceof List) || !((List<?>) terms).contains(search.toLowerCase()))
                    continue;
            }
            filtered.add(book);
        }

        final boolean byTitle = byTitle(orderId);
        final boolean ascending = ascending(orderId);
        Collections.sort(filtered, new Comparator<Book>() {
            @Override
            public int compare(Book a, Book b) {
                // Only the new filtered list is sorted, never the input. Nulls come first when
                // ascending, because compareValues ranks null below any value, and last once the
                // result is negated.
                int result = byTitle ? compareValues(a.title, b.title) : compareValues(a.date_insert, b.date_insert);
                return ascending ? result : -result;
            }
        });
        // Called synchronously, before setFilter returns, unlike the Firestore-backed methods.
        listener.onComplete(filtered);
    }

    /**
     * Both helpers compare orderId with enum ordinals, so reordering the constants of
     * OrderFilterEnum changes which stored ids mean which order.
     */
    private static boolean byTitle(int orderId) {
        return orderId == OrderFilterEnum.OrderFilter_Title_asc.ordinal() || orderId == OrderFilterEnum.OrderFilter_Title_desc.ordinal();
    }

    private static boolean ascending(int orderId) {
        return orderId == OrderFilterEnum.OrderFilter_Title_asc.ordinal() || orderId == OrderFilterEnum.OrderFilter_Date_asc.ordinal();
    }

    private static <T extends Comparable<T>> int compareValues(T a, T b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        return a.compareTo(b);
    }

    /*
     User
     */

    /**
     * A user document that does not exist yet is reported as onError(null).
     */
    public void getUser(String uid, final OnUserItemListener listener) {
        // Reads the document whose id is the uid, with no user-field check, unlike getBook and
        // getLibrary.
        collection(User.COLLECTION_NAME).document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (!task.isSuccessful()) {
                    listener.onError(task.getException());
                    return;
                }
                if (!task.getResult().exists()) {
                    // Callers can tell this case from a failed read only by the null argument.
                    listener.onError(null);
                    return;
                }
                User user = new User();
                user.setDataFromDocument(task.getResult());
                listener.onComplete(user);
            }
        });
    }

    public void updateUser(User user, OnUpdateItemListener listener) {
        // Merges under user.id as the document id, so the first call creates the user document
        // that getUser reports as missing until then.
        update(User.COLLECTION_NAME, user.id, user.getMap(), listener);
    }
}
