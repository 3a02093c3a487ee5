/*
 * A full-width, untitled dialog lets the user pick a sort order from a vertical list and reports
 * the confirmed choice. newInstance stores an initial key in the arguments. onCreate reads that
 * key, builds the adapter and fills the list through setData. onCreateView then wires the
 * RecyclerView, the scroll tracking, the initial scroll and the two buttons. The list has two
 * blank entries (key -1) at each end, and the entry counted as selected is always the one two rows
 * below the first fully visible row. Confirm and cancel report only to a callback supplied through
 * setCallback.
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
import com.garlenor.ilibrary.model.OrderFilter;
import com.garlenor.ilibrary.model.OrderFilterEnum;
import com.garlenor.ilibrary.viewholder.OrderFilterItemViewHolder;

import java.util.ArrayList;

public class OrderFilterDialog extends DialogFragment
{
    private static final String TAG = OrderFilterDialog.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the initial key, read back in onCreate.
     */
    private static final String DIALOG_INIT = "DIALOG_INIT";

    /**
     * Outcomes reported to the caller; the adapter also reuses this interface so a tapped row can
     * hand its item back to the dialog.
     */
    public interface OrderFilterDialogInterface
    {
        void onPositiveButton(OrderFilter orderFilter);
        void onNegativeButton();
        void onClearButton();
    }
    /**
     * Stays null unless setCallback is called; it lives only on this instance, not in the
     * arguments, so a recreated dialog starts without one.
     */
    protected OrderFilterDialogInterface mCallback;

    /**
     * Built in onCreate, before onCreateView attaches it, so setData can already notify it.
     */
    RecyclerView.Adapter<OrderFilterItemViewHolder> mAdapter;
    RecyclerView m_recyclerView;

    /**
     * Padded list: index = key + 2 for real entries, with blanks at 0, 1 and the last two indices.
     */
    private ArrayList<OrderFilter> m_items = new ArrayList<>();
    /**
     * Last chosen entry; set by a row tap or the initial key, and recomputed from the scroll
     * position on confirm.
     */
    private OrderFilter mCurrentItem;
    /**
     * Adapter index of the first completely visible row, refreshed on every scroll; -1 when no row
     * is fully visible, which maps to blank index 1 on confirm.
     */
    private long mCurrentPosition;
    /**
     * Key passed to newInstance; -1 means no initial selection.
     */
    private long mValueInit;

    /**
     * The title feature must be requested before the dialog's content is set, which is why it
     * happens here rather than in onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Runs once the dialog window exists and overrides its default width so the list spans the
     * screen.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Keeping the key in the arguments bundle lets it survive the fragment being recreated.
     */
    public static OrderFilterDialog newInstance(long value)
    {
        OrderFilterDialog orderFilterDialog = new OrderFilterDialog();

        Bundle args = new Bundle();
        args.putLong(DIALOG_INIT, value);
        orderFilterDialog.setArguments(args);

        return orderFilterDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes creation through newInstance; otherwise getArguments() returns null.
        mValueInit = getArguments().getLong(DIALOG_INIT);

        mAdapter = new RecyclerView.Adapter<OrderFilterItemViewHolder>()
        {
            @Override
            public int getItemCount()
            {
                return m_items == null ? 0 : m_items.size();
            }

            @Override
            public OrderFilterItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
            {
                // Each row gets a listener whose positive callback records the tapped item and
                // scrolls it into the selected slot; the other two callbacks do nothing.
                return OrderFilterItemViewHolder.create(getActivity(), new OrderFilterDialogInterface()
                {
                    @Override
                    public void onPositiveButton(OrderFilter orderFilter)
                    {
                        mCurrentItem = orderFilter;
                        // Scrolling to index - 2 puts the tapped row two below the top. For
                        // example, tapping index 4 puts index 2 first, so index 4 sits in the
                        // third slot that confirm reads.
                        int index = m_items.indexOf(orderFilter);
                        ((LinearLayoutManager)m_recyclerView.getLayoutManager()).scrollToPositionWithOffset(index-2, 0);
                    }
                    @Override
                    public void onNegativeButton()
                    {

                    }
                    @Override
                    public void onClearButton()
                    {

                    }
                }, parent);
            }

            @Override
            public void onBindViewHolder(OrderFilterItemViewHolder holder, int position)
            {
                holder.fillWithItem(m_items.get(position));
            }
        };

        // Needs mAdapter to exist already, because setData ends with notifyDataSetChanged.
        setData();
    }

    /**
     * Layout is indices 0 and 1 blank (key -1), each enum value at ordinal + 2, then two blanks.
     * With four enum values the list has 8 entries.
     */
    public void setData()
    {
        Resources resources = getResources();
        // Two empty entries pad each end of the list
        m_items = new ArrayList<>();
        m_items.add(new OrderFilter(-1, ""));
        m_items.add(new OrderFilter(-1, ""));
        for(OrderFilterEnum item : OrderFilterEnum.values())
        {
            // Keys are enum ordinals, so the first enum value (key 0) lands at index 2.
            m_items.add(new OrderFilter(item.ordinal(), OrderFilter.getValueFromKey(item.ordinal(), resources)));
        }
        m_items.add(new OrderFilter(-1, ""));
        m_items.add(new OrderFilter(-1, ""));
        mAdapter.notifyDataSetChanged();
    }

    public void setCallback(OrderFilterDialogInterface callback)
    {
        mCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated without a parent; the dialog supplies the window the view is placed in.
        View view = inflater.inflate(R.layout.dialog_order_filter, null);

        m_recyclerView = view.findViewById(R.id.recyclerView);

        // Every scroll call below casts to LinearLayoutManager, so it must stay that type.
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_recyclerView.setAdapter(mAdapter);
        m_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(TAG, "onScrollChange newState " + newState);
                // When a fling or drag stops, the last fully visible top row is snapped flush to
                // the top, so the selected slot lines up with a whole entry.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    Log.i(TAG, "mCurrentPosition " + mCurrentPosition);
                    ((LinearLayoutManager)m_recyclerView.getLayoutManager()).scrollToPositionWithOffset((int)mCurrentPosition, 0);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                mCurrentPosition = ((LinearLayoutManager)m_recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
        });

        // Initial key 1, for example, selects item index 3 and scrolls index 1 to the top. Index 3
        // is then two rows below the top, matching the +2 rule that confirm applies.
        if (mValueInit != -1)
        {
            mCurrentPosition = mValueInit;
            mCurrentItem = m_items.get((int)mValueInit+2);
            ((LinearLayoutManager)m_recyclerView.getLayoutManager()).scrollToPositionWithOffset((int)mCurrentPosition, 0);
        }

        // Cancel always dismisses, whether or not a callback is set.
        view.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onNegativeButton();
                }
                dismiss();
            }
        });

        view.findViewById(R.id.dialogConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is recomputed from the scroll position, replacing any value set by
                // a tap. For example, top row 0 gives index 2, the first enum value.
                if (mCallback != null && (mCurrentPosition+2) >= 0)
                {
                    mCurrentItem = m_items.get((int)mCurrentPosition + 2);
                }
                // Blank padding entries (key -1) are never reported; in that case, or with no
                // callback, the dialog stays open.
                if (mCallback != null && mCurrentItem != null && mCurrentItem.key != -1)
                {
                    mCallback.onPositiveButton(mCurrentItem);
                    dismiss();
                }
            }
        });

        return view;
    }
}
