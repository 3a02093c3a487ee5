/*
 * Pairs a numeric sort key with a label and converts the pair to and from JSON with Moshi, decode
 * returning null for null input or an IOException while reading. getValueFromKey maps keys 0 to 3
 * to localized labels for title ascending, title descending, recent ascending and recent
 * descending.
 */
package com.garlenor.ilibrary.model;

import android.content.res.Resources;

import com.garlenor.ilibrary.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class OrderFilter {
    public int key;
    public String value;

    public OrderFilter(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public String encode() {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<OrderFilter> jsonAdapter = moshi.adapter(OrderFilter.class);
        return jsonAdapter.toJson(this);
    }

    public static OrderFilter decode(String json) {
        if (json == null)
            return null;

        Moshi moshi = new Moshi.Builder().build();
        try {
            JsonAdapter<OrderFilter> jsonAdapter = moshi.adapter(OrderFilter.class);
            return jsonAdapter.fromJson(json);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The long key is narrowed to int before the switch; any key other than 0 to 3 gives null, so
     * callers must handle a missing label. Keys 0 to 3 run in the same order as the
     * OrderFilterEnum constants.
     */
    public static String getValueFromKey(long key, Resources res) {
        String value;

        switch ((int)key) {
            case 0:
                value = res.getString(R.string.order_title_asc);
                break;
            case 1:
                value = res.getString(R.string.order_title_desc);
                break;
            case 2:
                value = res.getString(R.string.order_recent_asc);
                break;
            case 3:
                value = res.getString(R.string.order_recent_desc);
                break;
            default:
                value = null;
                break;
        }
        return value;
    }
}
