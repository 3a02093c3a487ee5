/*
 * Holds the book list filter: a kind key, an optional library id and a sort order index. It can be
 * saved and restored as JSON with Moshi, and getValueOrderFromKey turns a sort index into its
 * label.
 */
package com.garlenor.ilibrary.model;

import android.content.res.Resources;

import com.garlenor.ilibrary.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class GFFilter {

    /*
     Properties
     */

    public int kindId;

    public String libraryId;

    public int orderId;

    public GFFilter () {
        // Kind 0 is the not-specified key in Kind, and a null library id applies no library
        // choice.
        kindId = 0;
        libraryId = null;
        // The order is stored as an enum ordinal, so reordering OrderFilterEnum changes the
        // meaning of saved values.
        orderId = OrderFilterEnum.OrderFilter_Date_desc.ordinal();
    }

    public String encode() {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<GFFilter> adapter = moshi.adapter(GFFilter.class);
        return adapter.toJson(this);
    }

    static public GFFilter decode(String json) {
        if (json == null) {
            return null;
        }

        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<GFFilter> adapter = moshi.adapter(GFFilter.class);
        GFFilter gfFilter = null;

        try {
            gfFilter = adapter.fromJson(json);
        } catch (IOException e) {
        }

        return gfFilter;
    }

    /**
     * The long is cast to int before the switch. Indexes 0 to 3 map to the title and recent
     * orders; anything else returns null.
     */
    static public String getValueOrderFromKey(long key, Resources resources) {
        switch ((int) key) {
            case 0:
                return resources.getString(R.string.order_title_asc);
            case 1:
                return resources.getString(R.string.order_title_desc);
            case 2:
                return resources.getString(R.string.order_recent_asc);
            case 3:
                return resources.getString(R.string.order_recent_desc);
        }

        return null;
    }
}
