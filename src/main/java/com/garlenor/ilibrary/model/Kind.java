package com.garlenor.ilibrary.model;

import android.content.res.Resources;

import com.garlenor.ilibrary.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

/**
 * Book kind key with its display label, serialised as JSON.
 */
public class Kind {

    public int key;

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
     * Returns null for null input or malformed JSON; only IOException is caught.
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

    /**
     * Keys 0 to 25 map to kind labels; 0 is "not specified" and matches the kind numbers Book
     * assigns from categories. Any other key returns null. The cast keeps only the low 32 bits, so
     * 4294967299L is read as 3.
     */
    static public String getValueFromKey(long key, Resources resources) {
        switch ((int) key) {
            case (int) 0:
                return resources.getString(R.string.BookKind_NotSpecified);
            case (int) 1:
                return resources.getString(R.string.BookKind_Commedia);
            case (int) 2:
                return resources.getString(R.string.BookKind_Tragedia);
            case (int) 3:
                return resources.getString(R.string.BookKind_Dramma);
            case (int) 4:
                return resources.getString(R.string.BookKind_Rosa);
            case (int) 5:
                return resources.getString(R.string.BookKind_Diario);
            case (int) 6:
                return resources.getString(R.string.BookKind_Giallo_e_Noir);
            case (int) 7:
                return resources.getString(R.string.BookKind_Grammatica);
            case (int) 8:
                return resources.getString(R.string.BookKind_Thriller);
            case (int) 9:
                return resources.getString(R.string.BookKind_Fantasy);
            case (int) 10:
                return resources.getString(R.string.BookKind_Fantascienza);
            case (int) 11:
                return resources.getString(R.string.BookKind_Storico);
            case (int) 12:
                return resources.getString(R.string.BookKind_Avventura_e_Azione);
            case (int) 13:
                return resources.getString(R.string.BookKind_Religione);
            case (int) 14:
                return resources.getString(R.string.BookKind_Horror);
            case (int) 15:
                return resources.getString(R.string.BookKind_Erotico);
            case (int) 16:
                return resources.getString(R.string.BookKind_Humor);
            case (int) 17:
                return resources.getString(R.string.BookKind_Biografia);
            case (int) 18:
                return resources.getString(R.string.BookKind_Romanzo_epistolare);
            case (int) 19:
                return resources.getString(R.string.BookKind_Fumetto);
            case (int) 20:
                return resources.getString(R.string.BookKind_Poesia);
            case (int) 21:
                return resources.getString(R.string.BookKind_Cucina);
            case (int) 22:
                return resources.getString(R.string.BookKind_Filosofia);
            case (int) 23:
                return resources.getString(R.string.BookKind_Memoria);
            case (int) 24:
                return resources.getString(R.string.BookKind_Autobiografia);
            case (int) 25:
                return resources.getString(R.string.BookKind_Viaggi_e_Turismo);
        }

        return null;
    }
}
