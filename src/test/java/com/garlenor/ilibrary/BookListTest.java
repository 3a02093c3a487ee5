/*
 * Drives the signed-in book list through the AppRun helpers. Rows appear as books are stored, and
 * the search box narrows them by the start of a word. Scrolling to the last loaded row fetches the
 * next page. A book saved with a local cover path gets that cover uploaded once the list shows it.
 * Each test signs in and adds a library before adding books to it.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.server.FirestoreManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BookListTest extends AppRun {
    /**
     * Counts the rows the list's adapter holds, which every paging and search assertion below
     * compares against.
     */
    private int shown() {
        return ((RecyclerView) find(R.id.list)).getAdapter().getItemCount();
    }

    @Test
    public void listIsLiveAndTheSearchBoxFindsWordPrefixes() throws Exception {
        signIn();
        addLibrary("Hall");
        addBook("Night Train", libraries().get(0).id, 0, null);
        addBook("Morning Star", libraries().get(0).id, 0, null);
        assertEquals(2, shown());

        // "tra" matches the start of the word "Train", so one row stays; "ight" sits inside
        // "Night" but starts no word, so nothing matches.
        type(find(R.id.search), "tra");
        waitFor(() -> shown() == 1);
        assertEquals("Night Train", text(row(0).findViewById(R.id.title)));
        type(find(R.id.search), "ight");
        waitFor(() -> shown() == 0);

        type(find(R.id.search), "");
        waitFor(() -> shown() == 2);
        ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
        idle();
        assertEquals(2, shown());

        menu(R.id.action_filter);
        main.onBackPressed();
        type(find(R.id.search), "night");
        waitFor(() -> shown() == 1);
        // The pause and idle let any delayed search work finish, and then BookListFragment must
        // have logged "acceptnight" exactly once for the query typed after coming back from the
        // filter screen.
        Thread.sleep(500);
        idle();
        assertEquals(1, ShadowLog.getLogsForTag("BookListFragment").stream().filter(log -> log.msg.equals("acceptnight")).count());
    }

    @Test
    public void nextPageLoadsAtTheBottom() {
        signIn();
        addLibrary("Hall");
        for (int i = 0; i < FirestoreManager.PAGE_SIZE + 5; i++)
            addBook("Book " + i, libraries().get(0).id, 0, null);
        main.findViewById(R.id.buttonBooks).performClick();
        // Only PAGE_SIZE books load at first; reaching row PAGE_SIZE - 1 and idling brings in the
        // 5 that are left.
        assertEquals(FirestoreManager.PAGE_SIZE, shown());

        row(FirestoreManager.PAGE_SIZE - 1);
        idle();
        assertEquals(FirestoreManager.PAGE_SIZE + 5, shown());
    }

    @Test
    public void pendingCoverIsUploadedWhenTheListLoads() throws Exception {
        signIn();
        addLibrary("Hall");
        // Writes a 12 by 8 blue JPEG into the app's files directory and passes its path as the
        // book's pending image path.
        Bitmap bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File pending = new File(main.getFilesDir(), "pending.jpg");
        try (FileOutputStream out = new FileOutputStream(pending)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        addBook("Waiting Cover", libraries().get(0).id, 0, pending.getPath());

        // Loading the list must upload the file: the book then has an image URL naming an existing
        // local file, and its image path is cleared.
        waitFor(() -> books().get(0).haveImageUrl());
        Book book = books().get(0);
        assertNull(book.imagePath);
        assertTrue(new File(URI.create(book.imageUrl)).isFile());
    }
}
