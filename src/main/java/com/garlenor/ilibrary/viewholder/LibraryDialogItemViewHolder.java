/*
 * A row in the library picker shows one library's title, and tapping it reports that library
 * through the dialog's positive callback. create stores the activity and callback in static
 * fields. All rows therefore share them, and each new create replaces them, so taps go to the
 * callback passed most recently.
 */
package com.garlenor.ilibrary.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.utils.LibraryDialog;

public class LibraryDialogItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private Library m_item = null;

    /**
     * Static, and overwritten by every create for all existing rows.
     */
    private static Activity mActivity;
    /**
     * Shared by every row; the latest create decides which dialog receives taps.
     */
    protected static LibraryDialog.LibraryDialogInterface mCallback;

    @BindView(R.id.value)
    TextView value;

    private LibraryDialogItemViewHolder(@NonNull View itemView)
    {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public static LibraryDialogItemViewHolder create(Activity activity, LibraryDialog.LibraryDialogInterface callback, ViewGroup parent)
    {
        mActivity = activity;
        mCallback = callback;

        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_library_dialog, parent, false);
        return new LibraryDialogItemViewHolder(view);
    }

    public void fillWithItem(Library item)
    {
        // A null library leaves the row's text and its stored item unchanged.
        if (item == null)
        {
            return;
        }

        m_item = item;

        value.setText(m_item.title);
    }

    @Override
    public void onClick(View view)
    {
        if (mCallback != null)
        {
            // Reports null if the row was never filled with a non-null library.
            mCallback.onPositiveButton(m_item);
        }
    }
}
