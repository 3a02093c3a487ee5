/*
 * Pairs a numeric book kind key with a display value. It can be saved and restored as JSON with
 * Moshi. getValueFromKey maps keys 0 to 25 to localized string resources. These keys are the codes
 * stored in Book.kind; for example, Book's category mapping gives 3, 21 and 25, which resolve here
 * to BookKind_Dramma, BookKind_Cucina and BookKind_Viaggi_e_Turismo.
 */
package com.garlenor.ilibrary.model;

import android.content.res.Resources;

import com.garlenor.ilibrary.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class Kind {

    /**
     * Numeric code shared with Book.kind; 0 stands for not specified.
     */
    public int key;

    /**
     * Display text for the key, supplied by the caller.
     */
    public String value;

    public Kind (int key, String value) {
        this.key = key;
        this.value = value;
    }

    public String encode() {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Kind> adapter = moshi.adapter(Kind.class);
        return adapter.toJson(this);
    }

    /**
     * Returns null for null input or when Moshi throws IOException while parsing.
     */
    static public Kind decode(String json) {
        if (json == null) {
            return null;
        }

        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Kind> adapter = moshi.adapter(Kind.class);
        Kind kind = null;

        try {
            kind = adapter.fromJson(json);
        } catch (IOException e) {
        }

        return kind;
    }

    static public String getValueFromKey(long key, Resources resources) {
        // The long key is cast to int. A key outside 0 to 25 falls through the switch and returns
        // null, so callers must handle a missing label.
        switch ((int) key) {
            case 0:
                return resources.getString(R.string.BookKind_NotSpecified);
            case 1:
                return resources.getString(R.string.BookKind_Commedia);
            case 2:
                return resources.getString(R.string.BookKind_Tragedia);
            case 3:
                return resources.getString(R.string.BookKind_Dramma);
            case 4:
                return resources.getString(R.string.BookKind_Rosa);
            case 5:
                return resources.getString(R.string.BookKind_Diario);
            case 6:
                return resources.getString(R.string.BookKind_Giallo_e_Noir);
            case 7:
                return resources.getString(R.string.BookKind_Grammatica);
            case 8:
                return resources.getString(R.string.BookKind_Thriller);
            case 9:
                return resources.getString(R.string.BookKind_Fantasy);
            case 10:
                return resources.getString(R.string.BookKind_Fantascienza);
            case 11:
                return resources.getString(R.string.BookKind_Storico);
            case 12:
                return resources.getString(R.string.BookKind_Avventura_e_Azione);
            case 13:
                return resources.getString(R.string.BookKind_Religione);
            case 14:
                return resources.getString(R.string.BookKind_Horror);
            case 15:
                return resources.getString(R.string.BookKind_Erotico);
            case 16:
                return resources.getString(R.string.BookKind_Humor);
            case 17:
                return resources.getString(R.string.BookKind_Biografia);
            case 18:
                return resources.getString(R.string.BookKind_Romanzo_epistolare);
            case 19:
                return resources.getString(R.string.BookKind_Fumetto);
            case 20:
                return resources.getString(R.string.BookKind_Poesia);
            case 21:
                return resources.getString(R.string.BookKind_Cucina);
            case 22:
                return resources.getString(R.string.BookKind_Filosofia);
            case 23:
                return resources.getString(R.string.BookKind_Memoria);
            case 24:
                return resources.getString(R.string.BookKind_Autobiografia);
            case 25:
                return resources.getString(R.string.BookKind_Viaggi_e_Turismo);
        }

        return null;
    }
}
