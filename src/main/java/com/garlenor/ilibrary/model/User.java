/*
 * Models an app user record with email, a pro flag and three timestamps: it converts the record to
 * and from JSON with Moshi, reads it from a Firestore DocumentSnapshot and builds the field map
 * for writing it back. Firestore holds the dates as seconds since the epoch, while the object
 * holds Date values. The document field is transient, so it is not written to the JSON.
 */
package com.garlenor.ilibrary.model;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class User {
    public static final String COLLECTION_NAME = "user";
    public String id;
    public String email;
    public Boolean proVersion;
    public Date date_insert;
    public Date date_update;
    public Date date_proVersion;
    public transient DocumentSnapshot document;

    public String encode() {
        Moshi moshi = new Moshi.Builder().add(Date.class, new Rfc3339DateJsonAdapter().nullSafe()).build();
        JsonAdapter<User> jsonAdapter = moshi.adapter(User.class);
        return jsonAdapter.toJson(this);
    }

    public static User decode(String json) {
        if (json == null)
            return null;

        Moshi moshi = new Moshi.Builder().add(Date.class, new Rfc3339DateJsonAdapter().nullSafe()).build();
        try {
            JsonAdapter<User> jsonAdapter = moshi.adapter(User.class);
            return jsonAdapter.fromJson(json);
        } catch (IOException e) {
            return null;
        }
    }

    public void setDataFromDocument(DocumentSnapshot document) {
        this.document = document;
        this.id = document.getId();
        this.email = document.getString("email");
        // getBoolean gives null when the field is absent, so proVersion has three states: null,
        // false or true.
        this.proVersion = document.getBoolean("proVersion");

        // Each stored date is seconds since the epoch times 1000, e.g. 120 becomes 120000 ms; a
        // missing field keeps the current value.
        Calendar cal = Calendar.getInstance();
        if (document.getLong("date_insert") != null) {
            cal.setTimeInMillis(document.getLong("date_insert") * 1000);
            this.date_insert = cal.getTime();
        }
        if (document.getLong("date_update") != null) {
            cal.setTimeInMillis(document.getLong("date_update") * 1000);
            this.date_update = cal.getTime();
        }
        if (document.getLong("date_proVersion") != null) {
            cal.setTimeInMillis(document.getLong("date_proVersion") * 1000);
            this.date_proVersion = cal.getTime();
        }
    }

    public Map<String, Object> getMap() {
        Map<String, Object> data = new HashMap<>();

        // A set id means an update, stamped with date_update; otherwise the map is for a new
        // record, stamped with date_insert, both in epoch seconds.
        if (id != null) {
            data.put("id", id);
            data.put("date_update", new Date().getTime() / 1000);
        } else
            data.put("date_insert", new Date().getTime() / 1000);

        if (email != null)
            data.put("email", email);

        if (proVersion != null)
            data.put("proVersion", proVersion);

        // date_proVersion gets the current time whenever proVersion is true, so every save of a
        // pro user moves it forward, not only the first switch to pro.
        if (proVersion != null && proVersion)
            data.put("date_proVersion", new Date().getTime() / 1000);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        data.put("user", user.getUid());

        return data;
    }
}
