/*
 * Shows the gifts a user can send in a swipeable pager of ten gifts per page, shows the gift point
 * balance, and offers fixed point top-up packages. When the activity is ready, onActivityCreated
 * shows cached gifts and the locally stored balance at once, then asks the remote service for a
 * fresh balance and gift list. The gift list is written back to the session gift cache and passed
 * to populateGifts, which rebuilds the pager pages and the page-indicator dots. Sending a gift
 * checks the stored balance, calls the service, stores the returned balance, notifies the
 * GiftListener and closes the view with a back press. A top-up purchase is tracked in
 * pendingTopUpItem, and once it is verified, updateGiftBalance credits its points through the
 * service.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.billing.BillingCallback;
import com.ixlavio.global.billing.BillingFlow;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.GiftTopUpItem;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.components.GiftContainer;
import com.ixlavio.global.ui.v5.components.GiftPager;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.GiftManager;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the layouts, the paging state and the in-flight purchase for one gift view; the balance
 * itself is kept through CommonUtils so that every callback reads and writes the same value.
 */
public class GiftFragment extends BaseFragment {
    private TopUpAdapter topUpAdapter;
    private GiftAdapter giftAdapter;

    private LinearLayout topUpArrangementLayout;
    private LinearLayout dialogRootLayout;

    private View buyPointsLayout;
    private View backArrowView;
    private View giftListLayout;

    private Button buyPointsButton;
    private TextView streamPointsText;
    private TextView currentBalanceText;

    private ProgressDialog progressDialog;
    private DisplayImageOptions giftImageOptions;

    /**
     * Receives onGiftSent after a successful send; set from outside through setListener and
     * cleared in onDestroy, so every call site checks it for null.
     */
    private GiftListener listener;

    private static final String TAG = GiftFragment.class.getSimpleName();

    /**
     * Filled by buildTopUpItems and shared by reference with TopUpAdapter, which holds this same
     * list instance rather than a copy.
     */
    private final List<GiftTopUpItem> topUpItems = new ArrayList<>();
    private BillingFlow billingHelper;

    /**
     * The top-up whose purchase is in progress; while it is non-null, purchase refuses to start
     * another one, and it is cleared when billing fails, when a purchase is verified, and at the
     * end of updateGiftBalance.
     */
    private GiftTopUpItem pendingTopUpItem;

    private RelativeLayout giftLoaderLayout;
    private LinearLayout dotLayout;
    /**
     * One indicator dot per pager page, in the same order as giftContainers, so a page index can
     * be used directly as an index into this list.
     */
    private ArrayList<ImageView> dotViews;

    private GiftPager giftPager;
    /**
     * Page views for the pager; GiftPagerAdapter holds this same list, so clearing or adding
     * entries here, followed by notifyDataSetChanged, changes the pages it shows.
     */
    private ArrayList<GiftContainer> giftContainers;

    private GiftPagerAdapter pagerAdapter;

    /**
     * Working values for the paging loops in populateGifts: pageStart is inclusive, pageEnd is
     * exclusive, and pageCount is the number of pages of ten.
     */
    private int pageStart = 0;
    private int pageEnd = 0;
    private int pageCount = 0;

    public void setListener(GiftListener listener) {
        this.listener = listener;
    }

    /**
     * {@link GiftFragment} expects {@link GiftListener} instance.
     */
    public interface GiftListener {
        /**
         * Invoked when a gift has been sent to the server.
         * @param gift {@link GiftInfo} that was sent.
         */
        void onGiftSent(GiftInfo gift);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One set of image options is shared by every gift image: the gift icon is shown while
        // loading, for an empty URI and on failure, and images are cached both in memory and on
        // disk.
        giftImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_gift)
                .showImageForEmptyUri(R.drawable.ic_gift).showImageOnFail(R.drawable.ic_gift)
                .cacheInMemory(true).cacheOnDisc(true).build();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buyPointsLayout = view.findViewById(R.id.buyPointsLayout);
        backArrowView = view.findViewById(R.id.backArrow);
        giftListLayout = view.findViewById(R.id.giftListLayout);

        // The pager and the dot row are connected only through the page-change listener below; the
        // dots are never read back.
        giftPager = (GiftPager) view.findViewById(R.id.gift_pager);

