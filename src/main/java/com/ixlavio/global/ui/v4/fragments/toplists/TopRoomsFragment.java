/*
 * Shows the top rooms. The request is an IQ GET whose query element carries the oncam:top100:rooms
 * namespace and goes to a fixed service address. The rows come from the top-rooms list the shared
 * connection holds when loadData runs. Each row shows the host avatar, name, call-type icon and
 * member count. Its join button hands the room's host id, call id, user name, call type and full
 * name to the main activity's startPpvCall.
 */
package com.ixlavio.global.ui.v4.fragments.toplists;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.AppConstants;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.RoundedImageView;
import com.ixlavio.global.util.UiUtils;

import java.text.NumberFormat;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.TopRoom;

public class TopRoomsFragment extends TopListFragment<TopRoom.Item> {

	private static final String TAG = TopRoomsFragment.class.getSimpleName();
	@Override
	protected Packet buildRequest() {
		IQ toperoom = new IQ() {
			public String getChildElementXML() {
				return "<query xmlns=\"oncam:top100:rooms\"/> ";
			}
		};
		toperoom.setTo("chatweb.service.example");
        toperoom.setType(IQ.Type.GET);
        return toperoom;
	}

	@Override
	protected List<TopRoom.Item> fetchItems() {
		// Returns whatever list the connection holds at call time; it does not wait for the reply
		// to the packet from buildRequest.
		return OncamXmppConnection.getInstance().getTopRoomsList();
	}

	@Override
	protected TopListAdapter createAdapter() {
		return new RoomListAdapter();
	}
	
	private class RoomListAdapter extends TopListAdapter {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TopRoom.Item item = (TopRoom.Item) getItem(position);

			// Views and their holder are built only when no recycled row is given; a recycled row
			// brings its holder in its tag.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater(getArguments());
				convertView = inflater.inflate(R.layout.v4_oncam_livenow_list_item, parent, false);
				RoomViewHolder holder = new RoomViewHolder();
				holder.avatar = (RoundedImageView) convertView.findViewById(R.id.rimg_profile_avatar);
				holder.fullName = (TextView) convertView.findViewById(R.id.txt_fullname);
				holder.hashtag = (TextView) convertView.findViewById(R.id.txt_hashtag);
				holder.members = (TextView) convertView.findViewById(R.id.txt_members);
				holder.callType = (ImageView) convertView.findViewById(R.id.calltype);
				holder.joinButton = (ImageView) convertView.findViewById(R.id.btn_join);
				convertView.setTag(holder);
			}

			RoomViewHolder holder = (RoomViewHolder) convertView.getTag();
			holder.bind(item);
			// A new listener is set on every bind because a recycled row may now show a different
			// room.
			holder.joinButton.setOnClickListener(new JoinClickListener(item));
				
			return convertView;
		}
		
		private class RoomViewHolder {
			
			RoundedImageView avatar;
			TextView fullName;
			TextView hashtag;
			TextView members;
			ImageView callType;
			ImageView joinButton;
			
			public void bind(TopRoom.Item item) {
				
				// IMAGE
				ImageLoader.getInstance().displayImage(item.getUrl(), avatar, imageOptions);

				// FULL NAME
				UiUtils.setFullName(fullName, item.getFirstName(), item.getLastName());
				
				// CALLTYPE
				Integer resource = AppConstants.callTypeIconMap.get(item.getCallType());
				// Call types missing from the map give null, and the icon is then not set.
				if (resource != null) {
					callType.setImageResource(resource);
				}

				// MEMBERS
				String viewString = "0";

				// Any failure, such as a null or non-numeric member count, keeps "0". Otherwise
				// the count is grouped per the default locale, so "12345" becomes "12,345" in a US
				// locale.
				try {
					long members = Long.valueOf(item.getMembers());
					NumberFormat numberFormat = NumberFormat.getIntegerInstance();
					viewString = numberFormat.format(members);
				}
				catch (Exception e) { }

				SpannableString spannableMembers = new SpannableString(viewString + " " + getString(R.string.live_users));
				// The span starts at the number's length, so it covers the space and the label but
				// not the count. For "12,345" it starts at index 6, which is the space.
				spannableMembers.setSpan(new StyleSpan(Typeface.BOLD), viewString.length(), spannableMembers.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				spannableMembers.setSpan(new TypefaceSpan("sans-serif-medium"), viewString.length(), spannableMembers.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				members.setText(spannableMembers);
			}
		}
		
		private class JoinClickListener implements View.OnClickListener {

			private TopRoom.Item room;
			
			private JoinClickListener(TopRoom.Item room) {
				this.room = room;
			}
			
			@Override
			public void onClick(View v) {
				// Any failure is caught and logged, such as a non-numeric host id, an activity
				// that is not an OncamMainActivity, or no activity at all.
				try {
					Log.INFO(TAG, room.getCallType());
					((OncamMainActivity) getActivity()).startPpvCall(
                            Integer.valueOf(room.getHostId()), room.getCallId(), 
                            room.getUserName(), "", room.getCallType(), room.getFirstName()+" "+room.getLastName(),null);
				} catch (Exception e) {
					CommonUtils.printStackTrace(e);
				}
			}
		}
	}
}
