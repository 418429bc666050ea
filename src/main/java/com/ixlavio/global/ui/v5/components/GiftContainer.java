/*
 * Shows a grid of gift tiles and sends the tapped gift to the current room through the app's
 * remote HTTP service, keeping the local gift-points balance in sync. A tap reaches onGiftClick
 * through a per-tile GiftClickListener; the tile's status is flipped to 1, which makes the adapter
 * show a spinner, and sendGift later flips it back to 0 on success, failure or error. All tile
 * rendering goes through GiftAdapter, so every status change must be followed by
 * notifyDataSetChanged, which toggleStatus does.
 */
package com.ixlavio.global.ui.v5.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.GiftInfo;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.fragments.GiftFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.GiftManager;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftContainer extends LinearLayout {

    private static final String TAG = GiftContainer.class.getSimpleName();

    private GridView gridView;
    private GiftAdapter adapter;
    private GiftFragment fragment;
    private List<GiftInfo> gifts = new ArrayList<GiftInfo>();
    private ProgressBar progressBar;
    /**
     * Built only in the one-argument constructor and used by the adapter for gifts whose URL is
     * not a zip file.
     */
    private DisplayImageOptions imageOptions;

    public GiftContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GiftContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftContainer(Context context) {
        super(context);
        // The gift icon stands in while loading, for an empty URI and on failure, so a tile never
        // shows a blank image.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_gift)
                .showImageForEmptyUri(R.drawable.ic_gift)
                .showImageOnFail(R.drawable.ic_gift)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Inflated without a parent and then added to this layout, so the grid becomes this
        // container's only content.
        View view = LayoutInflater.from(context).inflate(R.layout.gift_base_view, null);
        addView(view);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        adapter = new GiftAdapter();
        gridView.setAdapter(adapter);
    }

    public void setGiftFragment(GiftFragment fragment) {
    	this.fragment = fragment;
    }
    
    /**
     * Status 0 means idle and 1 means a send is in flight, so taps on a tile that is already
     * sending are ignored and the same gift cannot be sent twice at once.
     */
    private void onGiftClick(final GiftInfo gift) {
    	if (gift != null && gift.status == 0) {
    		toggleStatus(gift);
            sendGift(gift);
    	}
    }
    
    /**
     * Expects the gift's status to have been set to 1 already, as onGiftClick does, because the
     * success, failure, error and low-balance paths each call toggleStatus once to return it to 0.
     */
    public void sendGift(final GiftInfo gift) {
    	if (gift != null) {
            int points = CommonUtils.getGiftPointsBalance();
	        // A negative local balance blocks every gift; with a balance of 50, a 30-point gift is
	        // sent while an 80-point gift shows the low-balance toast.
	        if (points >= 0 && points >= gift.giftPoints) {
	        	try {
	        		final int giftPoints = gift.giftPoints;
					// Sends the session id, the gift's item id as a string and the current room
					// id; the result arrives through the callback stub below.
					OncamApplication.getInstance().getService()
							.v4_sendGifts(OncamApplication.getInstance().getSession().getSessionId(), 
									String.valueOf(gift.item_id), 
									OncamXmppConnection.getInstance().getCurrentRoomId(), 
									new IOncamHTTPResponse.Stub(){
							@Override
							public void onResult(boolean success, HTTPObject obj, Bundle params) throws RemoteException {
	                            // The server's new balance is read here; a value of -1 is treated
	                            // below as a failed send.
	                            final int balance = params.getInt("GiftBalance");
	                            final boolean sent = success;
								// The callback may run off the UI thread, and toggleStatus touches
								// the adapter, so the work is posted to the UI thread.
								AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable(){
									@Override
                                    public void run() {
                                        try {
                                        	// On failure only the tile is restored; neither the
                                        	// fragment nor the stored balance changes.
                                        	if (!sent || balance == -1) {
                                        		toggleStatus(gift);
                                        		return;
                                        	}
                                        	if (fragment != null) {
                                        		// Free gifts (0 points) leave the shown and stored
                                        		// balance untouched.
                                        		if (giftPoints != 0)
                                        			fragment.updateBalance(balance);
                                        		if (fragment.getListener() != null)
                                        			fragment.getListener().onGiftSent(gift);
                                        	}
                                            if (giftPoints != 0)
                                                CommonUtils.setGiftPointsBalance(balance);
											// The tile is restored last, after the fragment's
											// listener has been told the gift was sent.
											toggleStatus(gift);
                                        } catch (Exception ex) {
                                            UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (1) -:- ex ==> " + ex);
                                        }
									}
								});
							}

							// Only single sends are made here, so bulk results are not handled.
							@Override
							public void onBulkResult(boolean allSuccess,
									HTTPObject[] success, Bundle errors)
									throws RemoteException {
							}

							@Override
							public void onError(ParcelableException e) throws RemoteException {
                                UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (2) -:- e ==> " + e);

                                OncamApplication.exceptionTrap(e.getException());
								// The tile is restored on the UI thread so the user can try again.
								AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI).post(new Runnable(){
									@Override
									public void run() {
										toggleStatus(gift);
									}
								});
							}
						});
					} catch (RemoteException e) {
                        UiUtils.logLn(TAG + " [ANDROIDIV-3648] gift send exception (3) -:- e ==> " + e);
						OncamApplication.exceptionTrap(e);
						// The remote call failed before any callback, so the tile is restored
						// right away on the calling thread.
						toggleStatus(gift);
					}
	            } 
	            else {
                    // The tile is restored; the toast is shown only while the fragment is attached
                    // to an activity.
    		        toggleStatus(gift);
                    if (fragment != null && fragment.getActivity() != null) {
                        Toast.makeText(fragment.getActivity(), R.string.low_gift_balance, Toast.LENGTH_LONG).show();
                    }
	            }
    	}
    }
    
    /**
     * Flips between 0 and 1 and redraws the grid; calling it twice returns the tile to its earlier
     * state.
     */
    public void toggleStatus(GiftInfo gift) {
    	gift.status = gift.status == 1 ? 0 : 1;
    	adapter.notifyDataSetChanged();
    }

    public void setGifts(List<GiftInfo> gifts) {
        adapter.setItems(gifts);
    }

    private class GiftAdapter extends BaseAdapter {

        private final List<GiftInfo> items = new ArrayList<GiftInfo>();
        private LayoutInflater inflater;
        private ViewHolder holder;

        public GiftAdapter() {
            inflater = LayoutInflater.from(OncamApplication.getContext());
        }

        /**
         * The adapter keeps its own copy, so later changes to the caller's list are not shown
         * until setItems is called again.
         */
        public void setItems(List<GiftInfo> gifts) {
            items.clear();
            items.addAll(gifts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getGift(position);
        }

        public GiftInfo getGift(int position) {
            return items.get(position);
        }

        /**
         * Ids are positions, so they are not stable across calls to setItems.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse their cached ViewHolder instead of looking up their child views
            // again.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_gift, null);
                holder = new ViewHolder();
                holder.container = (ViewGroup) convertView.findViewById(R.id.gift_item_container);
                holder.image = (ImageView) convertView.findViewById(R.id.imageView);
                holder.text = (TextView) convertView.findViewById(R.id.textView);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                convertView.setTag(holder);
            }
            else holder = (ViewHolder) convertView.getTag();

            GiftInfo gift = getGift(position);

            String giftUrl = gift.image_url;

            // With a null URL the image view is left as the recycled row last set it.
            if (giftUrl != null) {
                // Zip-packaged gifts are drawn by GiftManager; any other URL is loaded by
                // ImageLoader with the gift-icon placeholders.
                if (GiftManager.getInstance().isZipFile(giftUrl))
                    GiftManager.getInstance().showGift(giftUrl, holder.image);
                else {
                    holder.image.setBackgroundColor(Color.TRANSPARENT);
                    ImageLoader.getInstance().displayImage(gift.image_url, holder.image, imageOptions);
                }
            }

            // A gift worth 30 points is labelled "30pts".
            holder.text.setText(gift.giftPoints + "pts");

            // An idle gift shows its content; a gift being sent shows only the spinner.
            if (gift.status == 0) {
            	holder.container.setVisibility(View.VISIBLE);
            	holder.progress.setVisibility(View.GONE);
            }
            else {
            	holder.container.setVisibility(View.GONE);
            	holder.progress.setVisibility(View.VISIBLE);
            }
            
            // A new listener is set on every bind because a recycled row may now hold a different
            // gift.
            convertView.setOnClickListener(new GiftClickListener(gift));

            return convertView;
        }

    }

    private class GiftClickListener implements android.view.View.OnClickListener {

    	private GiftInfo gift;

        GiftClickListener(GiftInfo gift) {
            this.gift = gift;
        }

        @Override
        public void onClick(View v) {
            onGiftClick(gift);
        }
    }

    private class ViewHolder {
        ViewGroup container;
        ImageView image;
        TextView text;
        ProgressBar progress;
    }
}
