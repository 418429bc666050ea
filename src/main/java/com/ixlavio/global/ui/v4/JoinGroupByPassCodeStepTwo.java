/*
 * Shows a private group that was found by pass code, using the image URL, name and code passed in
 * the launching intent, and joins it when the join button is tapped. The join sends an XMPP
 * presence to the group's room, carrying the pass code as the room password, on the "_xmpp"
 * network thread. Success comes back as a "QRGroupJoined" broadcast, which is listened for only
 * between onResume and onPause. A broadcast for this group fetches the room's info, opens its chat
 * room and closes this screen. Back and Up both lead to step one rather than simply closing.
 */
package com.ixlavio.global.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.OncamXmppConnection;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;

import java.util.Arrays;

public class JoinGroupByPassCodeStepTwo extends OncamFragmentBaseActivity {

	private ImageView groupImageView;
	private TextView passCodeView;
	private TextView groupNameView;
	/**
	 * Used as the local part of the room address, and matched against the "roomid" of each join
	 * broadcast.
	 */
	private String groupId;
	private String groupName;
	private String groupUrl;
	private String passCode;
	private TextView joinButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_group_by_passcode_step_two);
		groupImageView = (ImageView) findViewById(R.id.group_image);
		passCodeView = (TextView) findViewById(R.id.pass_code);
		groupNameView = (TextView) findViewById(R.id.group_name);
		joinButton = (TextView) findViewById(R.id.join_group);
		Intent intent = getIntent();
		// Any missing extra leaves its field null; loadDetails then skips that view, and
		// joinByPassCode does nothing without a group id.
		if(intent != null){
			groupId = intent.getStringExtra("groupId");
			groupName = intent.getStringExtra("groupName");
			groupUrl = intent.getStringExtra("groupURL");
			passCode = intent.getStringExtra("passCode");
		}
		joinButton.setOnClickListener(new OnJoinClickListener());
		loadDetails();
	}

	/**
	 * Fills only the views whose values arrived, so a missing extra leaves that view as the layout
	 * defines it.
	 */
	private void loadDetails() {
		if(groupUrl!=null)
			ImageLoader.getInstance().displayImage(groupUrl,groupImageView);
		if(passCode!=null)
			passCodeView.setText(passCode);
		if(groupName!=null)
			groupNameView.setText(groupName);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.join_private_group));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			returnToStepOne();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onBackPressed() {
		returnToStepOne();
	}

	/**
	 * Starts step one with FLAG_ACTIVITY_SINGLE_TOP and finishes this screen, so both back and Up
	 * land on step one instead of on whatever lay below.
	 */
	private void returnToStepOne() {
		Intent intent = new Intent(this,JoinGroupByPassCodeStepOne.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	class OnJoinClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			joinByPassCode();
		}
		
	}

	/**
	 * Enters the group's room with the pass code as its password: the server makes the user a
	 * member, which XmppManager announces as QRGroupJoined.
	 */
	private void joinByPassCode() {
		final XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
		// Returns silently with no connection or no group id, and the user sees no feedback.
		if (connection == null || groupId == null) return;
		final Presence join = new Presence(Presence.Type.available);
		// The address has the form groupId@muc.<service name>/<session user id>, so the user's id
		// becomes their nickname in the room.
		join.setTo(groupId + "@muc." + connection.getServiceName() + "/" + OncamApplication.getInstance().getSession().getUserId());
		MUCInitialPresence muc = new MUCInitialPresence();
		muc.setPassword(passCode);
		join.addExtension(muc);
		// The packet is sent on the "_xmpp" network thread to keep network work off the UI thread;
		// the result arrives later through joinedReceiver.
		AsyncNetworkThread.getInstance("_xmpp").post(new Runnable() {
			@Override
			public void run() {
				connection.sendPacket(join);
			}
		});
	}

	/** A member now: the group is kept with the user's groups and its chat opens. */
	private final BroadcastReceiver joinedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String roomId = intent.getStringExtra("roomid");
			// Broadcasts for other rooms are ignored; with a null groupId nothing matches.
			if (roomId == null || !roomId.equals(groupId)) return;
			OncamXmppConnection.getInstance().fetchRoomInfoByIds(Arrays.asList(roomId));
			startActivity(new Intent(JoinGroupByPassCodeStepTwo.this, OncamChatRoomActivity.class)
					.putExtra("roomId", roomId).putExtra("roomName", groupName));
			finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so a join confirmed while this screen is paused is not
		// acted on here; onPause must unregister to pair with it.
		registerReceiver(joinedReceiver, new IntentFilter("QRGroupJoined"));
	}

	@Override
	public void onPause() {
		unregisterReceiver(joinedReceiver);
		super.onPause();
	}
	
}
