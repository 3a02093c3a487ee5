/*
 * Models a library (a named collection with an optional image) and moves it between three forms:
 * JSON text via Moshi with RFC 3339 dates, a Firestore DocumentSnapshot read by
 * setDataFromDocument, and a field map built by getMap for writing. Firestore holds the dates as
 * whole seconds since the epoch, while the object holds Date values. getMap also rebuilds
 * querySearch, a set of lowercase prefixes of the title and of its words, and writes it as a
 * sorted list.
 */
package com.garlenor.ilibrary.model;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Library {
    public static final String COLLECTION_NAME = "library";

    public String id;
    public String title;
    public String imageUrl;
    public Date date_insert;
    public Date date_update;
    /**
     * Transient, so encode leaves it out of the JSON and decode leaves it null; only
     * setDataFromDocument sets it.
     */
    public transient DocumentSnapshot document;
    public Set<String> querySearch;

    public Library(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public Library() {

    }

    public String encode() {
        Moshi moshi = new Moshi.Builder().add(Date.class, new Rfc3339DateJsonAdapter().nullSafe()).build();
        JsonAdapter<Library> jsonAdapter = moshi.adapter(Library.class);
        return jsonAdapter.toJson(this);
    }

    /**
     * Returns null for null input or when Moshi throws IOException while reading; the Date adapter
     * matches the one in encode, so dates round-trip as RFC 3339 text.
     */
    public static Library decode(String json) {
        if (json == null)
            return null;

        Moshi moshi = new Moshi.Builder().add(Date.class, new Rfc3339DateJsonAdapter().nullSafe()).build();
        try {
            JsonAdapter<Library> jsonAdapter = moshi.adapter(Library.class);
            return jsonAdapter.fromJson(json);
        } catch (IOException e) {
            return null;
        }
    }

    public void setDataFromDocument(DocumentSnapshot document) {
        this.document = document;
        this.id = document.getId();
        this.title = document.getString("title");
        this.imageUrl = document.getString("imageUrl");

        // Each stored date is seconds since the epoch, multiplied by 1000 into milliseconds, e.g.
        // 90 becomes 90000; a missing field leaves the current Date as it was. getTime returns a
        // new Date, so reusing cal for the second field does not change date_insert.
        Calendar cal = Calendar.getInstance();
        if (document.getLong("date_insert") != null) {
            cal.setTimeInMillis(document.getLong("date_insert") * 1000);
            this.date_insert = cal.getTime();
        }
        if (document.getLong("date_update") != null) {
            cal.setTimeInMillis(document.getLong("date_update") * 1000);
            this.date_update = cal.getTime();
        }
    }

    public Map<String, Object> getMap() {
        Map<String, Object> data = new HashMap<>();

        // querySearch is replaced on every call, so it follows the current title; with a null
        // title it stays empty and setQuerySearch writes no querySearch key.
        querySearch = new HashSet<>();
        // A set id marks an existing record, stamped with date_update; no id means a new one,
        // stamped with date_insert. Both are seconds since the epoch, e.g. 90000 ms is stored as
        // 90.
        if (id != null) {
            data.put("id", id);
            data.put("date_update", new Date().getTime() / 1000);
        } else
            data.put("date_insert", new Date().getTime() / 1000);

        if (title != null) {
            data.put("title", title);
            querySearch.addAll(setSearchParamByWords(title));
        }

        if (imageUrl != null)
            data.put("imageUrl", imageUrl);

        // The map is tagged with the signed-in user's uid under "user".
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        data.put("user", user.getUid());
        setQuerySearch(data);

        return data;
    }

    public boolean haveImageUrl() {
        return imageUrl != null && imageUrl.length() > 0;
    }

    /**
     * Copies querySearch into a list sorted in natural String order, since a HashSet iterates in
     * no fixed order; an empty or null set adds nothing to data.
     */
    public void setQuerySearch(Map<String, Object> data) {
        if (querySearch != null && querySearch.size() > 0) {
            ArrayList<String> list = new ArrayList<>();
            list.addAll(querySearch);
            Collections.sort(list);
            data.put("querySearch", list);
        }
    }

    /**
     * Builds each lowercase prefix of title, shortest first: "Ab" gives "a" and "ab"; an empty
     * string gives an empty list.
     */
    List<String> setSearchParam(String title) {
        ArrayList<String> list = new ArrayList<>();

        String thisTitle = "";
        for (int i = 0; i < title.length(); i++) {
            Character c = title.charAt(i);
            c = Character.toLowerCase(c);
            thisTitle = thisTitle + c;
            list.add(thisTitle);
        }

        return list;
    }

    /**
     * Collects, without duplicates, the prefixes of the whole title, of each space-separated word
     * and of the words joined in reverse order. For "Harry Potter" that is the prefixes of "harry
     * potter", "harry", "potter" and "potter harry", such as "ha" and "pot". The list comes back
     * in HashSet order; setQuerySearch sorts it later.
     */
    List<String> setSearchParamByWords(String title) {
        Set<String> queryList = new HashSet<>();
        List<String> newDocList = new ArrayList<>();
        if (title == null) {
            newDocList.addAll(queryList);
            return newDocList;
        }

        queryList.addAll(setSearchParam(title));

        String[] wordsList = title.split(" ");
        for (String query : wordsList)
            queryList.addAll(setSearchParam(query));

        // Joins the words last to first with single spaces, e.g. "a b c" becomes "c b a".
        String query = "";
        for (int i = wordsList.length - 1; i >= 0; i--)
            if (i == 0)
                query += wordsList[i];
            else
                query += wordsList[i] + " ";

        queryList.addAll(setSearchParam(query));

        newDocList.addAll(queryList);
        return newDocList;
    }
}
