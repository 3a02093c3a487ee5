/*
 * Shows the in-app product for sale in a pull-to-refresh list and runs the Google Play purchase
 * for it. In onCreate the BillingClient is built and connected, and its purchase history is
 * queried; once setup returns OK, loadData asks for the details of the one SKU and fills m_items,
 * which the adapter reads. Tapping a row starts the billing flow, and the result comes back
 * through the PurchasesUpdatedListener. A successful, already-owned or history-found purchase
 * shows a message, pops the fragment and calls OnCreditsListener.onPurchaseProVersion. The view
 * fields are bound in onCreateView, and the connection is ended in onDestroy.
 */
package com.garlenor.ilibrary.fragments;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garlenor.ilibrary.R;
import com.garlenor.ilibrary.activity.MainActivity;
import com.garlenor.ilibrary.viewholder.CreditItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class CreditsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public interface IAPInterface {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final String TAG = CreditsFragment.class.getName();
    /**
     * The only product id put into the details query built in onCreate.
     */
    private static final String SKU = "com.garlenor.libreria_garlenor.purchase";
    /**
     * Optional listener set through setCallback; every use checks it for null first, so purchases
     * still complete without one.
     */
    private OnCreditsListener callback;
    private BillingClient mBilling;
    /**
     * Builder that holds the SKU list and type; loadData builds fresh query parameters from it on
     * each call.
     */
    private SkuDetailsParams.Builder params;
    /**
     * Null until the first successful details response; the adapter reports zero rows while it is
     * null.
     */
    private ArrayList<SkuDetails> m_items = null;

    @BindView(R.id.list)
    RecyclerView m_recyclerView;

    @BindView(R.id.swipe_layout2)
    SwipeRefreshLayout m_swipeLayout;

    @BindView(R.id.empty_view)
    TextView m_emptyView;
    
    /**
     * Created in onCreate, before any view exists, so onCreateView only has to attach it to the
     * RecyclerView.
     */
    RecyclerView.Adapter<CreditItemViewHolder> m_adapter;

    public void setCallback(OnCreditsListener callback) {
        this.callback = callback;
    }

    public interface OnCreditsListener {
        void onPurchaseProVersion();
    }

    public static CreditsFragment newInstance() {
        CreditsFragment fragment = new CreditsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads m_items directly; loadData calls notifyDataSetChanged after it changes the list.
        m_adapter = new RecyclerView.Adapter<CreditItemViewHolder>() {
            @Override
            public int getItemCount() {
                if (m_items == null) {
                    return 0;
                } else {
                    return m_items.size();
                }
            }

            @Override
            public CreditItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return CreditItemViewHolder.create(getActivity(), parent);
            }

            @Override
            public void onBindViewHolder(CreditItemViewHolder holder, int position) {
                holder.fillWithItem(m_items.get(position));
                // A new callback is set on every bind, so a recycled holder launches the flow for
                // the SkuDetails at its current position.
                holder.setCallback(new CreditItemViewHolder.OnItemViewHolderListener() {
                    @Override
                    public void onClick(SkuDetails skuDetails) {
                        Log.i(TAG, "purchase token: " + skuDetails.getSku() + " SkuDetails: " + skuDetails);
                        // The spinner stays on until onPurchasesUpdated turns it off.
                        m_swipeLayout.setRefreshing(true);

                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // The outcome is not returned here; it arrives later through the listener
                        // set on the BillingClient.
                        mBilling.launchBillingFlow(getActivity(), params);
                    }
                });
            }
        };

        // With pending purchases enabled, the listener can receive purchases that are not yet
        // paid; hasCompletedPurchase filters those out.
        mBilling = BillingClient.newBuilder(getContext())
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        int responseCode = billingResult.getResponseCode();
                        Log.i(TAG, "onPurchasesUpdated responseCode: " + responseCode + " purchases: " + purchases);
                        // Stops the spinner started by the row click, whatever the response code.
                        m_swipeLayout.setRefreshing(false);
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                // An OK response holding only pending purchases, or a null list,
                                // does nothing more; for example, a purchase awaiting cash payment
                                // shows no message and keeps the screen open.
                                if (!hasCompletedPurchase(purchases)) {
                                    break;
                                }
                                if (getActivity() != null) {
                                    ((MainActivity)getActivity()).showMessage(getString(R.string.purchased));
                                    // Leaves this screen once the purchase is confirmed.
                                    getActivity().onBackPressed();
                                }
                                if (callback != null) {
                                    callback.onPurchaseProVersion();
                                }
                                break;
                            // Handled like a success, but with a different message.
                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                if (getActivity() != null) {
                                    ((MainActivity)getActivity()).showMessage(getString(R.string.already_purchased));
                                    getActivity().onBackPressed();
                                }
                                if (callback != null) {
                                    callback.onPurchaseProVersion();
                                }
                                break;
                            // Every other code, including USER_CANCELED, shows the general error
                            // message.
                            default:
                                if (getActivity() != null) {
                                    ((MainActivity)getActivity()).showMessage(getString(R.string.general_error));
                                }
                        }
                    }
                })
                .build();

        // The connection is asynchronous; the SKU details are loaded only after setup reports OK.
        mBilling.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.i(TAG, "onBillingSetupFinished responseCode: " + responseCode);
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        loadData(true);
                        break;
                    default:
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).showMessage(getString(R.string.general_error));
                        }
                        break;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only shows a message when the service drops.
                Log.i(TAG, "onBillingServiceDisconnected");
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).showMessage(getString(R.string.service_not_available));
                }
            }
        });

        // Prepared once with a single in-app SKU; reused by every loadData call.
        params = SkuDetailsParams.newBuilder();

        List<String> skuList = new ArrayList<> ();
        skuList.add(SKU);
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // Any non-empty INAPP history counts as owning the product, whatever SKU or state its
        // records have; non-OK codes are ignored.
        mBilling.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                int responseCode = billingResult.getResponseCode();
                Log.i(TAG, "onPurchaseHistoryResponse responseCode: " + responseCode + " purchasesList: " + purchasesList);
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        if (purchasesList != null && !purchasesList.isEmpty()) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showMessage(getString(R.string.purchased));
                                getActivity().onBackPressed();
                            }
                            if (callback != null) {
                                callback.onPurchaseProVersion();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.credits, container, false);

        // Binds the annotated view fields; it must run before any of them is used below.
        ButterKnife.bind(this, view);

        // A pull gesture calls onRefresh, which reloads the list from scratch.
        m_swipeLayout.setOnRefreshListener(this);

        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_recyclerView.setAdapter(m_adapter);
        m_recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.credits, menu);

        // Each item is hidden only if the inflated menu contains it, so a menu without one of
        // these ids is left as it is.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabled here so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    /**
     * With clear true, the old list is dropped and an OK response replaces it; for example, two
     * refreshes that each return one SKU leave one row, not two.
     */
    private void loadData(final boolean clear) {
        // The empty view is hidden during the request and shown again only when an OK response
        // leaves no items.
        m_emptyView.setVisibility(View.GONE);

        if (clear) {
            m_items = null;
        }

        mBilling.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        Log.i(TAG, "onSkuDetailsResponse responseCode: " + responseCode + " skuDetailsList: " + skuDetailsList);
                        // Stops the spinner from a pull-to-refresh, whatever the response code.
                        m_swipeLayout.setRefreshing(false);
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                if (clear) {
                                    m_items = new ArrayList<>();
                                }
                                // A null list shows a message but leaves the fresh list empty, so
                                // the empty view below appears too.
                                if (skuDetailsList != null) {
                                    m_items.addAll(skuDetailsList);
                                } else {
                                    if (getActivity() != null) {
                                        ((MainActivity)getActivity()).showMessage(getString(R.string.service_not_available));
                                    }
                                }
                                m_adapter.notifyDataSetChanged();
                                // For example, if Play returns no details for the SKU, m_items has
                                // size 0 and the empty text is shown.
                                if (m_items.isEmpty()) {
                                    m_emptyView.setVisibility(View.VISIBLE);
                                }
                                break;
                            default:
                                if (getActivity() != null) {
                                    ((MainActivity)getActivity()).showMessage(getString(R.string.general_error));
                                }
                        }
                    }
                }
        );
    }

    private void restore() {
    }

    /**
     * Returns true as soon as one entry is in the PURCHASED state; for example, [PENDING,
     * PURCHASED] gives true at the second entry, while null, an empty list or only pending entries
     * give false.
     */
    private static boolean hasCompletedPurchase(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    // Disconnect when done.
    @Override
    public void onDestroy() {
        // Ends the Play connection when the fragment is destroyed; setting the field to null makes
        // a repeated call do nothing.
        if (mBilling != null) {
            mBilling.endConnection();
            mBilling = null;
        }
        super.onDestroy();
    }
}
