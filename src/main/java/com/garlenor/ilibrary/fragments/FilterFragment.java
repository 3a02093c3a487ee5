/*
 * Edits a GFFilter received as an encoded string argument and passes it to MainActivity. The form
 * shows the filter's kind, sort order and library as text in clickable fields; the library title
 * is fetched asynchronously from FirestoreManager. Tapping a field opens a dialog preselected with
 * the current id, and its positive button writes both the shown text and the filter field. Apply
 * sends the edited filter, while Clear sends a new default GFFilter.
 */
package com.garlenor.ilibrary.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.model.GFFilter;
import com.garlenor.ilibrary.model.Kind;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.model.OrderFilter;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.garlenor.ilibrary.utils.KindDialog;
import com.garlenor.ilibrary.utils.LibraryDialog;
import com.garlenor.ilibrary.utils.OrderFilterDialog;

public class FilterFragment extends Fragment {
    private static final String TAG = FilterFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the encoded filter and onCreate reads it back.
     */
    public static final String FILTER = "FILTER";
    /**
     * Changed in place by the dialog callbacks; replaced only when the filter is cleared.
     */
    private GFFilter mFilter;

    @BindView(R.id.kind)
    EditText mKind;

    @BindView(R.id.library)
    EditText mLibrary;

    @BindView(R.id.orderBy)
    EditText mOrderBy;

    @BindView(R.id.buttonApply)
    Button mButtonApply;

    @BindView(R.id.buttonClear)
    Button mButtonClear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter is rebuilt from the arguments bundle each time the fragment is created.
        mFilter = GFFilter.decode(getArguments().getString(FILTER));
    }

    public static FilterFragment newInstance(GFFilter filter) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        // The filter must be non-null here, because encode is called on it directly.
        args.putString(FILTER, filter.encode());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter, container, false);
        ButterKnife.bind(this, view);

        // The kind and order fields show labels looked up from their numeric ids in the resources.
        mKind.setText(Kind.getValueFromKey(mFilter.kindId, getResources()));

        mOrderBy.setText(OrderFilter.getValueFromKey(mFilter.orderId, getResources()));

        // A null library id means no library is chosen, so a prompt is shown in place of a title.
        if (mFilter.libraryId == null) {
            mLibrary.setText(getResources().getString(R.string.select_library));
        } else {
            // The title is set when the lookup completes; on an error the message is shown only if
            // the fragment is still attached.
            FirestoreManager.getInstance().getLibrary(mFilter.libraryId, new FirestoreManager.OnTaskItemLibraryListener() {
                @Override
                public void onComplete(final Library item) {
                    mLibrary.setText(item.title);
                }

                @Override
                public void onError(final Exception e) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                    }
                }
            });
        }

        mLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the id when the field is clicked, so the dialog opens with the latest
                // choice, not the one from view creation.
                clickLibrary(mFilter.libraryId);
            }
        });

        mKind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickKind(mFilter.kindId);
            }
        });

        mOrderBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOrderBy(mFilter.orderId);
            }
        });

        mButtonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the filter as changed by the dialogs.
                setFilter(false);
            }
        });

        mButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fresh default filter; the text fields are not reset here.
                setFilter(true);
            }
        });

        return view;
    }

    /**
     * With newFilter true, mFilter is replaced before it is passed on; otherwise the current
     * object is sent as it is.
     */
    private void setFilter(final boolean newFilter) {
        if (newFilter) {
            mFilter = new GFFilter();
        }
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setFilter(mFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabled here so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.no_menu, menu);
        // Each action is hidden only when the inflated menu contains it.
        if (menu != null && menu.findItem(R.id.action_settings) != null) {
            menu.findItem(R.id.action_settings).setVisible(false);
        }
        if (menu != null && menu.findItem(R.id.action_plus) != null) {
            menu.findItem(R.id.action_plus).setVisible(false);
        }
        // Hide the filter search action
        if (menu != null && menu.findItem(R.id.action_filter) != null) {
            menu.findItem(R.id.action_filter).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the positive button changes state; the negative and clear buttons leave the field and
     * the filter as they are.
     */
    private void clickKind(final long kindId) {
        KindDialog dialog = KindDialog.newInstance(kindId);
        dialog.setCallback(new KindDialog.KindDialogInterface() {

            @Override
            public void onPositiveButton(Kind item) {
                Log.i(TAG, "onPositiveButton " + item);
                mKind.setText(item.value);
                mFilter.kindId = item.key;
            }

            @Override
            public void onNegativeButton() {

            }

            @Override
            public void onClearButton() {

            }
        });
        // Shown with the child fragment manager, so the dialog is tied to this fragment.
        dialog.show(getChildFragmentManager(), TAG);
    }

    /**
     * Same pattern as clickKind, but it updates the sort order id and its label.
     */
    private void clickOrderBy(final long orderFilterId) {
        OrderFilterDialog dialog = OrderFilterDialog.newInstance(orderFilterId);
        dialog.setCallback(new OrderFilterDialog.OrderFilterDialogInterface() {

            @Override
            public void onPositiveButton(OrderFilter item) {
                Log.i(TAG, "onPositiveButton " + item.key);
                mOrderBy.setText(item.value);
                mFilter.orderId = item.key;
            }

            @Override
            public void onNegativeButton() {

            }

            @Override
            public void onClearButton() {

            }
        });
        dialog.show(getChildFragmentManager(), TAG);
    }

    private void clickLibrary(final String libraryId) {
        LibraryDialog dialog = LibraryDialog.newInstance(libraryId, true);
        dialog.setCallback(new LibraryDialog.LibraryDialogInterface() {

            @Override
            public void onPositiveButton(Library item) {
                Log.i(TAG, "onPositiveButton " + item);
                mLibrary.setText(item.title);
                // An item with id "0" is stored as null, the same value that onCreateView shows as
                // no library selected.
                if ("0".equals(item.id)) {
                    mFilter.libraryId = null;
                } else {
                    mFilter.libraryId = item.id;
                }

            }

            @Override
            public void onNegativeButton() {

            }

            @Override
            public void onClearButton() {

            }
        });
        dialog.show(getChildFragmentManager(), TAG);
    }

}
