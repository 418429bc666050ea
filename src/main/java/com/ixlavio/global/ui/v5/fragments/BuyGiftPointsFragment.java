/*
 * Shows four fixed gift-point packs, buys the chosen one through BillingFlow and keeps the
 * on-screen gift balance in step with the server. A row button stores the pack in pendingItem and
 * starts the purchase. The activity result arrives as a broadcast that PurchaseReceiver passes to
 * BillingFlow, whose callback either credits the points with updateGiftBalance or shows a failure
 * dialog. Balance reads and updates go through the application service with binder callbacks, and
 * their results are posted to the UI thread before views are touched. onActivityCreated uses views
 * found in onViewCreated, and onDestroy unregisters the receiver and releases billing.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.billing.BillingCallback;
import com.ixlavio.global.billing.BillingFlow;
import com.ixlavio.global.model.GiftTopUpItem;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BuyGiftPointsFragment extends BaseFragment {
    private static final String logTag = BuyGiftPointsFragment.class.getSimpleName();
    private View backArrow;
    private ListView giftListView;
    private GiftTopUpAdapter adapter;
    private String origin;
    private BillingFlow billingHelper;

    private final List<GiftTopUpItem> items = new ArrayList<>();
    private ProgressDialog progressDialog;

    private TextView pointsTextView;
    private TextView streamPointsLabel;
    private TextView streamPointsValue;
    private ProgressBar balanceProgressBar;

    /**
     * Pack whose purchase is in flight. While it is non-null, startPurchase refuses a second
     * purchase. It is cleared on failure, after verification and at the end of updateGiftBalance.
     */
    private GiftTopUpItem pendingItem;

    /**
     * Created with the fragment so that the same instance registered in onActivityCreated is the
     * one unregistered in onDestroy.
     */
    private PurchaseReceiver receiver = new PurchaseReceiver();

    /**
     * BillingFlow reports the outcome here. Both paths end by hiding the progress dialog and
     * clearing pendingItem, so another pack can be bought afterwards.
     */
    private BillingCallback billingCallback = new BillingCallback() {
        @Override
        public void onFailed() {
            UiUtils.logLn("PG: OncamGoogleCallback: purchaseUnsuccesfull");
            hideProgressDialog();
            showPurchaseFailedDialog();
            pendingItem = null;
        }

        @Override
        public void onPurchaseVerified(String orderId, long paymentTime, String paymentType) {
            UiUtils.logLn("PG: OncamGoogleCallback: purchaseSuccesfull: orderId: " + orderId + ", paymentTime: " + paymentTime + ", paymentType: " + paymentType);
            // The credited points and SKU come from the pack stored when the purchase started, so
            // pendingItem must still be set when this runs.
            updateGiftBalance(pendingItem);
            hideProgressDialog();
            pendingItem = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the view from the base class if it supplies one; otherwise inflates the layout with
        // no parent.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.v5_buy_points_fragment, null);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backArrow = view.findViewById(R.id.backArrow);
        giftListView = (ListView) view.findViewById(R.id.giftTopUpListView);
        streamPointsValue = (TextView) view.findViewById(R.id.streamPointsTextView);
        streamPointsLabel = (TextView) view.findViewById(R.id.streamPointsTextTextView);
        balanceProgressBar = (ProgressBar) view.findViewById(R.id.balance_loader_progress_bar);

        // What back does depends on origin at click time. For null, the activity's own back runs.
        // For "Profile", MyProfileFragment replaces the container. For "GiftView", whatever
        // fragment OncamGoLive reports as visible is removed. Any other value does nothing.
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileFragment nextFragment = null;
                if (origin == null) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().onBackPressed();
                    }
                } else if ("Profile".equals(origin)) {
                    nextFragment = new MyProfileFragment();
                } else if ("GiftView".equals(origin)){
                    if (OncamGoLive.getInstance2() != null) {
                        BaseFragment fragment = OncamGoLive.getInstance2().getVisibleFragment();
                        if (fragment != null) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
                            ft.remove(fragment);
                            ft.commit();
                        }
                    }
                }

                // Only the "Profile" branch sets nextFragment, so only that branch reaches this
                // transaction.
                if (nextFragment != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
                    ft.replace(R.id.gotoliveFrameLayout, nextFragment);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Only stored; the back-arrow listener reads it when tapped, so it must be set before then.
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is handed this same list instance, so buildGiftItems must fill it before the
        // adapter is created.
        buildGiftItems();
        adapter = new GiftTopUpAdapter(items);
        giftListView.setAdapter(adapter);

        // No BillingFlow is created when isChinaLocaleToKeep holds. The null check keeps an
        // existing helper if the activity is created again.
        if (!CommonUtils.isChinaLocaleToKeep(getActivity())) {
            if (billingHelper == null) {
                billingHelper = new BillingFlow(getActivity(), billingCallback);
            }
        }

        // The balance loader stays visible until this request answers and updateBalanceDisplay
        // runs.
        refreshBalance(BuyGiftPointsFragment.this);

        // The action string must match the one PurchaseReceiver checks and the one the activity
        // broadcasts with its results.
        IntentFilter filter = new IntentFilter("OncamGoLiveOnActivityResult");
        if (getActivity() != null) {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UiUtils.logLn("OncamGiftFragment: onDestroy: ");
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }

        if (billingHelper != null) {
            billingHelper.destroy();
        }
    }

    /**
     * Clears first so that repeated calls do not duplicate rows. Both branches add the same four
     * SKUs with 7, 42, 210 and 686 points in that row order; only the price labels differ.
     */
    private void buildGiftItems() {
        items.clear();

        if (CommonUtils.isChinaLocaleToKeep(getActivity())) {
            GiftTopUpItem item = new GiftTopUpItem();
            item.setPrice("6\u00A5");
            item.setSkuId("gift_1dollar_7points");
            item.setNoPoints(7);
            items.add(item);

            item = new GiftTopUpItem();
            item.setPrice("30\u00A5");
            item.setSkuId("gift_5dollar_42points");
            item.setNoPoints(42);
            items.add(item);

            item = new GiftTopUpItem();
            item.setPrice("120\u00A5");
            item.setSkuId("gift_20dollar_210points");
            item.setNoPoints(210);
            items.add(item);

            item = new GiftTopUpItem();
            item.setPrice("360\u00A5");
            item.setSkuId("gift_60dollar_686points");
            item.setNoPoints(686);
            items.add(item);

        } else {
            GiftTopUpItem item = new GiftTopUpItem();
            item.setPrice("$0.99");
            item.setSkuId("gift_1dollar_7points");
            item.setNoPoints(7);
            items.add(item);

            item = new GiftTopUpItem();
            item.setPrice("$4.99");
            item.setSkuId("gift_5dollar_42points");
            item.setNoPoints(42);
            items.add(item);

            item = new GiftTopUpItem();
            item.setPrice("$19.99");
            item.setSkuId("gift_20dollar_210points");
            item.setNoPoints(210);
            items.add(item);

            item = new GiftTopUpItem();
            item.setPrice("$59.99");
            item.setSkuId("gift_60dollar_686points");
            item.setNoPoints(686);
            items.add(item);
        }
    }

    /**
     * Static, with only a WeakReference to the fragment, so the pending service callback does not
     * keep a destroyed fragment reachable. If the fragment is gone when the answer arrives,
     * neither the cached balance nor the display is updated, and the value is only logged.
     */
    public static void refreshBalance(final BuyGiftPointsFragment fragment) {
        final WeakReference<BuyGiftPointsFragment> reference = new WeakReference<>(fragment);
        try {
            OncamApplication.getInstance().getService().v4_getGiftBalance(OncamApplication.getInstance().getSession().getSessionId(), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean isPositive, HTTPObject results, Bundle info) throws RemoteException {
                    // Bundle.getInt yields 0 when the GiftBalance key is absent, so a missing
                    // value shows as a balance of 0.
                    int balance = info.getInt("GiftBalance");
                    if (reference != null && reference.get() != null) {
                        CommonUtils.setGiftPointsBalance(balance);
                        reference.get().updateBalanceDisplay(balance);
                    }
                    UiUtils.logLn("GiftAPI: getBalance " + balance);
                }

                @Override
                public void onBulkResult(boolean isPositive, HTTPObject[] results, Bundle info) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    UiUtils.logLn(logTag + " [ANDROIDIV-3648] gift balance get exception (1) -:- e ==> " + e);
                    // On a service-side error the balance is left as is and the loader keeps
                    // spinning.
                    OncamApplication.exceptionTrap(e.getException());
                }
            });
        } catch (RemoteException e) {
            // Reached when the call into the service itself throws.
            UiUtils.logLn(logTag + " [ANDROIDIV-3648] gift balance get exception (2) -:- e ==> " + e);
            OncamApplication.exceptionTrap(e);
        }
    }

    public void showPurchaseFailedDialog() {
        UiUtils.showInfoDialog(getActivity().getString(R.string.ppv_purchase_unsuccessful), null, getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.INFO(logTag, "User clicked OK in the purchase unsuccesfull dialog");
                dialog.cancel();
            }
        });
    }

    /**
     * The dialog is built once, so its message comes from the first resString passed. Later calls
     * only show that same dialog again.
     */
    public void showProgressDialog(int resString) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(resString));
        }
        progressDialog.show();
    }

    /**
     * Credits a bought pack on the server. It shows the progress dialog, then sends the pack's
     * point count as text together with its SKU; for example, the 42-point pack sends "42" and
     * gift_5dollar_42points. On success, the dialog is hidden and BalanceAfterUpdating is cached
     * and displayed.
     */
    public void updateGiftBalance(final GiftTopUpItem item) {
        try {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

                @Override
                public void run() {
                    showProgressDialog(R.string.updating_gift_balance);
                }
            });

            OncamApplication.getInstance().getService().v4_updateGiftBalance(OncamApplication.getInstance().getSession()
                .getSessionId(), String.valueOf(item.getNoPoints()), item.getSkuId(), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean isPositive, HTTPObject results, final Bundle info) throws RemoteException {

                    // onResult arrives on a binder thread, so the dialog and view work is posted
                    // to the UI thread.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressDialog();
                            info.getInt("BalanceBeforeUpdating");
                            // Yields 0 if the key is absent, and that 0 would be cached and shown.
                            int balanceUpdated = info.getInt("BalanceAfterUpdating");
                            CommonUtils.setGiftPointsBalance(balanceUpdated);
                            updateBalanceDisplay(balanceUpdated);
                        }
                    });
                }

                @Override
                public void onBulkResult(boolean isPositive, HTTPObject[] results, Bundle info) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    // On error only the dialog is hidden; the cached balance and the display keep
                    // their previous values.
                    UiUtils.logLn(logTag + " [ANDROIDIV-3648] gift bal update exception (1) -:- e ==> " + e);
                    OncamApplication.exceptionTrap(e.getException());
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Catches anything thrown while posting or calling the service. hideProgressDialog
            // posts to the UI thread itself, so it can be called here from any thread.
            UiUtils.logLn(logTag + " [ANDROIDIV-3648] gift bal update exception (2) -:- e ==> " + e);
            OncamApplication.exceptionTrap(e);
            hideProgressDialog();
        }
        // Runs as soon as the request is sent, not when the server answers, so a new purchase can
        // start while this update is still pending.
        pendingItem = null;
    }

    /**
     * Returns early when the activity is gone or finishing. Otherwise it swaps the loader for the
     * label and value on the UI thread, and any exception from the views is swallowed.
     */
    public void updateBalanceDisplay(final int balance) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    balanceProgressBar.setVisibility(View.INVISIBLE);
                    streamPointsLabel.setVisibility(View.VISIBLE);
                    streamPointsValue.setVisibility(View.VISIBLE);
                    streamPointsValue.setText("" + balance);

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Always posts to the UI thread, so callers on binder threads can use it. It only dismisses a
     * dialog that exists and is showing.
     */
    public void hideProgressDialog() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Allows one purchase at a time: while pendingItem is set, only a toast is shown.
     */
    private void startPurchase(GiftTopUpItem item) {
        if (pendingItem != null) {
            Toast.makeText(getActivity(), R.string.buy_points_in_progress, Toast.LENGTH_LONG).show();
            return;
        }
        pendingItem = item;
        billingHelper.startPurchase(item.getSkuId());
    }

    /**
     * Row views cached in each row's tag so findViewById runs only when a row is first inflated.
     */
    private class GiftItemHolder {
        Button actionButton;
        TextView pointsLabel;
    }

    /**
     * Binds a tap to the pack shown on that row at bind time.
     */
    private class GiftItemClickListener implements View.OnClickListener {

        private GiftTopUpItem item;

        GiftItemClickListener(GiftTopUpItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            startPurchase(item);
        }
    }

    /**
     * Backed by the fragment's items list instance, with the row position used as the item id.
     */
    private class GiftTopUpAdapter extends BaseAdapter {

        private final List<GiftTopUpItem> items;

        private LayoutInflater inflater;

        private GiftItemHolder holder;

        public GiftTopUpAdapter(List<GiftTopUpItem> items) {
            super();
            this.items = items;
            this.inflater = LayoutInflater.from(OncamApplication.getContext());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public GiftTopUpItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows reuse their holder from the tag. The label, price and listener are all
            // set again on every bind, so a reused row buys the pack it now shows.
            if (view == null) {
                view = inflater.inflate(R.layout.item_gift_top_up, null);
                holder = new GiftItemHolder();
                holder.actionButton = (Button) view.findViewById(R.id.button);
                holder.pointsLabel = (TextView) view.findViewById(R.id.textView);
                view.setTag(holder);
            } else {
                holder = (GiftItemHolder) view.getTag();
            }
            GiftTopUpItem item = getItemAt(position);
            // The count is joined directly to the points string, for example 42 followed by that
            // string's text.
            holder.pointsLabel.setText(item.getNoPoints() + OncamApplication.getContext().getString(R.string.points));
            holder.actionButton.setText(item.getPrice());
            holder.actionButton.setOnClickListener(new GiftItemClickListener(item));
            return view;
        }
    }

    /**
     * Unpacks RequestCode and ResultCode (each 0 if missing) and the result Intent stored under
     * "Date", then forwards them to billingHelper. When billingHelper is null, the broadcast is
     * ignored.
     */
    class PurchaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UiUtils.logLn("PurchaseBroadcastReceiver: onReceive: action: " + action);
            UiUtils.printIntentBundle("PurchaseBroadcastReceiver: onReceive: ", intent);

            if ("OncamGoLiveOnActivityResult".equals(action)) {
                int requestCode = intent.getIntExtra("RequestCode", 0);
                int responseCode = intent.getIntExtra("ResultCode", 0);
                Intent data = (Intent) intent.getParcelableExtra("Date");
                if (billingHelper != null) {
                    billingHelper.handleActivityResult(requestCode, responseCode, data);
                }
            }
        }

    }

}
