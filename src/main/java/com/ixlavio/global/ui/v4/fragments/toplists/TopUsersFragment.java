/*
 * Shows the top users as a leaderboard. The request is an IQ GET with the oncam:top100:users
 * namespace, and the rows come from the connection's top-users list. Each row shows avatar, name,
 * view count, a one-based place and a follow button; tapping the avatar, name or view count opens
 * the profile screen. Following is optimistic: the click flips the item's state and redraws first,
 * then toggleFollow sends the new state to the service. On an error or RemoteException the flip is
 * undone on the UI thread.
 */
package com.ixlavio.global.ui.v4.fragments.toplists;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v4.OncamProfileActivity;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;

import java.text.NumberFormat;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.TopUsers;

public class TopUsersFragment extends TopListFragment<TopUsers.Item> {

	private static final String TAG = TopUsersFragment.class.getSimpleName();
	@Override
	protected Packet buildRequest() {
		IQ toperoom = new IQ() {
			public String getChildElementXML() {
				return "<query xmlns=\"oncam:top100:users\"/> ";
			}
		};
		toperoom.setTo("chatweb.service.example");
        toperoom.setType(IQ.Type.GET);
        return toperoom;
	}

	@Override
	protected List<TopUsers.Item> fetchItems() {
		return OncamXmppConnection.getInstance().getTopUsersList();
	}

	@Override
	protected TopListAdapter createAdapter() {
		return new UserListAdapter();
	}
	
	private class UserListAdapter extends TopListAdapter {
		
