/*
 * Covers the book edit screen opened from the menu: creating, updating and deleting a book, the
 * title and library checks, the kind, library and published-date pickers, and picking then
 * deleting a cover. Each test signs in first, then checks both the toast and the books or
 * libraries read back from storage, so the screen and the saved data must agree.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garlenor.ilibrary.fragments.BookFragment;
import com.garlenor.ilibrary.fragments.BookListFragment;
import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.Library;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookTest extends AppRun {
    @Test
    public void bookIsCreatedInTheFirstLibraryUpdatedAndDeleted() {
        signIn();
        addLibrary("Hall");
        // With one library stored, the new-book screen preselects it, so the library field shows
        // "Hall" before any picking.
        menu(R.id.action_plus);
        assertTrue(screen() instanceof BookFragment);
        assertEquals("Hall", text(find(R.id.library)));
        type(find(R.id.title), "Night Train");
        type(find(R.id.author), "Lea Stone");
        type(find(R.id.note), "signed copy");
        click(R.id.button);
        assertEquals(main.getString(R.string.created), toast());

        // Back leads to the list where the new book is row 0; clicking the row reopens the edit
        // screen filled with the stored author.
        main.onBackPressed();
        assertEquals("Night Train", text(row(0).findViewById(R.id.title)));
        row(0).performClick();
        assertEquals("Lea Stone", text(find(R.id.author)));
        type(find(R.id.title), "Night Train Home");
        click(R.id.button);
        assertEquals(main.getString(R.string.updated), toast());
        // Only the title was retyped, so the note keeps the value first saved.
        assertEquals("Night Train Home", books().get(0).title);
        assertEquals("signed copy", books().get(0).note);

        // A book is deleted without a confirm dialog: the toast shows at once and the screen
        // returns to an empty list.
        menu(R.id.action_delete);
        assertEquals(main.getString(R.string.deleted), toast());
        assertTrue(screen() instanceof BookListFragment);
        assertTrue(books().isEmpty());
        assertEquals(0, ((RecyclerView) find(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void titleAndLibraryAreRequiredAndABlankPickerRowGivesNothing() {
        signIn();
        menu(R.id.action_plus);
        // Saving with no title fails on the title check, before any library is looked at.
        click(R.id.button);
        assertEquals(main.getString(R.string.error_title), toast());

        Fragment book = screen();
        find(R.id.library).performClick();
        // Running one main-looper task lets the click show the picker, which is then the first
        // child fragment of the book screen.
        shadowOf(Looper.getMainLooper()).runOneTask();
        DialogFragment picker = (DialogFragment) book.getChildFragmentManager().getFragments().get(0);
        // Confirming twice with no row picked must leave the field on its select-library prompt
        // rather than pick a library.
        picker.getDialog().findViewById(R.id.dialogConfirm).performClick();
        idle();
        picker.getDialog().findViewById(R.id.dialogConfirm).performClick();
        idle();
        assertEquals(main.getString(R.string.select_library), text(find(R.id.library)));
        picker.dismiss();

        type(find(R.id.title), "Orphan");
        click(R.id.button);
        // With a title but still no library the save is refused with the library error, and
        // nothing is stored.
        assertEquals(main.getString(R.string.error_library), toast());
        assertTrue(books().isEmpty());
    }

    @Test
    public void pickersSetKindLibraryAndAPastPublishedDate() {
        signIn();
        addLibrary("Hall");
        addLibrary("Office");
        menu(R.id.action_plus);
        type(find(R.id.title), "Poems");

        click(R.id.kind);
        // Kind picker rows sit two above the kind id: row 22 gives kind 20, shown as
        // BookKind_Poesia and stored as 20 below.
        choose(picker(), 20 + 2);
        assertEquals(main.getString(R.string.BookKind_Poesia), text(find(R.id.kind)));
        ArrayList<Library> libraries = libraries();
        // The test does not fix the order libraries come back in, so it finds the index of
        // "Office" first; its picker row is that index plus 2.
        int office = libraries.get(0).title.equals("Office") ? 0 : 1;
        click(R.id.library);
        choose(picker(), office + 2);
        assertEquals("Office", text(find(R.id.library)));

        click(R.id.published);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar past = Calendar.getInstance();
        past.set(1999, Calendar.MAY, 1);
        // The date dialog must allow 1 May 1999 and its latest day must be earlier than 86400000
        // ms, one day, after now.
        assertTrue(date.getDatePicker().getMinDate() < past.getTimeInMillis());
        assertTrue(date.getDatePicker().getMaxDate() < System.currentTimeMillis() + 86400000L);
        date.updateDate(1999, Calendar.MAY, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1999", text(find(R.id.published)));

        click(R.id.button);
        Book book = books().get(0);
        assertEquals(20L, (long) book.kind);
        // getDateStringFormat turns the stored published date back into "1999", the same text the
        // field showed.
        assertEquals("1999", Book.getDateStringFormat(book.published));
        assertEquals(libraries.get(office).id, book.libraryRef);
    }

    @Test
    public void pickedCoverIsUploadedAfterCreateAndCanBeDeleted() throws Exception {
        signIn();
        addLibrary("Hall");
        menu(R.id.action_plus);
        type(find(R.id.title), "Covered");
        // Item 0 of the image dialog followed by pickImage attaches a cover, and the upload is
        // only checked after the create click.
        click(R.id.image);
        dialogItem(0);
        pickImage();
        click(R.id.button);
        waitFor(() -> books().get(0).haveImageUrl());
        File cover = new File(URI.create(books().get(0).imageUrl));
        assertTrue(cover.isFile());
        assertNull(books().get(0).imagePath);

        // Item 1 of the same dialog deletes the cover: the uploaded file is removed and the stored
        // image URL becomes an empty string.
        click(R.id.image);
        dialogItem(1);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.image_deleted)));
        assertFalse(cover.exists());
        assertEquals("", books().get(0).imageUrl);
    }
}
