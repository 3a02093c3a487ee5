/*
 * A list row for one library shows its title and a picture, and a book count that arrives
 * asynchronously from FirestoreManager. fillWithItem sets the title and picture at once, then
 * starts a book query for the library's id and writes the count into the detail line when the
 * listener completes. Tapping the row opens the library screen, addressed by the library's
 * document id rather than its id field.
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
import com.garlenor.ilibrary.fragments.LibraryFragment;
import com.garlenor.ilibrary.model.Book;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LibraryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * Null until fillWithItem receives a non-null library; onClick reads its document id.
     */
    private Library m_item = null;

    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.detail)
    TextView detail;
    @BindView(R.id.image)
    ImageView image;

    private LibraryItemViewHolder(@NonNull View itemView)
    {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public static LibraryItemViewHolder create(Context context, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_library, parent, false);
        return new LibraryItemViewHolder(view);
    }

    public void fillWithItem(Library item)
    {
        // A null library leaves the whole row, including any earlier count, as it was.
        if (item == null)
        {
            return;
        }

        m_item = item;

        name.setText(m_item.title);
        if (m_item.haveImageUrl())
        {
            Picasso.get().load(m_item.imageUrl).placeholder(R.drawable.office_2x).into(image);
            // A real picture is cropped to fill the frame, while the placeholder icon below is
            // fitted whole; both branches set the scale type so a reused row does not keep the
            // other mode.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else
        {
            image.setImageResource(R.drawable.office_2x);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // The count is filled in only when onComplete runs; until then, and after an error, the
        // detail line keeps its previous text.
        FirestoreManager.getInstance().getAllBooksOnChanges(m_item.id, new FirestoreManager.OnTaskArrayBookListener()
        {
            @Override
            public void onComplete(ArrayList<Book> books)
            {
                // With 3 books, for example, the n_books format string receives 3 as its argument.
                detail.setText(itemView.getContext().getResources().getString(R.string.n_books, books.size()));
            }

            @Override
            public void onError(Exception e)
            {
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        ((MainActivity)view.getContext()).replaceCurrentFragmentWithRecycle(LibraryFragment.newInstance(m_item.document.getId()));
    }
}
