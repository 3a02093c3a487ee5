/*
 * Shows a book list the caller has already chosen. getFilter never narrows it; it only reports its
 * size and refreshes the views. Each row's tap goes to the callback set last, or nowhere while
 * none is set.
 */
package com.garlenor.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.model.Book;

import java.util.ArrayList;

/**
 * Title suggestions for an AutoCompleteTextView: one row a book, with its title and author. The
 * books already match the typed text, so the filter passes them all through; a tapped row goes to
 * the callback.
 */
public class AutocompleteAdapter extends ArrayAdapter<Book> {
    private AutocompleteInterface mCallback;

    public interface AutocompleteInterface {
        void onClickItem(Book book);
    }

    public AutocompleteAdapter(Context context, ArrayList<Book> books) {
        super(context, R.layout.item_book, books);
    }

    public void setCallback(AutocompleteInterface callback) {
        mCallback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one. The click listener is set again on every
        // bind so a recycled row reports its current book, not the one it first showed.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_book, parent, false);
        final Book book = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(book.title);
        ((TextView) view.findViewById(R.id.author)).setText(book.author);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.onClickItem(book);
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // performFiltering runs off the main thread and ignores the constraint; the count
                // is just the current size of the list.
                results.count = getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after filtering; refreshing the views keeps the dropdown
                // showing the list as it stands.
                notifyDataSetChanged();
            }
        };
    }
}
