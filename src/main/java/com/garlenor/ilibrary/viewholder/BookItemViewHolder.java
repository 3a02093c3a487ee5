/*
 * A list row shows one book's title, author, publisher, formatted publication date and cover, and
 * tapping it opens that book's detail screen. create inflates the row and the constructor binds
 * its views and makes the whole row clickable. fillWithItem keeps the book so onClick can use its
 * id.
 */
package com.garlenor.ilibrary.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.fragments.BookFragment;
import com.garlenor.ilibrary.model.Book;
import com.squareup.picasso.Picasso;

public class BookItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * Stays null until fillWithItem receives a non-null book; onClick reads its id.
     */
    private Book m_item = null;

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.author)
    TextView author;
    @BindView(R.id.date)
    TextView published;
    @BindView(R.id.publisher)
    TextView publisher;
    @BindView(R.id.image)
    ImageView image;

    private BookItemViewHolder(@NonNull View itemView)
    {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public static BookItemViewHolder create(Context context, ViewGroup parent)
    {
        // Not attached to the parent here; RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_book, parent, false);
        return new BookItemViewHolder(view);
    }

    public void fillWithItem(Book item)
    {
        // A null book leaves the row showing whatever it held before.
        if (item == null)
        {
            return;
        }

        m_item = item;

        title.setText(m_item.title);
        author.setText(m_item.author);
        publisher.setText(m_item.publisher);
        published.setText(Book.getDateStringFormat(m_item.published));
        if (m_item.haveImageUrl())
        {
            Picasso.get().load(m_item.imageUrl).placeholder(R.drawable.book_2x).into(image);
        }
        else
        {
            // Without a cover URL the default drawable is set explicitly, so a reused row does not
            // keep an earlier book's cover.
            image.setImageResource(R.drawable.book_2x);
        }
    }

    /**
     * The cast requires the row's context to be MainActivity.
     */
    @Override
    public void onClick(View view)
    {
        ((MainActivity)view.getContext()).replaceCurrentFragmentWithRecycle(BookFragment.newInstance(m_item.id));
    }
}
