/*
 * Checks the filter screen's defaults, then picks a kind, a library and an order, applies them to
 * the book list and clears them again. The four books are spread so each condition removes
 * something: Delta has another kind and Gamma another library, leaving Alpha and Beta.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import com.garlenor.ilibrary.fragments.BookListFragment;
import com.garlenor.ilibrary.fragments.FilterFragment;

import org.junit.Test;

public class FilterTest extends AppRun {
    @Test
    public void appliedFilterShowsOneLibrarysKindInTheChosenOrderAndClearShowsAll() {
        signIn();
        addLibrary("Hall");
        addLibrary("Office");
        // The test does not fix the order libraries come back in, so Hall's index is looked up.
        int hall = libraries().get(0).title.equals("Hall") ? 0 : 1;
        String hallId = libraries().get(hall).id;
        addBook("Alpha", hallId, 9, null);
        addBook("Beta", hallId, 9, null);
        addBook("Delta", hallId, 0, null);
        addBook("Gamma", libraries().get(1 - hall).id, 9, null);

        menu(R.id.action_filter);
        assertTrue(screen() instanceof FilterFragment);
        assertEquals(main.getString(R.string.BookKind_NotSpecified), text(find(R.id.kind)));
        assertEquals(main.getString(R.string.select_library), text(find(R.id.library)));
        assertEquals(main.getString(R.string.order_recent_desc), text(find(R.id.orderBy)));

        click(R.id.kind);
        choose(picker(), 9 + 2);
        assertEquals(main.getString(R.string.BookKind_Fantasy), text(find(R.id.kind)));
        click(R.id.library);
        // The filter's library picker has its rows one further down than the book screen's, so
        // Hall is its index plus 3.
        choose(picker(), hall + 3);
        assertEquals("Hall", text(find(R.id.library)));
        click(R.id.orderBy);
        choose(picker(), 1 + 2);
        assertEquals(main.getString(R.string.order_title_desc), text(find(R.id.orderBy)));

        click(R.id.buttonApply);
        assertTrue(screen() instanceof BookListFragment);
        // Only Alpha and Beta are kind 9 in Hall, and title descending puts Beta first.
        assertEquals(2, ((RecyclerView) find(R.id.list)).getAdapter().getItemCount());
        assertEquals("Beta", text(row(0).findViewById(R.id.title)));
        assertEquals("Alpha", text(row(1).findViewById(R.id.title)));

        menu(R.id.action_filter);
        // Reopening keeps the applied library; clearing returns to the list with all four books.
        assertEquals("Hall", text(find(R.id.library)));
        click(R.id.buttonClear);
        assertEquals(4, ((RecyclerView) find(R.id.list)).getAdapter().getItemCount());
    }
}
