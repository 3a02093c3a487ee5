/*
 * Encodes a book, a library and a user to JSON text and decodes them back, checking that the
 * book's title and each date come out equal.
 */
package com.garlenor.ilibrary;

import static org.junit.Assert.*;

import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.model.User;

import java.util.Date;

import org.junit.Test;

/** Books, libraries and users as JSON text, dates included. */
public class JsonTest {
    @Test
    public void booksLibrariesAndUsersKeepTheirDatesThroughJson() {
        // The date carries 123 milliseconds, so equality also shows the encoding keeps millisecond
        // precision.
        Date date = new Date(1500000000123L);
        Book book = new Book();
        book.title = "Dune";
        book.published = date;
        assertEquals("Dune", Book.decode(book.encode()).title);
        assertEquals(date, Book.decode(book.encode()).published);

        Library library = new Library("hall", "Hall");
        library.date_insert = date;
        assertEquals(date, Library.decode(library.encode()).date_insert);

        User user = new User();
        user.date_proVersion = date;
        assertEquals(date, User.decode(user.encode()).date_proVersion);
    }
}
