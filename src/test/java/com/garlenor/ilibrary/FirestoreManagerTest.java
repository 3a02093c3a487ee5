/*
 * Calls FirestoreManager directly with three books, two in library "hall" and one in "office", of
 * kinds 3 and 9. Each query goes through both: getBooks fetches a page from the server, setFilter
 * applies the same rules to the books already loaded, and the two title lists must match. Each
 * test first signs in with a fresh random address, and the paging test shows that another new user
 * sees none of these books.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;

import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.GFFilter;
import com.garlenor.ilibrary.model.OrderFilterEnum;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** The query rules the book list rests on, on the server and in memory. */
public class FirestoreManagerTest extends AppRun {
    private final FirestoreManager manager = FirestoreManager.getInstance();

    @Before
    public void signInAndAddBooks() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(UUID.randomUUID() + "@example.org", "secret");
        addBook("Cherry Orchard", "hall", 3, null);
        addBook("apple tree", "hall", 9, null);
        addBook("Banana Split", "office", 9, null);
    }

    /**
     * Builds a filter with the order stored as the enum constant's ordinal, the form orderId
     * holds.
     */
    private static GFFilter filter(String libraryId, int kindId, OrderFilterEnum order) {
        GFFilter filter = new GFFilter();
        filter.libraryId = libraryId;
        filter.kindId = kindId;
        filter.orderId = order.ordinal();
        return filter;
    }

    private static List<String> titles(ArrayList<Book> books) {
        List<String> titles = new ArrayList<>();
        for (Book book : books)
            titles.add(book.title);
        return titles;
    }

    /** The titles of one page from getBooks and of the same rules applied by setFilter. */
    private List<List<String>> both(GFFilter filter, String search) {
        final List<List<String>> found = new ArrayList<>();
        // One listener receives both results, so found[0] is the getBooks page and found[1] the
        // setFilter result; any error fails the test.
        FirestoreManager.OnTaskArrayBookListener listener = new FirestoreManager.OnTaskArrayBookListener() {
            @Override
            public void onComplete(ArrayList<Book> books) {
                found.add(titles(books));
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
        // A null start document asks for the first page; idle lets the server answer before
        // setFilter runs.
        manager.getBooks(null, filter, search, listener);
        idle();
        // setFilter gets the filter's fields one by one and works over the list books() returns.
        manager.setFilter(books(), filter.libraryId, search, filter.kindId, filter.orderId, listener);
        assertEquals(found.get(0), found.get(1));
        return found;
    }

    private List<String> page(GFFilter filter, String search) {
        return both(filter, search).get(0);
    }

    @Test
    public void libraryKindAndSearchNarrowTheBooks() {
        // Title order is case-sensitive: uppercase sorts before lowercase, so "apple tree" comes
        // last ascending and first descending.
        assertEquals(List.of("apple tree", "Cherry Orchard"), page(filter("hall", 0, OrderFilterEnum.OrderFilter_Title_desc), null));
        assertEquals(List.of("Banana Split", "apple tree"), page(filter(null, 9, OrderFilterEnum.OrderFilter_Title_asc), null));
        // An empty search string narrows nothing, just like null.
        assertEquals(List.of("apple tree"), page(filter("hall", 9, OrderFilterEnum.OrderFilter_Title_asc), ""));
        // "ORCH" matches the word "Orchard" whatever the case, while "rchard" starts no word and
        // finds nothing.
        assertEquals(List.of("Cherry Orchard"), page(filter(null, 0, OrderFilterEnum.OrderFilter_Title_asc), "ORCH"));
        assertEquals(List.of(), page(filter(null, 0, OrderFilterEnum.OrderFilter_Title_asc), "rchard"));
    }

    @Test
    public void eachOrderSortsByTitleOrByInsertion() throws Exception {
        assertEquals(List.of("Banana Split", "Cherry Orchard", "apple tree"), page(filter(null, 0, OrderFilterEnum.OrderFilter_Title_asc), null));
        assertEquals(List.of("apple tree", "Cherry Orchard", "Banana Split"), page(filter(null, 0, OrderFilterEnum.OrderFilter_Title_desc), null));
        // The pause of just over a second makes the new book's insertion time later than the other
        // three, so date order puts it first descending and at index 3 ascending.
        Thread.sleep(1100);
        addBook("Date Palm", "hall", 0, null);
        assertEquals("Date Palm", page(filter(null, 0, OrderFilterEnum.OrderFilter_Date_desc), null).get(0));
        assertEquals("Date Palm", page(filter(null, 0, OrderFilterEnum.OrderFilter_Date_asc), null).get(3));
    }

    @Test
    public void pagesFollowTheLastDocumentAndHoldOnlyTheUsersBooks() {
        // The three books from setup plus PAGE_SIZE more exceed one page, yet books() returns
        // exactly PAGE_SIZE of them.
        for (int i = 0; i < FirestoreManager.PAGE_SIZE; i++)
            addBook(String.format("Page %02d", i), "hall", 0, null);
        ArrayList<Book> first = books();
        assertEquals(FirestoreManager.PAGE_SIZE, first.size());

        final List<String> next = new ArrayList<>();
        GFFilter filter = filter(null, 0, OrderFilterEnum.OrderFilter_Title_asc);
        manager.getBooks(null, filter, null, new FirestoreManager.OnTaskArrayBookListener() {
            @Override
            public void onComplete(ArrayList<Book> books) {
                // The second call starts after the first page's last document. The expected rest
                // implies a page of 20: Banana Split, Cherry Orchard and Page 00 to Page 17 fill
                // the first page, leaving Page 18, Page 19 and apple tree.
                manager.getBooks(books.get(books.size() - 1).document, filter, null, new FirestoreManager.OnTaskArrayBookListener() {
                    @Override
                    public void onComplete(ArrayList<Book> page) {
                        next.addAll(titles(page));
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }

            @Override
            public void onError(Exception e) {
            }
        });
        idle();
        assertEquals(List.of("Page 18", "Page 19", "apple tree"), next);

        // Signing in as another new user must show none of these books.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(UUID.randomUUID() + "@example.org", "secret");
        assertTrue(books().isEmpty());
    }

    @Test
    public void userWithoutADocumentIsAnErrorWithoutException() {
        final List<Object> errors = new ArrayList<>();
        // No user document was stored, so getUser must call onError with a null exception;
        // String.valueOf turns that into "null".
        manager.getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), new FirestoreManager.OnUserItemListener() {
            @Override
            public void onComplete(com.garlenor.ilibrary.model.User user) {
                fail();
            }

            @Override
            public void onError(Exception e) {
                errors.add(String.valueOf(e));
            }
        });
        idle();
        assertEquals(List.of("null"), errors);
    }
}