        giftLoaderLayout = (RelativeLayout) view.findViewById(R.id.gift_loader_base);
        dotLayout = (LinearLayout) view.findViewById(R.id.dot_base);

        giftContainers = new ArrayList<>();
        dotViews = new ArrayList<>();

        pagerAdapter = new GiftPagerAdapter(giftContainers);

        giftPager.setAdapter(pagerAdapter);
        giftPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // do nothing
            }

            @Override
            public void onPageSelected(int index) {
                // Resets every dot to unselected and then marks the dot at the selected index;
                // with no dots, which is the case before the first populateGifts, nothing happens.
                if (!dotViews.isEmpty()) {
                    for (ImageView imv : dotViews) {
                        imv.setImageResource(R.drawable.pager_unselected_item_dot);
                    }

                    ImageView imvSelected = dotViews.get(index);

                    if (null != imvSelected) {
                        imvSelected.setImageResource(R.drawable.pager_selected_item_dot);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // do nothing
            }
        });

        buyPointsButton = (Button) view.findViewById(R.id.buyPointsButton);
        streamPointsText = (TextView) view.findViewById(R.id.streamPointsTextTextView);
        currentBalanceText = (TextView) view.findViewById(R.id.currentBalanceTextView);

        topUpArrangementLayout = (LinearLayout) view.findViewById(R.id.topupArrengmentLayout);
        dialogRootLayout = (LinearLayout) view.findViewById(R.id.dialog_root_layout);

    }

    /**
     * Rebuilds every pager page from the given gifts and ignores an empty list, so the pages
     * already shown, such as cached ones, stay in place when nothing new arrives.
     */
    public void populateGifts(List<GiftInfo> gifts) {

        if (!gifts.isEmpty()) {

            final List<GiftInfo> staticImageItems = new ArrayList<GiftInfo>();
            final List<GiftInfo> animatedItems = new ArrayList<GiftInfo>();
            // Gifts whose image URL GiftManager reports as a zip file are put in the animated
            // group; all other gifts are static and get their own pages first.
            for (GiftInfo item : gifts) {
                if (GiftManager.getInstance().isZipFile(item.image_url)) {
                    animatedItems.add(item);
                } else {
                    staticImageItems.add(item);
                }
            }

            // Sorts by ascending item_id; if either entry is null, the pair compares as equal, so
            // null gifts do not cause an exception here.
            Collections.sort(staticImageItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByItemId((GiftInfo) lhs, (GiftInfo) rhs);
                }

                public int compareByItemId(GiftInfo lhs, GiftInfo rhs) {
                    int itemCompare = 0;
                    if (lhs != null && rhs != null) {
                        if (lhs.item_id < rhs.item_id) {
                            itemCompare = -1;
                        } else if (lhs.item_id > rhs.item_id) {
                            itemCompare = 1;
                        }
                    }

                    return itemCompare;
                }
            });

            // Uses the same ascending item_id order as the static group, so each group is ordered
            // on its own and the two groups are never mixed.
            Collections.sort(animatedItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByItemId((GiftInfo) lhs, (GiftInfo) rhs);
                }

                public int compareByItemId(GiftInfo lhs, GiftInfo rhs) {
                    int itemCompare = 0;
                    if (lhs != null && rhs != null) {
                        if (lhs.item_id < rhs.item_id) {
                            itemCompare = -1;
                        } else if (lhs.item_id > rhs.item_id) {
                            itemCompare = 1;
                        }
                    }

                    return itemCompare;
                }
            });

            // The loading placeholder is hidden only after some gifts exist; with an empty list it
            // stays visible.
            giftLoaderLayout.setVisibility(View.GONE);

            // Old pages and dots are cleared and the adapter is told about it before rebuilding,
            // so the pager never points at containers that have been removed.
            giftContainers.clear();
            dotViews.clear();
            dotLayout.removeAllViews();

            dotLayout.requestLayout();
            pagerAdapter.notifyDataSetChanged();

            if (!staticImageItems.isEmpty()) {

                pageCount = 0;
                // Rounds up to whole pages: for example, 23 static gifts give 23 / 10 = 2, and the
                // remainder of 3 adds a page, for 3 pages.
                pageCount = staticImageItems.size() / 10;

                if ((staticImageItems.size() % 10) != 0) {
                    pageCount++;
                }

                pageStart = 0;
                pageEnd = 0;

                for (int j = 0; j < pageCount; j++) {

                    pageStart = j * 10;
                    pageEnd = pageStart + 10;

                    // The last page is cut to the list end; with 23 gifts the pages cover 0 to 10,
                    // 10 to 20 and 20 to 23.
                    if (pageEnd >= staticImageItems.size()) {
                        pageEnd = staticImageItems.size();
                    }

                    GiftContainer giftContainer = new GiftContainer(OncamApplication.getContext());
                    giftContainer.setGiftFragment(this);

                    giftContainers.add(giftContainer);
                    // subList returns a view of the local sorted list rather than a copy, so each
                    // container sees its slice of that list.
                    giftContainer.setGifts(staticImageItems.subList(pageStart, pageEnd));

                    ImageView imv = new ImageView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(10, 0, 0, 0);
                    // Only the first static page starts with a selected dot, which matches the
                    // pager opening on page 0.
                    if (j == 0) {
                        imv.setImageResource(R.drawable.pager_selected_item_dot);
                    } else {
                        imv.setImageResource(R.drawable.pager_unselected_item_dot);
                    }
                    imv.setLayoutParams(layoutParams);
                    dotLayout.addView(imv);
                    dotViews.add(imv);

                    dotLayout.requestLayout();
                    pagerAdapter.notifyDataSetChanged();

                }

            }

            // Animated pages are added after all static pages, so their page indexes continue from
            // the static page count, and their dots follow in the same order.
            if(!animatedItems.isEmpty()) {

                pageCount = 0;
                pageCount = animatedItems.size() / 10;

                if ((animatedItems.size() % 10) != 0) {
                    pageCount++;
                }

                pageStart = 0;
                pageEnd = 0;

                for (int j = 0; j < pageCount; j++) {

                    pageStart = j * 10;
                    pageEnd = pageStart + 10;

                    if (pageEnd >= animatedItems.size()) {
                        pageEnd = animatedItems.size();
                    }

                    GiftContainer giftContainer = new GiftContainer(OncamApplication.getContext());
                    giftContainer.setGiftFragment(this);

                    giftContainers.add(giftContainer);
                    giftContainer.setGifts(animatedItems.subList(pageStart, pageEnd));

                    ImageView imv = new ImageView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(10, 0, 0, 0);
                    // An animated dot starts selected only when there are no static pages, because
                    // only then is the first animated page page 0.
                    if (staticImageItems.isEmpty() && j == 0) {
                        imv.setImageResource(R.drawable.pager_selected_item_dot);
                    } else {
                        imv.setImageResource(R.drawable.pager_unselected_item_dot);
                    }
                    imv.setLayoutParams(layoutParams);
                    dotLayout.addView(imv);
                    dotViews.add(imv);

                    dotLayout.requestLayout();
                    pagerAdapter.notifyDataSetChanged();

                }

            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The top-up list is filled before TopUpAdapter is built, and the adapter holds this same
        // list.
        buildTopUpItems();

        topUpAdapter = new TopUpAdapter(topUpItems);
        giftAdapter = new GiftAdapter();

        buyPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If CommonUtils.isChinaLocaleToKeep returns true, only a toast is shown and the
                // buy-points screen is not opened.
                if (CommonUtils.isChinaLocaleToKeep(getActivity())) {
                    Toast.makeText(getActivity(), R.string.buy_points_not_availalbe_in_region, Toast.LENGTH_LONG).show();
                } else {
                    // Opens BuyPointsFragment with origin "GiftView" by replacing the content of
                    // gotoliveFrameLayout, using a slide-and-fade entry and a fade exit.
                    BuyPointsFragment buyPointsFragment = new BuyPointsFragment();
                    buyPointsFragment.setOrigin("GiftView");

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    transaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
                    transaction.replace(R.id.gotoliveFrameLayout, buyPointsFragment);

                transaction.commit();

            }
        }
        });

        // Tapping the gift list area behaves like a back press and closes the view.
        giftListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        //as fragment created now fetch data for it
        //load gifts from cache to show it till fresh gift came from server
        loadCachedGifts();
        //fetch gift balance and show to user
        fetchGiftBalance(GiftFragment.this);
        //fetch gifts from server and show values
        fetchGifts(GiftFragment.this);

        // The slide-in starts right away and does not wait for the requests above; cached gifts,
        // if any, are already on screen by then.
        showGiftList();

    }

    /**
     * Shows whatever is in the session gift cache without touching the network; the cached Set is
     * copied into a List because populateGifts needs a List, and its order is then set by the sort
     * there.
     */
    private void loadCachedGifts() {
        Set<GiftInfo> cachedGifts = OncamApplication.getInstance().getSession().getGiftCache().getGiftsFromCache();
        if (cachedGifts != null && !cachedGifts.isEmpty()) {
            List<GiftInfo> giftList = new ArrayList<GiftInfo>();
            giftList.addAll(cachedGifts);
            populateGifts(giftList);
        }

        //show current available balance in the view
        final int balance = CommonUtils.getGiftPointsBalance();
        // The balance shown here is the locally stored value; fetchGiftBalance replaces it when
        // the server answers.
        updateBalance(balance);

    }

    @Override
    public void onDestroy() {
        // Releases the billing helper if one exists and drops the listener and adapters, so late
        // callbacks cannot reach them through these fields.
        super.onDestroy();
        UiUtils.logLn("OncamGiftFragment: onDestroy: ");
        if (billingHelper != null) {
            billingHelper.destroy();
        }
        listener = null;
        topUpAdapter = null;
        giftAdapter = null;
    }

    /**
     * Clears the list first so that calling it again does not add duplicates, then adds four fixed
     * packages, each with a price label, a store SKU id and a point count; the point count is
     * later sent to the service as a string by updateGiftBalance.
     */
    private void buildTopUpItems() {
        topUpItems.clear();
        GiftTopUpItem topUp1 = new GiftTopUpItem();
        topUp1.setPrice("$0.99");
        topUp1.setSkuId("gift_1dollar_7points");
        topUp1.setNoPoints(7);
        topUpItems.add(topUp1);

        GiftTopUpItem topUp5 = new GiftTopUpItem();
        topUp5.setPrice("$4.99");
        topUp5.setSkuId("gift_5dollar_42points");
        topUp5.setNoPoints(42);
        topUpItems.add(topUp5);

        GiftTopUpItem topUp20 = new GiftTopUpItem();
        topUp20.setPrice("$19.99");
        topUp20.setSkuId("gift_20dollar_210points");
        topUp20.setNoPoints(210);
        topUpItems.add(topUp20);

        GiftTopUpItem topUp60 = new GiftTopUpItem();
        topUp60.setPrice("$59.99");
        topUp60.setSkuId("gift_60dollar_686points");
        topUp60.setNoPoints(686);
        topUpItems.add(topUp60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the view returned by the base class if there is one; otherwise it inflates the gift
        // layout with no parent.
        ViewGroup layout = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        if (null == layout) {
            layout = (ViewGroup) inflater.inflate(R.layout.v5_oncam_fragment_gift_layout, null);
        }

        return layout;
    }

    /**
     * De-hides the gift list layout.
     */
    public void showGiftList() {
        // prepareShow is an empty hook here, so this check changes nothing unless a subclass
        // overrides it.
        if (isHidden()) {
            prepareShow();
        }

        // Animates the top margin from the display height down to 0 over 200 ms, so the list
        // slides up from below the screen into place.
        ValueAnimator valAnim = ObjectAnimator.ofInt(getActivity().getWindowManager().getDefaultDisplay().getHeight(), 0);
        valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) giftListLayout.getLayoutParams();
                layoutParams.topMargin = animatedValue;
                giftListLayout.setLayoutParams(layoutParams);
            }
        });
        valAnim.setDuration(200);
        valAnim.start();
        // The layout is made visible right after the animation starts; its first update frame
        // places it at the bottom edge.
        giftListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * De-hides the buy points layout.
     */
    public void showBuyPoints() {
        if (isHidden()) {
            prepareShow();
        }

        // The gift list is hidden before the buy-points layout slides in with the same 200 ms
        // top-margin animation, so the two panels are never shown together.
        giftListLayout.setVisibility(View.GONE);

        ValueAnimator valAnim = ObjectAnimator.ofInt(getActivity().getWindowManager().getDefaultDisplay().getHeight(), 0);
        valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buyPointsLayout.getLayoutParams();
                layoutParams.topMargin = animatedValue;
                buyPointsLayout.setLayoutParams(layoutParams);
            }
        });
        valAnim.setDuration(200);
        valAnim.start();
        buyPointsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Passes a back press to the hosting activity if it is still running.
     */
    public void goBack() {
        // Does nothing if the fragment is detached or its activity is finishing, so it is safe to
        // call from late network callbacks.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().onBackPressed();
        }
    }

    public void prepareShow() {
    }

    @Override
    public int getEnterAnimation() {
        // Returns the entry animation resource and logs a trace line with an empty message.
        Log.TRACE(TAG, "");
        return R.anim.translate_top_down;
    }

    @Override
    public int getExitAnimation() {
        // Returns the exit animation resource and logs a trace line with an empty message.
        Log.TRACE(TAG, "");
        return R.anim.translate_bottom_up;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Landscape is inferred when the display width is greater than its height; only the first
        // child of the top-up row changes its width and height to suit the new orientation.
        if (size.x > size.y) {
            topUpArrangementLayout.setOrientation(LinearLayout.HORIZONTAL);
            topUpArrangementLayout.getChildAt(0).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            topUpArrangementLayout.getChildAt(0).getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            topUpArrangementLayout.setOrientation(LinearLayout.VERTICAL);
            topUpArrangementLayout.getChildAt(0).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            topUpArrangementLayout.getChildAt(0).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * The dialog is built once and then reused: the message comes from the first messageId passed,
     * and later calls with another id show that same first message.
     */
    public void showProgress(int messageId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(messageId));
        }

        progressDialog.show();
    }

    public void dismissProgress() {
        // The dismissal is posted as a Runnable to the UI instance of AsyncNetworkThread; it runs
        // only if the dialog exists and is showing, and any exception from dismiss is ignored.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Holds the top-up item bound to its row, so a recycled row starts a purchase for the item it
     * currently shows.
     */
    private class TopUpClickListener implements View.OnClickListener {

        private GiftTopUpItem item;

        TopUpClickListener(GiftTopUpItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            purchase(item);
        }

    }

    public void toggleGiftStatus(GiftInfo gift) {
        // A status of 1 becomes 0, and any other value, including 0, becomes 1; GiftAdapter shows
        // a spinner for any status other than 0.
        gift.status = (gift.status == 1) ? 0 : 1;
        giftAdapter.notifyDataSetChanged();
    }

    private class GiftClickListener implements View.OnClickListener {

        private GiftInfo gift;

        GiftClickListener(GiftInfo gift) {
            this.gift = gift;
        }

        @Override
        public void onClick(View v) {
            trySendGift(gift);
        }
    }

    /**
     * Sends only when the stored balance is positive and covers the gift's cost; for example, a
     * balance of 5 and a 7-point gift give the low-balance toast, and a 0-point gift still needs a
     * balance above 0.
     */
    private void trySendGift(GiftInfo gift) {
        if (gift != null) {
            int balance = CommonUtils.getGiftPointsBalance();
            if (balance > 0 && balance >= gift.giftPoints) {
                sendGift(gift);
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.low_gift_balance, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Static, and it holds the fragment only through a WeakReference, so the pending callback does
     * not keep a destroyed fragment alive.
     */
    public static void fetchGifts(GiftFragment f) {
        final WeakReference<GiftFragment> wrGiftFragment = new WeakReference<>(f);
        try {
            OncamApplication.getInstance().getService().v4_getGifts(OncamApplication.getInstance().getSession().getSessionToken(),
                    new IOncamHTTPResponse.Stub() {

                @Override
                public void onResult(boolean success, final HTTPObject object, Bundle data) throws RemoteException {
                    // nothing to do
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle data) throws RemoteException {
                    // Every returned object is cast to GiftInfo; a null array skips both the cache
                    // update and the refresh.
                    final List<GiftInfo> gifts = new ArrayList<GiftInfo>();
                    if (objects != null) {
                        for (HTTPObject object : objects) {
                            final GiftInfo gift = (GiftInfo) object;
                            gifts.add(gift);
                        }
                        // The cache is updated only when the server returned at least one gift, so
                        // an empty reply leaves the cached gifts unchanged.
                        if (!gifts.isEmpty()) {
                            Set<GiftInfo> giftSet = new HashSet<GiftInfo>();
                            giftSet.addAll(gifts);
                            OncamApplication.getInstance().getSession().getGiftCache().updateGiftCache(giftSet);
                        }
                        // The service callback may arrive off the main thread, so populateGifts,
                        // which changes views, is posted with runOnUiThread, and only if the
                        // fragment and its activity still exist.
                        if (wrGiftFragment != null && wrGiftFragment.get() != null) {
                            FragmentActivity activity = wrGiftFragment.get().getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The weak reference is read again inside the Runnable.
                                        wrGiftFragment.get().populateGifts(gifts);
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onError(ParcelableException exception) throws RemoteException {
                    // A failed gift request is only logged; the cached gifts stay on screen.
                    UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift list get exception (1) -:- e ==> " + exception);
                }
            });
        } catch (RemoteException exception) {
            UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift list get exception (2) -:- e ==> " + exception);
            OncamApplication.exceptionTrap(exception);
            wrGiftFragment.get().dismissProgress();
        }
    }

    public static void fetchGiftBalance(GiftFragment f) {
        final WeakReference<GiftFragment> wrGiftFragment = new WeakReference<>(f);
        try {
            OncamApplication.getInstance().getService().v4_getGiftBalance(OncamApplication.getInstance().getSession().getSessionToken(),
                    new IOncamHTTPResponse.Stub() {

                @Override
                public void onResult(boolean success, HTTPObject object, Bundle data) throws RemoteException {
                    // Reads the balance from the reply Bundle under the key "GiftBalance".
                    final int balance = data.getInt("GiftBalance");
                    // The balance is stored only while the fragment still exists, so a reply that
                    // arrives after the fragment is gone does not change the stored value.
                    if (wrGiftFragment != null && wrGiftFragment.get() != null) {
                        CommonUtils.setGiftPointsBalance(balance);
                        // updateBalance posts its own UI-thread work, so calling it from this
                        // callback thread is allowed.
                        wrGiftFragment.get().updateBalance(balance);
                    }
                    UiUtils.logLn("GiftAPI: getBalance " + balance);
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle data) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException exception) throws RemoteException {
                    UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift balance get exception (1) -:- e ==> " + exception);
                    OncamApplication.exceptionTrap(exception.getException());
                }
            });
        } catch (RemoteException ex) {
            UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift balance get exception (2) -:- e ==> " + ex);
            OncamApplication.exceptionTrap(ex);
        }
    }

    /**
     * Does nothing if the activity is gone or finishing; the text is set on the UI thread, and any
     * exception, such as resources being unavailable after the fragment detaches, is ignored.
     */
    public void updateBalance(final int balance) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds a label from the balance string resource, the number and the
                        // points-unit resource, for example "<balance> : 42 <pts>".
                        currentBalanceText.setText(getResources().getString(R.string.balance) + " : " + balance + " " + getResources().getString(R.string.stream_pts));
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    public GiftListener getListener() {
        return listener;
    }

    public void sendGift(final GiftInfo gift) {
        try {
            // Sends the gift's item_id as a string together with the current room id from the XMPP
            // connection, so a gift always goes to the room the user is in at the moment of
            // sending.
            OncamApplication.getInstance().getService().v4_sendGifts(OncamApplication.getInstance().getSession().getSessionToken(),
                    String.valueOf(gift.item_id), OncamXmppConnection.getInstance().getCurrentRoomId(),
                    new IOncamHTTPResponse.Stub() {

                @Override
                public void onResult(boolean success, final HTTPObject object, Bundle data) throws RemoteException {
                    // Reads "GiftBalance" from the reply; the value -1 is treated below as a send
                    // that was not applied.
                    final int balance = data.getInt("GiftBalance");
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Everything after the reply runs on the UI thread and is wrapped in one try
                    // block, so an exception in the listener or a view update is logged and does
                    // not reach the service thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (balance == -1) {
                                    //Do nothing
                                }
                                // The listener is told about the send only when the call reported
                                // success and the balance is not -1; otherwise the send is treated
                                // as not applied.
                                if (listener != null && success && balance != -1) {
                                    listener.onGiftSent(gift);
                                }
                                // A balance of -1 leaves the stored and displayed balance as they
                                // were.
                                if (balance != -1) {
                                    CommonUtils.setGiftPointsBalance(balance);
                                    updateBalance(balance);
                                }
                                // In every case the gift's status is toggled and the view closes,
                                // whatever the balance and success values were.
                                toggleGiftStatus(gift);
                                goBack();
                            } catch (Exception e) {
                                UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (1) -:- ex ==> " + e);
                            }
                        }
                    });
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle data) throws RemoteException {
                }

                // On an error the exception is logged and reported, and the gift status is toggled
                // and the view closed, just as after a reply.
                @Override
                public void onError(ParcelableException exception) throws RemoteException {
                    UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (2) -:- e ==> " + exception);
                    OncamApplication.exceptionTrap(exception.getException());
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleGiftStatus(gift);
                                goBack();
                            }
                        });
                    }
                }
            });
        } catch (RemoteException ex) {
            // If the service call itself throws, the exception is logged and reported and the
            // progress dialog is dismissed; the gift status is not toggled.
            UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (3) -:- e ==> " + ex);
            OncamApplication.exceptionTrap(ex);
            dismissProgress();
        }
    }

    /**
     * Credits a purchased package: shows a progress dialog, then sends the point count as a string
     * and the SKU id to the service, and stores and shows the balance the service returns.
     */
    public void updateGiftBalance(final GiftTopUpItem topUpItem) {
        try {
            showProgress(R.string.updating_gift_balance);
            OncamApplication.getInstance().getService().v4_updateGiftBalance(OncamApplication.getInstance().getSession().getSessionToken(),
                    String.valueOf(topUpItem.getNoPoints()), topUpItem.getSkuId(), new IOncamHTTPResponse.Stub() {

                @Override
                public void onResult(boolean success, HTTPObject object, Bundle data) throws RemoteException {
                    data.getInt("BalanceBeforeUpdating");
                    // The new balance is read from "BalanceAfterUpdating" and written to the
                    // shared store before the view is refreshed.
                    final int balanceAfter = data.getInt("BalanceAfterUpdating");
                    //set the bal
                    CommonUtils.setGiftPointsBalance(balanceAfter);
                    updateBalance(balanceAfter);
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] objects, Bundle data) throws RemoteException {
                    // Do nothing
                }

                @Override
                public void onError(ParcelableException exp) throws RemoteException {
                    UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift bal update exception (1) -:- e ==> " + exp);
                    OncamApplication.exceptionTrap(exp.getException());
                    // On error the exception is reported and the progress dialog is dismissed; the
                    // balance keeps its old value.
                    dismissProgress();
                }
            });
        } catch (Exception ex) {
            UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift bal update exception (2) -:- e ==> " + ex);
            OncamApplication.exceptionTrap(ex);
            dismissProgress();
        }
        // Cleared as soon as the request has been issued, whether or not it failed, so a new
        // purchase can start before the service has answered.
        pendingTopUpItem = null;
    }

    private class TopUpAdapter extends BaseAdapter {

        private final List<GiftTopUpItem> items;
        /**
         * A single holder field is reused for every row; each getView call sets it from the row's
         * tag before use.
         */
        private TopUpViewHolder holder;
        private LayoutInflater inflater;

        public TopUpAdapter(List<GiftTopUpItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(OncamApplication.getContext());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        public GiftTopUpItem getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gift_top_up, null);
                holder = new TopUpViewHolder();
                holder.buyButton = (Button) convertView.findViewById(R.id.button);
                holder.label = (TextView) convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (TopUpViewHolder) convertView.getTag();
            }

            GiftTopUpItem item = getItemAt(position);
            // The row shows the point count followed by " Points", and the button shows the
            // package price.
            holder.label.setText(item.getNoPoints() + " Points");
            holder.buyButton.setText(item.getPrice());
            // A new click listener is set on every bind, so a recycled row always buys the item it
            // currently shows.
            holder.buyButton.setOnClickListener(new TopUpClickListener(item));
            return convertView;
        }

    }

    private class TopUpViewHolder {
        Button buyButton;
        TextView label;
    }

    private class GiftViewHolder {
        ImageView imageView;
        TextView pointsText;
        ProgressBar progressBar;
        ViewGroup container;
    }

    private class GiftAdapter extends BaseAdapter {

        /**
         * The adapter's own list; setGifts copies the given gifts into it, so later changes to the
         * caller's list do not affect it.
         */
        private final List<GiftInfo> gifts;
        private GiftViewHolder holder;
        private LayoutInflater inflater;

        public GiftAdapter() {
            this.gifts = new ArrayList<>();
            inflater = LayoutInflater.from(OncamApplication.getContext());
        }

        public void setGifts(List<GiftInfo> newGifts) {
            gifts.clear();
            gifts.addAll(newGifts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public Object getItem(int i) {
            return getGiftAt(i);
        }

        public GiftInfo getGiftAt(int index) {
            return gifts.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gift, null);
                holder = new GiftViewHolder();
                holder.container = (ViewGroup) convertView.findViewById(R.id.gift_item_container);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.pointsText = (TextView) convertView.findViewById(R.id.textView);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                convertView.setTag(holder);
            } else {
                holder = (GiftViewHolder) convertView.getTag();
            }

            GiftInfo gift = getGiftAt(position);
            // The image loads through ImageLoader with the shared options, so the gift icon is
            // shown until the image arrives, or if it fails.
            ImageLoader.getInstance().displayImage(gift.image_url, holder.imageView, giftImageOptions);
            holder.pointsText.setText(gift.giftPoints + "pts");

            // Status 0 shows the gift and hides the spinner; any other status shows the spinner
            // instead, matching what toggleGiftStatus sets while a send is pending.
            if (gift.status == 0) {
                holder.container.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.container.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            // Each bind sets a listener for the gift now in this row, so a tap on a recycled row
            // sends that gift.
            convertView.setOnClickListener(new GiftClickListener(gift));

            return convertView;
        }

    }

    private void purchase(GiftTopUpItem topUpItem) {
        // Does nothing when there is no billing helper; otherwise only one purchase may be
        // pending, and a second tap shows the in-progress toast.
        if (billingHelper != null) {
            if (pendingTopUpItem != null) {
                Toast.makeText(getActivity(), R.string.buy_points_in_progress, Toast.LENGTH_LONG).show();
            } else {
                // The item is recorded before the purchase starts, so the billing callback knows
                // which package to credit.
                pendingTopUpItem = topUpItem;
                billingHelper.startPurchase(topUpItem.getSkuId());
            }
        }
    }

    /**
     * Gets the outcome of the purchase flow; both paths dismiss the progress dialog and clear
     * pendingTopUpItem, so a new purchase can start.
     */
    private BillingCallback billingListener = new BillingCallback() {
        @Override
        public void onFailed() {
            dismissProgress();
            showPurchaseFailed();
            pendingTopUpItem = null;
        }

        @Override
        public void onPurchaseVerified(String itemType, long orderId, String purchaseState) {
            // updateGiftBalance is called before pendingTopUpItem is cleared, because it needs the
            // item's point count and SKU id.
            updateGiftBalance(pendingTopUpItem);
            dismissProgress();
            pendingTopUpItem = null;
        }
    };

    /**
     * Shows an information dialog with the purchase-failed message; pressing OK only cancels the
     * dialog.
     */
    public void showPurchaseFailed() {
        UiUtils.showInfoDialog(getActivity().getString(R.string.ppv_purchase_unsuccessful), null, getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.INFO(TAG, "User clicked OK in the purchase unsuccesfull dialog");
                        dialog.cancel();
                    }
                });
    }

    /**
     * Returns whether the billing helper handled the activity result, and false when there is no
     * billing helper.
     */
    public boolean onBillingResult(int requestCode, int resultCode, Intent data) {
        return billingHelper == null ? false
                : billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private class GiftPagerAdapter extends PagerAdapter {
        /**
         * The same list instance as the fragment's giftContainers, so the pages follow changes
         * made in populateGifts.
         */
        public ArrayList<GiftContainer> containers;

        public GiftPagerAdapter(ArrayList<GiftContainer> list) {
            containers = list;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so a plain identity
            // comparison matches a view to its key.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added; the container stays in the list
            // and can be added again later.
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            return containers.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each container is the view for the page at the same index, in the order
            // populateGifts added them: static pages first, then animated pages.
            View view = containers.get(position);
            container.addView(view);
            return view;
        }
    }

}
