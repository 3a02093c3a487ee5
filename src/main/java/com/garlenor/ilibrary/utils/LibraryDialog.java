/*
 * Lets the user pick a library in a dialog and reports the choice to a callback. The libraries
 * come from FirestoreManager and are shown in a snapping list, optionally with an extra "all
 * libraries" entry. onCreate builds the adapter and starts the fetch. Each onComplete call
 * rebuilds the list with two padding entries at both ends, then preselects either the library
 * whose id was passed to newInstance or the "all libraries" entry. The list snaps so a whole row
 * is on top, and confirm reports the entry two rows below the top row (mCurrentPosition + 2). The
 * data arrives through the listener, so the list is empty until the first result.
 */
package com.garlenor.ilibrary.utils;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.garlenor.ilibrary.viewholder.LibraryDialogItemViewHolder;

import java.util.ArrayList;

public class LibraryDialog extends DialogFragment {
    private static final String TAG = LibraryDialog.class.getSimpleName();
    private static final String DIALOG_INIT = "DIALOG_INIT";
    private static final String DIALOG_DEFAULT_VALUE = "DIALOG_DEFAULT_VALUE";
    /**
     * Id given to the synthetic all-libraries entry. getIndexFromId also looks for this id when
     * preselecting that entry.
     */
    public static final String ID_DEFAULT_VALUE = "0";

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The title feature must be requested before any content is set on the window, so it is
        // done here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Removes Dialog Title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart(){
        super.onStart();

        // set the dimensions of the dialog
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Null until setCallback is called; with no callback, cancel only dismisses and confirm does
     * nothing.
     */
    protected LibraryDialogInterface mCallback;

    RecyclerView m_recyclerView;
    RecyclerView.Adapter<LibraryDialogItemViewHolder> mAdapter;
    private ArrayList<Library> m_libraries = new ArrayList<>();
    /**
     * Id of the library to preselect; null or empty means none.
     */
    private String mLibraryInit;
    /**
     * Whether to add the all-libraries entry, and whether to preselect it when no id is given.
     */
    private boolean mDefaultValue;
    /**
     * Adapter position of the top row; the selected library is at mCurrentPosition + 2.
     */
    private long mCurrentPosition;
    private Library mCurrentItem;

    public interface LibraryDialogInterface {
        void onPositiveButton(Library library);
        void onNegativeButton();
        void onClearButton();
    }

    public static LibraryDialog newInstance(String libraryInit, boolean defaultValue) {
        LibraryDialog frag = new LibraryDialog();
        Bundle args = new Bundle();

        // Both values go into the arguments Bundle so onCreate can read them back when the
        // fragment is rebuilt.
        args.putString(DIALOG_INIT, libraryInit);
        args.putBoolean(DIALOG_DEFAULT_VALUE, defaultValue);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // getArguments() is non-null only for instances made through newInstance.
        mLibraryInit = getArguments().getString(DIALOG_INIT);
        mDefaultValue = getArguments().getBoolean(DIALOG_DEFAULT_VALUE);

        // The adapter must exist before setData, because onComplete calls notifyDataSetChanged on
        // it.
        mAdapter = new RecyclerView.Adapter<LibraryDialogItemViewHolder>() {
            @Override
            public int getItemCount() {
                return m_libraries == null ? 0 : m_libraries.size();
            }

            @NonNull
            @Override
            public LibraryDialogItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return LibraryDialogItemViewHolder.create(getActivity(), new LibraryDialogInterface() {
                    @Override
                    public void onPositiveButton(Library library) {
                        // A tap scrolls the tapped library into the third visible row, so it lines
                        // up with the +2 selection offset.
                        mCurrentItem = library;
                        int index = m_libraries.indexOf(library);
                        LinearLayoutManager manager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
                        manager.scrollToPositionWithOffset(index-2, 0);
                    }

                    @Override
                    public void onNegativeButton() {

                    }

                    @Override
                    public void onClearButton() {

                    }
                }, parent);
            }

            @Override
            public void onBindViewHolder(@NonNull LibraryDialogItemViewHolder holder, int position) {
                Library item = m_libraries.get(position);
                holder.fillWithItem(item);
            }
        };

