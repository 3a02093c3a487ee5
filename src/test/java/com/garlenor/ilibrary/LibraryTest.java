/*
 * Exercises the library screens: the live list with each library's book count, opening a library
 * from its row, updating it, deleting it after a confirm dialog, the required title, and adding
 * and removing a cover. Tests reach the list through the libraries button and create libraries
 * through the plus menu, then read the stored libraries back to check what was saved.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlenor.ilibrary.fragments.LibraryFragment;
import com.garlenor.ilibrary.fragments.LibraryListFragment;
import com.garlenor.ilibrary.model.Library;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppRun {
    private void openLibraries() {
        signIn();
        main.findViewById(R.id.buttonLibraries).performClick();
        assertTrue(screen() instanceof LibraryListFragment);
    }

    /**
     * Saves a new library and leaves its edit screen open, so callers either keep editing it or
     * press back to the list.
     */
    private void createLibrary(String title) {
        menu(R.id.action_plus);
        assertTrue(screen() instanceof LibraryFragment);
        type(find(R.id.title), title);
        click(R.id.button);
        assertEquals(main.getString(R.string.created), toast());
    }

    private Library stored(int position) {
        return libraries().get(position);
    }

    @Test
    public void librariesAreListedLiveAndOpenFromTheirRow() {
        openLibraries();
        createLibrary("Living room");
        main.onBackPressed();
        createLibrary("Attic");
        main.onBackPressed();

        RecyclerView list = find(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The detail line counts each library's books; adding one to stored(0) changes row 0 at
        // once, so the list updates live and row 0 is stored(0).
        assertEquals("0 books", text(row(0).findViewById(R.id.detail)));
        addBook("Dune", stored(0).id, 0, null);
        assertEquals("1 books", text(row(0).findViewById(R.id.detail)));
        assertEquals("0 books", text(row(1).findViewById(R.id.detail)));
        ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
        assertEquals(2, list.getAdapter().getItemCount());

        // Reading the title from row 1 first lets the check hold whichever library that row shows.
        String title = text(row(1).findViewById(R.id.name));
        row(1).performClick();
        assertTrue(screen() instanceof LibraryFragment);
        assertEquals(title, text(find(R.id.title)));
    }

    @Test
    public void libraryIsUpdatedAndDeletedAfterConfirm() {
        openLibraries();
        createLibrary("Study");
        // createLibrary leaves the new library open, so saving again updates it instead of
        // creating a second one.
        type(find(R.id.title), "Big study");
        click(R.id.button);
        assertEquals(main.getString(R.string.updated), toast());
        assertEquals("Big study", stored(0).title);

        // Unlike a book, a library is only deleted after the positive button of a confirm dialog.
        menu(R.id.action_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.deleted), toast());
        assertTrue(screen() instanceof LibraryListFragment);
        assertEquals(0, ((RecyclerView) find(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void titleIsRequired() {
        openLibraries();
        menu(R.id.action_plus);
        click(R.id.button);

        assertEquals(main.getString(R.string.error_name), toast());
        assertTrue(libraries().isEmpty());
    }

    @Test
    public void pickedCoverIsUploadedOnSaveAndCanBeDeleted() throws Exception {
        openLibraries();
        menu(R.id.action_plus);
        type(find(R.id.title), "Cellar");
        click(R.id.image);
        dialogItem(0);
        pickImage();
        click(R.id.button);
        // The cover is uploaded after saving; waitFor polls until the stored library has an image
        // URL naming a local file.
        waitFor(() -> stored(0).haveImageUrl());

        final File cover = new File(URI.create(stored(0).imageUrl));
        assertTrue(cover.isFile());
        main.onBackPressed();
        // Waits until row 0 of the list shows the cover as a bitmap 20 pixels wide.
        waitFor(() -> ((ImageView) row(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.image)).getDrawable()).getBitmap().getWidth() == 20);

        row(0).performClick();
        click(R.id.image);
        dialogItem(1);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.image_deleted)));
        assertFalse(cover.exists());
        assertEquals("", stored(0).imageUrl);
    }

    @Test
    public void deletingACoverNeverUploadedShowsNoError() {
        openLibraries();
        createLibrary("Garage");
        // For a cover that was never uploaded, deleting shows no toast and the image URL stays
        // null, not the empty string a deleted upload leaves.
        int shown = ShadowToast.shownToastCount();
        click(R.id.image);
        dialogItem(1);

        assertEquals(shown, ShadowToast.shownToastCount());
        assertNull(stored(0).imageUrl);
    }
}