		public void openProfile(final TopUsers.Item item) {
			// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing profile activity in the
			// task instead of stacking another one on top.
			Intent profileIntent = new Intent(getActivity(), OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			profileIntent.putExtra("userid", item.getUserId());
            profileIntent.putExtra("username", item.getUserName());
            profileIntent.putExtra("firstname", item.getFirstName());
            profileIntent.putExtra("lastname", item.getLastName());
            // The profile photo prefers url2 and falls back to url1 only when url2 is null. This
            // is the reverse of the order bind uses for the row avatar.
            profileIntent.putExtra("photourl", item.getUrl2() != null ? item.getUrl2() : item.getUrl1());
            startActivity(profileIntent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TopUsers.Item item = (TopUsers.Item) getItem(position);

			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater(getArguments());
				convertView = inflater.inflate(R.layout.v4_oncam_leaderboard_list_item, parent, false);
				UserViewHolder holder = new UserViewHolder();
				holder.avatar = (RoundedImageView) convertView.findViewById(R.id.rimg_profile_avatar);
				holder.fullName = (TextView) convertView.findViewById(R.id.txt_fullname);
				holder.views = (TextView) convertView.findViewById(R.id.txt_views);
				holder.followButton = (TextView) convertView.findViewById(R.id.follow_unfollow); 
				holder.place = (TextView) convertView.findViewById(R.id.txt_place);
				convertView.setTag(holder);
			}

			UserViewHolder holder = (UserViewHolder) convertView.getTag();
			holder.bind(item);
			// Place comes from the list position, so the first item shows "1" and the ranking
			// follows the order the list holds.
			holder.place.setText(String.valueOf(position + 1));
			holder.followButton.setOnClickListener(new FollowClickListener(item));
			// Listeners are replaced on every bind because a recycled row may now show another
			// user.
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openProfile(item);
				}
			});
			holder.fullName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openProfile(item);
				}
			});
			holder.views.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openProfile(item);
				}
			});
			
			return convertView;
		}
		
		private void toggleFollow(final TopUsers.Item user) {
			Log.INFO(TAG, "");
			try {
				// isFollowing is read after FollowClickListener has flipped it, so the service
				// receives the target state rather than the old one.
				OncamApplication.getInstance().getService().setFollowState(
						OncamApplication.getInstance().getSession().getCurrentUserId(), user.getUserId(), user.isFollowing(),
						new IOncamHTTPResponse.Stub() {
							
							@Override
							public void onResult(boolean isError, HTTPObject httpObj, Bundle bundle)
									throws RemoteException {
								Log.INFO(TAG, "sendWebServiceForSetFollowState : onResult");
								Intent followIntent = new Intent("RefreshRecentList");
								followIntent.putExtra("message", "rosterquery");
								// getActivity returns null once the fragment is detached; the
								// exception is swallowed, so the refresh broadcast is simply
								// skipped.
								try{
									getActivity().sendBroadcast(followIntent);
								} catch (Exception e) {
					
								}
							}

							@Override
							public void onError(ParcelableException pe)
									throws RemoteException {
								Log.ERROR(TAG, "sendWebServiceForSetFollowState : onError");
								// Undo the optimistic follow toggle
								AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadKeys.UI).post(new Runnable() {
									@Override
									public void run() {
										user.setFollow(!user.isFollowing());
										notifyDataSetChanged();
									}
								});
								
							}

							@Override
							public void onBulkResult(boolean isError, HTTPObject[] httpObj, Bundle bundle)
									throws RemoteException {
								// Bulk results are only logged; the optimistic state is kept.
								Log.INFO(TAG, "sendWebServiceForSetFollowState : onBulkResult");
							}
						});
			} catch (RemoteException e) {
				Log.ERROR(TAG, "");
				e.printStackTrace();
				// If the call itself fails, the local flip is undone the same way as in onError.
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadKeys.UI).post(new Runnable() {
					@Override
					public void run() {
						user.setFollow(!user.isFollowing());
						notifyDataSetChanged();
					}
				});
			}
		}
		
		private class UserViewHolder {
			
			RoundedImageView avatar;
			TextView fullName;
			TextView followButton;
			TextView views;
			TextView place;
			
			public void bind(TopUsers.Item item) {
				
				// IMAGE
				String imageUrl = item.getUrl1();
				// Falls back to url2 when url1 is null or empty. url2 may also be null, and the
				// image loader then shows the avatar drawable set for an empty URI.
				if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("")) {
					imageUrl = item.getUrl2();
				}
				ImageLoader.getInstance().displayImage(imageUrl, avatar, imageOptions);
				
				// FULL NAME
				UiUtils.setFullName(fullName, item.getFirstName(), item.getLastName());
				
				// VIEWS
				String viewString = "0";

				// A null or non-numeric view count keeps "0". Otherwise it is grouped per the
				// default locale, so "1500" shows as "1,500" in a US locale.
				try {
					long views = Long.valueOf(item.getViews());
					NumberFormat numberFormat = NumberFormat.getIntegerInstance();
					viewString = numberFormat.format(views);
				}
				catch (Exception e) { }

				SpannableString spannableViews = new SpannableString(viewString + " " + getString(R.string.views));
				// The bold span starts after the number, so only the space and the views label are
				// bold.
				spannableViews.setSpan(new StyleSpan(Typeface.BOLD), viewString.length(), spannableViews.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				views.setText(spannableViews);

				// FOLLOW
				followButton.setSelected(item.isFollowing());
				// Selected state, label and text colour all follow isFollowing: following shows
				// the unfollow label in gray, otherwise the follow label in white.
				followButton.setText(item.isFollowing() ? R.string.unfollow : R.string.follow);
				followButton.setTextColor(getResources().getColor(item.isFollowing() ? R.color.text_gray : R.color.white));
				followButton.setBackgroundResource(R.drawable.bg_follow_selector);
			}
		}
		
		private class FollowClickListener implements View.OnClickListener {

			private TopUsers.Item user;
			
			private FollowClickListener(TopUsers.Item user) {
				this.user = user;
			}
			
			@Override
			public void onClick(View v) {
				// Flip and redraw before the network call, so the button changes at once;
				// toggleFollow reverts this if the call fails.
				user.setFollow(!user.isFollowing());
				UserListAdapter.this.notifyDataSetChanged();					
				toggleFollow(user);
			}
		}
		
	}
}
