/*
 * Lists all library entries in a RecyclerView with pull-to-refresh, an empty-state label and a
 * plus action that opens LibraryFragment in create mode. The adapter is built once in onCreate and
 * reads m_libraries, which loadData fills from FirestoreManager's getLibrariesOnChanges callback
 * before notifying the adapter. Data is loaded each time the fragment starts and on every swipe. A
 * scroll listener checks whether the first or last item is fully visible and logs it.
 */
package com.garlenor.ilibrary.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.model.Library;
import com.garlenor.ilibrary.server.FirestoreManager;
import com.garlenor.ilibrary.viewholder.LibraryItemViewHolder;

import java.util.ArrayList;

public class LibraryListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LibraryListFragment.class.getSimpleName();
    /**
     * Backing data for the adapter. loadData may swap in a new list, and the adapter reads this
     * field on every call instead of keeping its own reference, so a swapped list is picked up.
     */
    private ArrayList<Library> m_libraries = new ArrayList<>();

    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout m_swipeLayout;
    @BindView(R.id.list)
    RecyclerView m_recyclerView;
    /**
     * Not bound by ButterKnife; created in onCreate, so the same adapter is reattached whenever
     * the view is recreated.
     */
    RecyclerView.Adapter<LibraryItemViewHolder> m_adapter;
    @BindView(R.id.empty_view)
    TextView m_emptyView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LibraryListFragment() {
    }

    public static LibraryListFragment newInstance() {
        return new LibraryListFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.library_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_plus) {
            goToAddLibrary();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToAddLibrary() {
        // A null id opens LibraryFragment in create mode.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceCurrentFragmentWithRecycle(LibraryFragment.newInstance(null));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_adapter = new RecyclerView.Adapter<LibraryItemViewHolder>() {
            @Override
            public LibraryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return LibraryItemViewHolder.create(getActivity(), parent);
            }

            @Override
            public void onBindViewHolder(LibraryItemViewHolder holder, int position) {
                holder.fillWithItem(m_libraries.get(position));
            }

            @Override
            public int getItemCount() {
                // Guards against a null list, which otherwise would throw while counting.
                if (m_libraries == null) {
                    return 0;
                }
                return m_libraries.size();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_list, container, false);
        ButterKnife.bind(this, view);
        m_swipeLayout.setOnRefreshListener(this);

        // With a linear manager set here, checkTopBottom always takes its LinearLayoutManager
        // branch.
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_recyclerView.setAdapter(m_adapter);
        m_recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkTopBottom();
            }
        });
        return view;
    }

    /**
     * Handles a staggered grid and a linear list; for the grid, a fully visible position 0 or 1 in
     * either of two spans counts as top, and the last position in either span counts as bottom.
     * Any other layout manager throws.
     */
    private void checkTopBottom() {
        if (m_recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) m_recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // The size-2 arrays read two spans, and both entries are checked.
                int[] firstVisibleItems = layoutManager.findFirstCompletelyVisibleItemPositions(new int[2]);
                if (firstVisibleItems[0] == 0 ||
                        firstVisibleItems[1] == 0 ||
                        firstVisibleItems[0] == 1 ||
                        firstVisibleItems[1] == 1) {
                    Log.i(TAG, "TOP!!!! ");
                }
                int[] lastVisibleItems = layoutManager.findLastCompletelyVisibleItemPositions(new int[2]);
                if (lastVisibleItems[0] == m_recyclerView.getLayoutManager().getItemCount() - 1 ||
                        lastVisibleItems[1] == m_recyclerView.getLayoutManager().getItemCount() - 1) {
                    Log.i(TAG, "BOTTOM!!!! ");
                    onBottomList();
                }
            }
        } else {
            if (m_recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        Log.i(TAG, "TOP!!!! ");
                    }
                    // Bottom is reached when the last fully visible position equals itemCount
                    // minus 1; with 10 items that is position 9. With an empty list both sides are
                    // -1, RecyclerView.NO_POSITION, so this also counts as bottom.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == m_recyclerView.getLayoutManager().getItemCount() - 1) {
                        Log.i(TAG, "BOTTOM!!!! ");
                        onBottomList();
                    }
                }
            } else {
                throw new IllegalArgumentException("mRecyclerView layoutManager not implemented!");
            }
        }
    }

    protected void onBottomList() {
        if (m_swipeLayout.isRefreshing()) return;
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
        // Loading in onStart refreshes the list every time the fragment becomes visible again, for
        // example after returning from LibraryFragment.
        loadData(true);
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    /**
     * clear=true replaces the list with the received items and false appends them; both callers
     * pass true. The empty label is hidden while loading and shown again only if the list is still
     * empty afterwards.
     */
    private void loadData(final boolean clear) {
        m_swipeLayout.setRefreshing(true);
        m_emptyView.setVisibility(View.GONE);
        FirestoreManager.getInstance().getLibrariesOnChanges(new FirestoreManager.OnTaskArrayLibraryListener() {

            @Override
            public void onComplete(ArrayList<Library> items) {
                if (clear) {
                    m_libraries = items;
                } else {
                    m_libraries.addAll(items);
                }
                m_adapter.notifyDataSetChanged();
                if (m_libraries.isEmpty()) {
                    m_emptyView.setVisibility(View.VISIBLE);
                }
                m_swipeLayout.setRefreshing(false);
            }

            @Override
            public void onError(Exception e) {
                // On error the current list and adapter are left as they were.
                m_swipeLayout.setRefreshing(false);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8001 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }
}
