/*
 * Feeds a list view of followers, binding each row's avatar image, username, full name and follow
 * state from a FollowerInfo. Rows are recycled through a ViewHolder kept in the view tag. Taps on
 * the avatar or the follow button are sent to an optional ItemClickListener along with the row
 * position. The list is either refilled in place or replaced wholesale, and both ways refresh the
 * view.
 */
package com.ixlavio.global.ui.v5.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.R;
import com.ixlavio.global.model.FollowerInfo;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends BaseAdapter	
{
	private Activity activity;
	
	/**
	 * Every image state (loading, empty URI and failure) shows the default avatar, and loaded
	 * images are cached in memory and on disc.
	 */
	private DisplayImageOptions options;
	
	/**
	 * May be null, as with the one-argument constructor, in which case row taps do nothing.
	 */
	private ItemClickListener listener;
	
	private List<FollowerInfo> followers;
						
	public FollowersAdapter(
			Activity activity) 
	{			
		this(activity, null);							
	}
	
	public FollowersAdapter(
			Activity activity,
			ItemClickListener listener)
	{
		 
		followers = new ArrayList<FollowerInfo>();
		
		this.activity = activity;
		this.listener = listener;			

		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar)
		.showImageForEmptyUri(R.drawable.avatar)
		.showImageOnFail(R.drawable.avatar)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();																
	}	
	
	
	/**
	 * Copies the given items into the list the adapter currently holds. If setFollowers was called
	 * earlier, that list is the caller's own list, so it is cleared and refilled too.
	 */
	public void replaceFollowers(List<FollowerInfo> list)
	{
        followers.clear();
		this.followers.addAll(list);

		notifyDataSetChanged();
	}
	
	/**
	 * Adopts the caller's list object directly, so later changes the caller makes to it show up
	 * after the next refresh.
	 */
	public void setFollowers(List<FollowerInfo> followers)
	{
		
		this.followers = followers;
		
		notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		
		return followers.size();		
	}

	public Object getItem(int position) 
	{
		
		return (Object) getFollower(position);
	}
	
	public FollowerInfo getFollower(int position)
	{
		
		return followers.get(position);
	}

	public long getItemId(int position) 
	{
		
		// Every row reports id 0.
		return 0;
	}

	public View getView(int position, View rowView, ViewGroup parent)
	{

		ViewHolder holder;

		// A row is inflated and its child views looked up only when no recycled view is offered;
		// otherwise the holder stored in the tag is reused.
		if ( rowView == null ) 
		{
			
			rowView = activity.getLayoutInflater().inflate(R.layout.v5_friends_list_item, null);
									
			holder = new ViewHolder();							
			
			holder.avatarView = (ImageView) rowView.findViewById(R.id.v5_iv_profile);						
			holder.followButton = (ImageView) rowView.findViewById(R.id.v5_iv_follow_button);						
						
			holder.fullNameView = (TextView) rowView.findViewById(R.id.v5_tv_fullname);
			holder.userNameView = (TextView) rowView.findViewById(R.id.v5_tv_username);
			
			rowView.setTag(holder);
		} 
		else 
		{
			
			holder = (ViewHolder) rowView.getTag();						
		}
			
		FollowerInfo follower = getFollower(position);	
		
		ImageLoader.getInstance().displayImage(follower.thumbimage, holder.avatarView,options);
		
		UiUtils.setUserName(holder.userNameView, follower.username);
		UiUtils.setFullName(holder.fullNameView, follower.name);
		
		// The follow button's selected state reflects whether this follower is followed.
		holder.followButton.setSelected(follower.isFollow);		
		
		// A fresh listener is attached on every bind, so a recycled row reports its current
		// position rather than the one it was first created for.
		final RowClickListener r = new RowClickListener(position);
		holder.followButton.setOnClickListener(r);
		holder.avatarView.setOnClickListener(r);
		
		return rowView;
	}
	
	public interface ItemClickListener
	{
		
		public void onProfileClick(View view, int position);
		public void onFollowClick(View view, int position);				
	}
	
	private class ViewHolder
	{
		
		public ImageView avatarView;
		public ImageView followButton;
		
		public TextView fullNameView;
		public TextView userNameView;
	}
	
	private class RowClickListener implements android.view.View.OnClickListener	
	{
		
		int position;
		
		public RowClickListener(int position)
		{
			
			this.position = position;
		}

		public void onClick(View view)
		{
			
			if ( listener != null )
			{
				
				final int id = view.getId();
				
				// The tapped view's id decides which callback runs: the avatar calls
				// onProfileClick and the follow button calls onFollowClick.
				if ( id == R.id.v5_iv_profile )
				{
				
					listener.onProfileClick(view, position);
				}
				else if ( id == R.id.v5_iv_follow_button )
				{
					
					listener.onFollowClick(view, position);
				}			
			}
		}
	}	
}
