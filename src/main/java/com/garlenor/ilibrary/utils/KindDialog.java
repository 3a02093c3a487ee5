/*
 * Shows a fixed list of book kinds as a snapping picker inside a dialog and passes the chosen Kind
 * to a callback set by the caller. onCreate builds the adapter and then fills the list through
 * setData. onCreateView wires the list, the scroll snapping and the two buttons, and preselects
 * the kind passed to newInstance. The list has two blank rows (key -1) at each end, and the
 * selected entry is the one two rows below the top row. mCurrentPosition holds that top row and is
 * shared by the scroll listener, row taps and the confirm button.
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
import com.garlenor.ilibrary.model.Kind;
import com.garlenor.ilibrary.viewholder.KindItemViewHolder;

import java.util.ArrayList;

public class KindDialog extends DialogFragment {
    private static final String TAG = KindDialog.class.getSimpleName();
    private static final String DIALOG_INIT = "DIALOG_INIT";

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The title feature is requested here, before the fragment's view is put into the dialog,
        // because Window.requestFeature must come before any content is set.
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
            // Applied in onStart, once the dialog's window exists: full width, height wrapping the list.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Receives the confirm and cancel results. It is null until setCallback is called; with no
     * callback, cancel only dismisses and confirm does nothing.
     */
    protected KindDialogInterface mCallback;

    RecyclerView m_recyclerView;
    RecyclerView.Adapter<KindItemViewHolder> mAdapter;
    private ArrayList<Kind> m_kinds = new ArrayList<>();
    /**
     * Key of the kind to preselect, or -1 for none, read from the arguments in onCreate.
     */
    private long mKindInit;
    /**
     * Adapter position of the top row; the selected kind sits at mCurrentPosition + 2. It is
     * updated on every scroll and used to snap the list when scrolling stops.
     */
    private long mCurrentPosition;
    /**
     * The Kind that confirm reports; set by preselection, by row taps and by the confirm click
     * itself.
     */
    private Kind mCurrentItem;

    /**
     * The row view holders reuse this same interface, and there only onPositiveButton (a row tap)
     * has an effect.
     */
    public interface KindDialogInterface {
        void onPositiveButton(Kind kind);
        void onNegativeButton();
        void onClearButton();
    }

    public static KindDialog newInstance(long kindInit) {
        KindDialog frag = new KindDialog();
        Bundle args = new Bundle();

        // The key travels in the arguments Bundle so onCreate can read it back, including when the
        // fragment is rebuilt.
        args.putLong(DIALOG_INIT, kindInit);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // getArguments() is non-null only for instances made through newInstance.
        mKindInit = getArguments().getLong(DIALOG_INIT);

        // The adapter must exist before setData runs, because setData calls notifyDataSetChanged
        // on it.
        mAdapter = new RecyclerView.Adapter<KindItemViewHolder>() {
            @Override
            public int getItemCount() {
                return m_kinds == null ? 0 : m_kinds.size();
            }

            @NonNull
            @Override
            public KindItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return KindItemViewHolder.create(getActivity(), new KindDialogInterface() {
                    @Override
                    public void onPositiveButton(Kind kind) {
                        // A row tap scrolls the tapped kind into the third visible row, matching
                        // the +2 offset. For example, tapping the kind at index 5 puts index 3 at
                        // the top.
                        mCurrentItem = kind;
                        int index = m_kinds.indexOf(kind);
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
            public void onBindViewHolder(@NonNull KindItemViewHolder holder, int position) {
                // Blank rows are bound like real ones; the two at the start let the first kind
                // reach the selection row when the list is at its top.
                Kind item = m_kinds.get(position);
                holder.fillWithItem(item);
            }
        };

        setData();
    }

    public void setData() {
        // Needs getResources, so the fragment must be attached. The list is rebuilt from scratch,
        // so calling setData again does not duplicate entries. Each real kind sits at index key +
        // 2 (key 0 at index 2, key 25 at index 27), and the preselection in onCreateView relies on
        // this.
        Resources res = getResources();
        m_kinds = new ArrayList<>();
        m_kinds.add(new Kind(-1, ""));
        m_kinds.add(new Kind(-1, ""));
        m_kinds.add(new Kind(0, res.getString(R.string.BookKind_NotSpecified)));
        m_kinds.add(new Kind(1, res.getString(R.string.BookKind_Commedia)));
        m_kinds.add(new Kind(2, res.getString(R.string.BookKind_Tragedia)));
        m_kinds.add(new Kind(3, res.getString(R.string.BookKind_Dramma)));
        m_kinds.add(new Kind(4, res.getString(R.string.BookKind_Rosa)));
        m_kinds.add(new Kind(5, res.getString(R.string.BookKind_Diario)));
        m_kinds.add(new Kind(6, res.getString(R.string.BookKind_Giallo_e_Noir)));
        m_kinds.add(new Kind(7, res.getString(R.string.BookKind_Grammatica)));
        m_kinds.add(new Kind(8, res.getString(R.string.BookKind_Thriller)));
        m_kinds.add(new Kind(9, res.getString(R.string.BookKind_Fantasy)));
        m_kinds.add(new Kind(10, res.getString(R.string.BookKind_Fantascienza)));
        m_kinds.add(new Kind(11, res.getString(R.string.BookKind_Storico)));
        m_kinds.add(new Kind(12, res.getString(R.string.BookKind_Avventura_e_Azione)));
        m_kinds.add(new Kind(13, res.getString(R.string.BookKind_Religione)));
        m_kinds.add(new Kind(14, res.getString(R.string.BookKind_Horror)));
        m_kinds.add(new Kind(15, res.getString(R.string.BookKind_Erotico)));
        m_kinds.add(new Kind(16, res.getString(R.string.BookKind_Humor)));
        m_kinds.add(new Kind(17, res.getString(R.string.BookKind_Biografia)));
        m_kinds.add(new Kind(18, res.getString(R.string.BookKind_Romanzo_epistolare)));
        m_kinds.add(new Kind(19, res.getString(R.string.BookKind_Fumetto)));
        m_kinds.add(new Kind(20, res.getString(R.string.BookKind_Poesia)));
        m_kinds.add(new Kind(21, res.getString(R.string.BookKind_Cucina)));
        m_kinds.add(new Kind(22, res.getString(R.string.BookKind_Filosofia)));
        m_kinds.add(new Kind(23, res.getString(R.string.BookKind_Memoria)));
        m_kinds.add(new Kind(24, res.getString(R.string.BookKind_Autobiografia)));
        m_kinds.add(new Kind(25, res.getString(R.string.BookKind_Viaggi_e_Turismo)));
        m_kinds.add(new Kind(-1, ""));
        m_kinds.add(new Kind(-1, ""));
        mAdapter.notifyDataSetChanged();
    }

    public void setCallback(KindDialogInterface callback) {
        this.mCallback = callback;
    }

    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.dialog_kind, null);

        m_recyclerView = view.findViewById(R.id.recyclerView);
        // The snapping code casts the layout manager to LinearLayoutManager, so it must stay one.
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_recyclerView.setAdapter(mAdapter);
        m_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(TAG, "onScrollChange newState " + newState);

                // When a drag or fling ends, the list is aligned so the row stored in
                // mCurrentPosition sits exactly at the top.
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
                // When no row is fully visible this is RecyclerView.NO_POSITION (-1). Confirm then
                // reads index 1, a blank row, and reports nothing.
                mCurrentPosition = manager.findFirstCompletelyVisibleItemPosition();
            }
        });

        // The top row is set to the key, and the selected kind is read at key + 2. For example,
        // kindInit 3 puts index 3 at the top and selects index 5. kindInit must be -1 or a key
        // from 0 to 25 for that index to exist. With -1, mCurrentPosition stays 0, so the
        // selection row starts on the key-0 kind.
        if (mKindInit != -1) {
            mCurrentPosition = mKindInit;
            mCurrentItem = m_kinds.get((int) mKindInit + 2);
            LinearLayoutManager manager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset((int) mCurrentPosition, 0);
        }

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
                // Confirm recomputes the selection from the current top row, so the last scroll
                // position wins over an earlier tap or preselection.
                if (mCallback != null
                        && mCurrentPosition + 2 >= 0) {
                    mCurrentItem = m_kinds.get((int)mCurrentPosition + 2);
                }
                // Blank rows have key -1, so confirming while one is in the selection row reports
                // nothing and leaves the dialog open.
                if (mCallback != null && mCurrentItem != null
                        && mCurrentItem.key!=-1) {
                    mCallback.onPositiveButton(mCurrentItem);
                    dismiss();
                }
            }
        });

        return view;
    }
}
