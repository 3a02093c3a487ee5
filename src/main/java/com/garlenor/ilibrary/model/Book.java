/*
 * Holds one book record and converts it between the formats the app uses: Moshi JSON for passing
 * it around, a JSON volume object from a book search service, a Firestore DocumentSnapshot, and
 * the field map written back to Firestore. getMap also builds querySearch, a sorted list of
 * lowercase prefixes of the text fields, so that books can be found by what a user types. Dates
 * are kept as Date objects here but stored in Firestore as whole seconds since the epoch.
 */
package com.garlenor.ilibrary.model;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {

    /*
     Properties
     */

    public transient DocumentSnapshot document;

    //Properties field database
    static public final String COLLECTION_NAME = "book";

    /**
     * Firestore document id; getMap uses its presence to tell an update from a new insert.
     */
    public String id;

    /**
     * Holds only the library id; the stored value carries the library/ prefix, which
     * setDataFromDocument strips and getMap adds back.
     */
    public String libraryRef; //reference to another collection

    public String title;

    public String author;

    public String publisher;

    public String note;

    public String posto;

    /**
     * Numeric kind code using the same keys that Kind.getValueFromKey turns into labels.
     */
    public Long kind;

    public String imageUrl;

    public String imagePath;

    public Date date_insert;

    public Date date_update;

    public Date published;

    /**
     * Rebuilt from scratch by each getMap call and written to the map as a sorted list.
     */
    public Set<String> querySearch;

    /*
     Encode - Decode
     */

    public String encode() {
        // The RFC 3339 adapter is needed because Moshi has no built-in Date mapping; nullSafe lets
        // the three date fields be null. The transient document field is skipped.
        Moshi moshi = new Moshi.Builder().add(Date.class, new Rfc3339DateJsonAdapter().nullSafe()).build();
        JsonAdapter<Book> adapter = moshi.adapter(Book.class);
        return adapter.toJson(this);
    }

    static public Book decode(String json) {
        // Returns null for null input or when parsing throws IOException; the caller cannot tell
        // these two cases apart.
        if (json == null) {
            return null;
        }

        Moshi moshi = new Moshi.Builder().add(Date.class, new Rfc3339DateJsonAdapter().nullSafe()).build();
        JsonAdapter<Book> adapter = moshi.adapter(Book.class);
        Book book = null;

        try {
            book = adapter.fromJson(json);
        } catch (IOException e) {
        }

        return book;
    }

    public void setDataFromJSONObject(JSONObject jsonVolume) {
        /*
         imageLinks
         */
        try {
            // Only the thumbnail link is taken from imageLinks. A JSONException here returns
            // early, so none of the text fields below are read.
            if (!jsonVolume.isNull("volumeInfo")) {
                JSONObject jsonVolumeInfo = jsonVolume.getJSONObject("volumeInfo");
                if (!jsonVolumeInfo.isNull("imageLinks")) {
                    JSONObject jsonImageLinks = jsonVolumeInfo.getJSONObject("imageLinks");
                    if (!jsonImageLinks.isNull("thumbnail")) {
                        imageUrl = jsonImageLinks.getString("thumbnail");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        /*
         volumeInfo
         */
        String authorsString = "";

        try {
            if (!jsonVolume.isNull("volumeInfo")) {
                JSONObject jsonVolumeInfo = jsonVolume.getJSONObject("volumeInfo");
                if (!jsonVolumeInfo.isNull("title")) {
                    title = jsonVolumeInfo.getString("title");
                }
                if (!jsonVolumeInfo.isNull("publisher")) {
                    publisher = jsonVolumeInfo.getString("publisher");
                }
                if (!jsonVolumeInfo.isNull("publishedDate")) {
                    setDateFromString(jsonVolumeInfo.getString("publishedDate"));
                }

                // Authors
                if (!jsonVolumeInfo.isNull("authors")) {
                    JSONArray aAuthors = jsonVolumeInfo.getJSONArray("authors");
                    // Joins authors with a comma and a space; for example ["A", "B", "C"] becomes
                    // "A, B, C".
                    for (int i = 0, len = aAuthors.length(); i < len; i++) {
                        if (i == 0) {
                            authorsString += (String) aAuthors.get(i);
                        } else {
                            if (i == len - 1) {
                                authorsString += ", " + aAuthors.get(i);
                            } else {
                                authorsString += ", " + aAuthors.get(i);
                            }
                        }
                    }

                    // An empty authors array sets author to the empty string, not null.
                    author = authorsString;
                }

                // Kind
                if (!jsonVolumeInfo.isNull("categories")) {
                    JSONArray categories = jsonVolumeInfo.getJSONArray("categories");
                    // Only the first category sets the kind; for example "Travel" gives 25, which
                    // Kind maps to BookKind_Viaggi_e_Turismo.
                    if (categories.length() > 0) {

                        setKindFromCategory((String) categories.get(0));

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setDateFromString(String string) {
        if (string == null) {
            return;
        }

        // A full date such as "2004-05-17" parses here. "2004-05" throws and falls through to the
        // year-only format below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            published = dateFormat.parse(string);

            if (published == null) {
                dateFormat = new SimpleDateFormat("yyyy");
                published = dateFormat.parse(string);
            }
        }
        catch (ParseException e) {
            // Fall back to a year-only date
            if (published == null) {
                // The fallback runs only while published is still null. parse reads a leading
                // year, so "2004-05" yields 1 January 2004.
                dateFormat = new SimpleDateFormat("yyyy");
                try {
                    published = dateFormat.parse(string);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void setKindFromCategory(String category) {
        if (category == null) {
            return;
        }

        // Matching ignores case, for example "drama" gives 3 and "COOKING" gives 21. The first
        // matching branch wins, and an unmatched category leaves kind unchanged.
        if (category.equalsIgnoreCase("AAA")) kind = 1L;
        else if (category.equalsIgnoreCase("AAA")) kind = 2L;
        else if (category.equalsIgnoreCase("Drama")) kind = 3L;
        else if (category.equalsIgnoreCase("AAA")) kind = 4L;
        else if (category.equalsIgnoreCase("AAA")) kind = 5L;
        else if (category.equalsIgnoreCase("AAA")) kind = 6L;
        else if (category.equalsIgnoreCase("AAA")) kind = 7L;
        else if (category.equalsIgnoreCase("AAA")) kind = 8L;
        else if (category.equalsIgnoreCase("AAA")) kind = 9L;
        else if (category.equalsIgnoreCase("AAA")) kind = 10L;
        else if (category.equalsIgnoreCase("AAA")) kind = 11L;
        else if (category.equalsIgnoreCase("AAA")) kind = 12L;
        else if (category.equalsIgnoreCase("AAA")) kind = 13L;
        else if (category.equalsIgnoreCase("AAA")) kind = 14L;
        else if (category.equalsIgnoreCase("AAA")) kind = 15L;
        else if (category.equalsIgnoreCase("AAA")) kind = 16L;
        else if (category.equalsIgnoreCase("AAA")) kind = 17L;
        else if (category.equalsIgnoreCase("AAA")) kind = 18L;
        else if (category.equalsIgnoreCase("AAA")) kind = 19L;
        else if (category.equalsIgnoreCase("AAA")) kind = 20L;
        else if (category.equalsIgnoreCase("Cooking")) kind = 21L;
        else if (category.equalsIgnoreCase("AAA")) kind = 22L;
        else if (category.equalsIgnoreCase("AAA")) kind = 23L;
        else if (category.equalsIgnoreCase("AAA")) kind = 24L;
        else if (category.equalsIgnoreCase("Travel")) kind = 25L;
    }

    /*
     Database set/get method
     */

    public void setDataFromDocument(DocumentSnapshot document) {
        this.document = document;
        this.id = document.getId();
        // Expects a library string of the form library/<id>; substring(8) removes the
        // eight-character prefix, so "library/abc" becomes "abc".
        this.libraryRef = document.getString("library");
        this.libraryRef = this.libraryRef.substring(8); //library/
        this.title = document.getString("title");
        this.author = document.getString("author");
        this.publisher = document.getString("publisher");
        this.note = document.getString("note");
        this.posto = document.getString("posto");
        this.kind = document.getLong("kind");
        this.imageUrl = document.getString("imageUrl");
        this.imagePath = document.getString("imagePath");

        Calendar calendar = Calendar.getInstance();
        if (document.getLong("date_insert") != null) {
            // Stored values are seconds, so they are multiplied by 1000 to get milliseconds; for
            // example 1000000000 becomes 1000000000000 ms. The checks leave a date null when the
            // field is missing.
            calendar.setTimeInMillis(document.getLong("date_insert") * 1000);
            this.date_insert = calendar.getTime();
        }
        if (document.getLong("date_update") != null) {
            calendar.setTimeInMillis(document.getLong("date_update") * 1000);
            this.date_update = calendar.getTime();
        }
        if (document.getLong("published") != null) {
            calendar.setTimeInMillis(document.getLong("published") * 1000);
            this.published = calendar.getTime();
        }
    }

    public Map<String, Object> getMap() {
        return this.getMap(false);
    }

    /**
     * Null fields are left out of the map, except imagePath when forceSetImagePath is true; then
     * imagePath is written even if it is null.
     */
    public Map<String, Object> getMap(boolean forceSetImagePath) {
        Map<String, Object> map = new HashMap();

        querySearch = new HashSet<>();

        if (this.id != null) {
            map.put("id", this.id);
            // A known id means an update, so only date_update is written and date_insert stays
            // untouched; a new book gets date_insert instead. Both are the current time in
            // seconds.
            map.put("date_update", new Date().getTime() / 1000);
        } else {
            map.put("date_insert", new Date().getTime() / 1000);
        }
        if (this.title != null) {
            map.put("title", this.title);
            // Each text field's search prefixes are merged into one set, so a prefix shared by
            // title and author appears once.
            querySearch.addAll(setSearchParamByWords(this.title));
        }
        if (this.author != null) {
            map.put("author", this.author);
            querySearch.addAll(setSearchParamByWords(this.author));
        }
        if (this.publisher != null) {
            map.put("publisher", this.publisher);
            querySearch.addAll(setSearchParamByWords(this.publisher));
        }
        if (this.note != null) {
            map.put("note", this.note);
            querySearch.addAll(setSearchParamByWords(this.note));
        }
        if (this.posto != null) {
            map.put("posto", this.posto);
            querySearch.addAll(setSearchParamByWords(this.posto));
        }
        if (this.kind != null) {
            map.put("kind", this.kind);
        }
        if (this.imageUrl != null) {
            map.put("imageUrl", this.imageUrl);
        }
        if (forceSetImagePath || this.imagePath != null) {
            map.put("imagePath", this.imagePath);
        }
        if (this.published != null) {
            map.put("published", this.published.getTime() / 1000);
        }
        if (this.libraryRef != null) {
            map.put("library", "library/" + this.libraryRef);
        }

        // Dereferences the current user, so building the map needs someone signed in.
        map.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());

        setQuerySearch(map);

        return map;
    }

    public boolean haveImageUrl() {
        if (this.imageUrl != null && this.imageUrl.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Formats only the year in the default locale, for example "1998"; a null date gives "-".
     */
    static public String getDateStringFormat(Date date) {
        if (date == null) {
            return "-";
        }

        Locale appLoc = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", appLoc);
        Calendar calendar = Calendar.getInstance(appLoc);
        calendar.setTime(date);
        return sdf.format(calendar.getTime());
    }

    public void setQuerySearch(Map<String, Object> map) {
        // An empty prefix set adds no querySearch key, leaving any existing stored value unchanged
        // on a merge.
        if (querySearch != null && querySearch.size() > 0) {
            List<String> array = new ArrayList<>();
            array.addAll(querySearch);
            Collections.sort(array);
            map.put("querySearch", array);
        }
    }

    /**
     * Returns every lowercase prefix of the string: "Dune" gives d, du, dun, dune. An empty string
     * gives an empty list.
     */
    List<String> setSearchParam(String string) {
        List<String> array = new ArrayList<>();

        String partialString = "";
        for (int i = 0, len = string.length(); i < len; i++) {
            partialString += Character.toLowerCase(string.charAt(i));
            array.add(partialString);
        }

        return array;
    }

    /**
     * For "Frank Herbert" the set gets prefixes of "frank herbert", "frank", "herbert" and the
     * reversed order "herbert frank", so typing either name first matches. A null string gives an
     * empty list.
     */
    List<String> setSearchParamByWords(String string) {
        Set<String> set = new HashSet<>();
        List<String> array = new ArrayList<>();

        if (string == null) {
            array.addAll(set);
            return array;
        }

        // A search on the whole string
        set.addAll(setSearchParam(string));

        // Each word
        String[] words = string.split(" ");
        // Splitting on single spaces yields empty words for runs of spaces; those add no prefixes.
        for (String w : words) {
            set.addAll(setSearchParam(w));
        }

        // The words in reverse order
        String reverseWords = "";
        for (int i = words.length - 1; i >= 0; i--) {
            if (i == 0) {
                reverseWords += words[i];
            } else {
                reverseWords += words[i] + " ";
            }
        }
        set.addAll(setSearchParam(reverseWords));

        array.addAll(set);
        return array;
    }
}