        setData();
    }

    public void setData() {
        Resources res = getResources();

        // Each onComplete call replaces the whole list, so repeated deliveries do not pile up
        // entries.
        FirestoreManager.OnTaskArrayLibraryListener setLibrariesListener = new FirestoreManager.OnTaskArrayLibraryListener() {
            @Override
            public void onComplete(ArrayList<Library> libraries) {
                m_libraries = new ArrayList<>();
                m_libraries.add(new Library());
                m_libraries.add(new Library());

                // The "all libraries" entry
                if (mDefaultValue) {
                    // Put at index 2, right after the leading padding, so it is the first
                    // selectable entry.
                    m_libraries.add(new Library(ID_DEFAULT_VALUE, res.getString(R.string.all_libraries)));
                }

                // Real libraries therefore start at index 3 when the all-libraries entry is
                // present, or at index 2 when it is not.
                m_libraries.addAll(libraries);
                m_libraries.add(new Library());
                m_libraries.add(new Library());
                mAdapter.notifyDataSetChanged();

                if (mLibraryInit != null
                        && mLibraryInit.length()>0) {
                    // If the id is not found, pos is 0 and mCurrentPosition is -2, so the guarded
                    // block is skipped and nothing is preselected. A match at index 2 puts index 0
                    // on top.
                    long pos = getIndexFromId(mLibraryInit);
                    // Converts the list index to the top row: a match at index 5 gives top row 3.
                    mCurrentPosition = pos - 2;
                    if (mCurrentPosition>=0) {
                        mCurrentItem = m_libraries.get((int)mCurrentPosition + 2);
                        // The scroll needs m_recyclerView, which onCreateView assigns.
                        LinearLayoutManager manager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
                        manager.scrollToPositionWithOffset((int)mCurrentPosition, 0);
                    }
                } else if (mDefaultValue) {
                    // With no id given, the all-libraries entry is found at index 2, which gives
                    // mCurrentPosition 0 and selects it. The > -2 test skips only the not-found
                    // result.
                    long pos = getIndexFromId(ID_DEFAULT_VALUE);
                    mCurrentPosition = pos - 2;
                    if (mCurrentPosition>-2) {
                        mCurrentItem = m_libraries.get((int)mCurrentPosition + 2);
                        LinearLayoutManager manager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
                        manager.scrollToPositionWithOffset((int)mCurrentPosition, 0);
                    }
                }
            }

            @Override
            public void onError(Exception ex) {

            }
        };

        // The result arrives later through setLibrariesListener.onComplete, not during this call.
        FirestoreManager.getInstance().getLibrariesOnChanges(setLibrariesListener);
    }

    public void setCallback(LibraryDialogInterface callback) {
        this.mCallback = callback;
    }

    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.dialog_library, null);

        m_recyclerView = view.findViewById(R.id.recyclerView);
        // The snapping and the preselection both cast the layout manager, so it must stay a
        // LinearLayoutManager.
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_recyclerView.setAdapter(mAdapter);
        m_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(TAG, "onScrollChange newState " + newState);

                // When scrolling stops, the list is aligned so the row in mCurrentPosition sits
                // exactly at the top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Log.i(TAG, "mCurrentPosition " + mCurrentPosition);
                    LinearLayoutManager manager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
                    manager.scrollToPositionWithOffset((int) mCurrentPosition, 0);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
                // NO_POSITION (-1) is stored when no row is fully visible; confirm then reads
                // index 1, a padding row.
                mCurrentPosition = manager.findFirstCompletelyVisibleItemPosition();
            }
        });

        view.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel always dismisses, and notifies the callback first if one is set.
                if (mCallback != null) {
                    mCallback.onNegativeButton();
                }
                dismiss();
            }
        });

        view.findViewById(R.id.dialogConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null
                        && mCurrentPosition + 2 >= 0 && mCurrentPosition + 2 < m_libraries.size()) {
                    // Take the entry two rows below the top row, the slot the snapping keeps
                    // aligned. Before the libraries arrive the list is empty.
                    mCurrentItem = m_libraries.get((int)mCurrentPosition + 2);
                }
                // If the bounds test above failed, the earlier mCurrentItem from preselection or a
                // tap is used instead. Only an entry with a non-null id is reported; otherwise the
                // dialog stays open.
                if (mCallback != null && mCurrentItem != null && mCurrentItem.id != null) {
                    mCallback.onPositiveButton(mCurrentItem);
                    dismiss();
                }
            }
        });

        return view;
    }

    // Returns 0 when no library has the given id
    private long getIndexFromId(String libraryInit) {
        // A linear scan with a case-insensitive id match, where the first match wins. The index
        // counts the padding rows, so the result is a list position ready for the -2 conversion in
        // onComplete. A match at index 0 returns the same 0 as no match.
        long index = 0;
        for (Library lib : m_libraries) {
            if (lib.id != null
                    && lib.id.equalsIgnoreCase(libraryInit)) {
                return index;
            }
            index++;
        }
        return 0;
    }
}
