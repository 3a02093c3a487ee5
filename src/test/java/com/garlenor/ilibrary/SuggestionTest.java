/*
 * Checks that the new-book form fills from a book lookup, either by picking a suggestion under the
 * title field or by scanning an ISBN, and that the filled year is kept once the book is saved.
 * Each test starts with newBook's AppRun steps and polls with waitFor, since lookup results arrive
 * after the calls that start them.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.garlenor.ilibrary.model.Book;

import org.junit.Test;

public class SuggestionTest extends AppRun {
    private void newBook() {
        signIn();
        addLibrary("Hall");
        menu(R.id.action_plus);
    }

    private void assertFilledWithTheQuietHarbour() {
        assertEquals("The Quiet Harbour", text(find(R.id.title)));
        assertEquals("Anna Marsh, Paul Reed", text(find(R.id.author)));
        assertEquals("North Shore Press", text(find(R.id.publisher)));
        assertEquals("2004", text(find(R.id.published)));
        assertEquals(main.getString(R.string.BookKind_Dramma), text(find(R.id.kind)));
    }

    @Test
    public void typedTitleShowsSuggestionsAndAPickFillsTheForm() throws Exception {
        newBook();
        final AutoCompleteTextView title = find(R.id.title);
        title.setText("h");
        title.setText("harbour & north");
        waitFor(() -> title.getAdapter().getCount() == 1);
        assertEquals("Harbour Roads & the North", text(title.getAdapter().getView(0, null, null).findViewById(R.id.title)));
        title.setText("harbour");
        waitFor(() -> title.getAdapter().getCount() == 2);

        ListAdapter suggestions = title.getAdapter();
        // Two titles match "harbour" and their order is not fixed, so the row titled The Quiet
        // Harbour is found by its text before it is clicked.
        int position = text(suggestions.getView(0, null, null).findViewById(R.id.title)).equals("The Quiet Harbour") ? 0 : 1;
        suggestions.getView(position, null, null).performClick();
        idle();
        assertFilledWithTheQuietHarbour();

        click(R.id.button);
        // After saving, the first stored book's date formats back to the bare year 2004.
        assertEquals("2004", Book.getDateStringFormat(books().get(0).published));
        // Going back and reopening the saved book checks that the year survives the round trip
        // into the form.
        main.onBackPressed();
        row(0).performClick();
        idle();
        assertEquals("2004", text(find(R.id.published)));
    }

    @Test
    public void scannedIsbnFillsTheFormOrIsNotFound() throws Exception {
        newBook();
        click(R.id.barcode);
        answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9781111111113"));
        waitFor(() -> text(find(R.id.title)).length() > 0);
        assertFilledWithTheQuietHarbour();

        click(R.id.barcode);
        // An ISBN that no volume has must end in the not-found toast.
        answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780000000000"));
        waitFor(() -> main.getString(R.string.book_not_found).equals(toast()));
    }
}
