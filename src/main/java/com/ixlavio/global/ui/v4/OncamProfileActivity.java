/*
 * onCreate works out userId, reuses or adds the fragment, and registers permissionReceiver.
 * onPostCreate and onNewIntent then call reloadProfile. reloadProfile fetches the profile through
 * the remote service, and for another user it also sends a permission request over XMPP on a
 * background thread. Each XMPP reply is turned into a broadcast, which comes back through
 * permissionReceiver to the fragment. userId is shared state: the service callbacks, the XMPP task
 * and the receiver all read it, and a new intent can change it.
 */
package com.ixlavio.global.ui.v4;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v4.fragments.OncamProfileFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.XmppCallSender;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.AdHocCommandData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Profile of the user given by the "userid" extra (the session user when absent), shown by
 * OncamProfileFragment. The profile comes from the web service; the permissions between the two
 * users come over XMPP (node 'perm' at userid@perm.chatweb.example): the answer to the request
 * arrives as the FetchedProfilePermission broadcast with the p_* extras, and the result of a
 * change as ProfilePermissionUpdated with "status".
 */
public class OncamProfileActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamProfileActivity.class.getSimpleName();
	/**
	 * Any result from the follow lists, whatever its code, triggers a reload of the profile.
	 */
	private static final int REQUEST_FOLLOW_LIST = 101;

	private OncamProfileFragment profileFragment;
	/**
	 * Set in onCreate and again in onNewIntent.
	 */
	private int userId;

	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String from = intent.getStringExtra("userid");
			// Answers about another user are not ours.
			if (from != null && !from.split("@")[0].equals(String.valueOf(userId))) return;
			if ("FetchedProfilePermission".equals(action)) {
				// A fetch broadcast without extras is ignored.
				if (intent.getExtras() != null) profileFragment.loadDropInPermission(intent);
			} else if ("ProfilePermissionUpdated".equals(action)) {
				// An update broadcast without extras is reported to the fragment as failed.
				if (intent.getExtras() == null) intent.putExtra("status", "failed");
				profileFragment.onPermissionUpdateResult(intent);
			} else if ("RefreshProfilePermission".equals(action)) {
				requestPermissions();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.v4x_fragment_container);
		setContentView(container);
		// Without the extra, the session user's own id is used.
		userId = getIntent().getIntExtra("userid", OncamApplication.getInstance().getSession().getCurrentUserId());
		// After recreation the restored fragment is reused, so no duplicate is added.
		profileFragment = (OncamProfileFragment) getSupportFragmentManager().findFragmentById(R.id.v4x_fragment_container);
		if (profileFragment == null) {
			profileFragment = new OncamProfileFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.v4x_fragment_container, profileFragment).commit();
		}
		IntentFilter filter = new IntentFilter("FetchedProfilePermission");
		filter.addAction("ProfilePermissionUpdated");
		filter.addAction("RefreshProfilePermission");
		registerReceiver(permissionReceiver, filter);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		reloadProfile();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent must return the new extras, because bindProfile reads them later.
		setIntent(intent);
		userId = intent.getIntExtra("userid", OncamApplication.getInstance().getSession().getCurrentUserId());
		reloadProfile();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(permissionReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Following or unfollowing from the lists changes the counts shown here.
		if (requestCode == REQUEST_FOLLOW_LIST) reloadProfile();
	}

	private boolean isOwnProfile() {
		return userId == OncamApplication.getInstance().getSession().getCurrentUserId();
	}

	/** Loads the profile again and, for another user, the permissions. */
	public void reloadProfile() {
		try {
			// The callbacks arrive on a binder thread, so UI work is posted with runOnUiThread.
			OncamApplication.getInstance().getService().v4_getOtherUserProfile(userId,
					OncamApplication.getInstance().getSession().getUserId(), new IOncamHTTPResponse.Stub() {
						@Override
						public void onResult(boolean success, final HTTPObject result, Bundle params) throws RemoteException {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Binding depends only on the result's type; a null or
									// different result binds nothing.
									if (!isFinishing() && result instanceof OtherUserProfileInfo) {
										profileFragment.bindProfile(getIntent(), (OtherUserProfileInfo) result);
									}
								}
							});
						}

						@Override
						public void onBulkResult(boolean success, HTTPObject[] results, Bundle params) throws RemoteException {
						}

						@Override
						public void onError(ParcelableException e) throws RemoteException {
							Log.ERROR(TAG, "profile of " + userId + " failed to load");
							OncamApplication.exceptionTrap(e.getException());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showMessage(R.string.unable_to_load_profile_details_please_try_again);
								}
							});
						}
					});
		} catch (RemoteException e) {
			OncamApplication.exceptionTrap(e);
		}
		// Runs right after the profile request, without waiting for its answer, and only for
		// another user.
		if (!isOwnProfile()) requestPermissions();
	}

	/** Asks for the permissions between the session user and this user. */
	private void requestPermissions() {
		sendPermissionIq(IQ.Type.GET, "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='get'>"
				+ "<x xmlns='jabber:x:data' type='submit'><field var='perm_type'><value>profile</value></field></x></command>");
	}

	/** Sends one permission change at once. */
	public void updatePermission(String permission, boolean enable) {
		Log.DEBUG(TAG, "updatePermission(" + permission + ", " + enable + ")");
		sendPermissions(permission, enable ? "1" : "0");
	}

	/** Sends the enables collected during the toggle window in one command. */
	public void commitPermissions(boolean privateChat, boolean privateCall, boolean dropIn) {
		// Only enabled permissions are sent, each with value "1". Example: chat and drop-in give
		// names "p_priv_chat,p_dropin" and values "1,1". With nothing enabled, nothing is sent.
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		if (privateChat) { names.add("p_priv_chat"); values.add("1"); }
		if (privateCall) { names.add("p_priv_call"); values.add("1"); }
		if (dropIn) { names.add("p_dropin"); values.add("1"); }
		if (names.isEmpty()) return;
		sendPermissions(join(names), join(values));
	}

	private static String join(List<String> items) {
		StringBuilder sb = new StringBuilder();
		// A comma goes before every item except the first.
		for (String s : items) sb.append(sb.length() > 0 ? "," : "").append(s);
		return sb.toString();
	}

	private void sendPermissions(String names, String values) {
		sendPermissionIq(IQ.Type.SET, "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>"
				+ "<x xmlns='jabber:x:data' type='submit'><field var='perm'><value>" + names
				+ "</value></field><field var='value'><value>" + values + "</value></field></x></command>");
	}

	private void sendPermissionIq(IQ.Type type, final String xml) {
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return xml;
			}
		};
		iq.setTo(userId + "@perm.chatweb.example");
		iq.setType(type);
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.NetworkTask<Void>() {
			@Override
			public Void call() throws Exception {
				org.jivesoftware.smack.XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
				// Without a connection nothing is sent and no broadcast follows, so the fragment
				// gets no answer.
				if (connection != null) {
					// The collector is created before sending so the reply cannot arrive unseen.
					// It matches on packet id, waits up to 10 seconds, and gives null on timeout.
					// cancel then removes it from the connection.
					PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
					connection.sendPacket(iq);
					Packet reply = answer.nextResult(10000);
					answer.cancel();
					onPermissionAnswer(iq.getType(), reply);
				}
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "sending permission packet failed", e);
			}
		});
	}

	/** Hands the server's answer on to permissionReceiver: the fetched permissions, or an update's outcome. */
	private void onPermissionAnswer(IQ.Type type, Packet reply) {
		Intent intent;
		if (type == IQ.Type.GET) {
			// A GET answer produces nothing unless the reply is command data with at least one
			// entry. Only the first entry is used.
			if (!(reply instanceof AdHocCommandData) || ((AdHocCommandData) reply).getPermissions().isEmpty()) return;
			AdHocCommandData.ItemForDropInPermission p = ((AdHocCommandData) reply).getPermissions().get(0);
			intent = new Intent("FetchedProfilePermission").putExtra("p_follow", p._p_follow).putExtra("p_priv_chat", p._p_priv_chat)
					.putExtra("p_priv_call", p._p_priv_call).putExtra("p_dropin", p._p_dropin).putExtra("p_pub_call", p._p_pub_call);
		} else {
			// An update counts as a success only when a reply arrived without an error; a timeout
			// counts as failed.
			intent = new Intent("ProfilePermissionUpdated").putExtra("status", reply != null && reply.getError() == null ? "success" : "failed");
		}
		// Adding userid lets the reply pass the filter in permissionReceiver.
		sendBroadcast(intent.putExtra("userid", String.valueOf(userId)));
	}

	/** Follows or unfollows this user; the outcome is reported like a permission update. */
	public void updateFollow(final OncamProfileActivity activity, boolean follow) {
		try {
			OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(),
					userId, follow, new IOncamHTTPResponse.Stub() {
						@Override
						public void onResult(final boolean success, HTTPObject result, Bundle params) throws RemoteException {
							report(success);
						}

						@Override
						public void onBulkResult(boolean success, HTTPObject[] results, Bundle params) throws RemoteException {
						}

						@Override
						public void onError(ParcelableException e) throws RemoteException {
							OncamApplication.exceptionTrap(e.getException());
							report(false);
						}

						// Both outcomes are posted to the UI thread and dropped once the activity
						// is finishing.
						private void report(final boolean success) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!activity.isFinishing()) {
										activity.profileFragment.onPermissionUpdateResult(new Intent().putExtra("status", success ? "success" : "failed"));
									}
								}
							});
						}
					});
		} catch (RemoteException e) {
			OncamApplication.exceptionTrap(e);
		}
	}

	/** Uploads a new picture for the session user's own profile. */
	public void updateAvatar(final OncamProfileActivity activity, Bitmap bitmap) {
		// Does nothing on another user's profile.
		if (!isOwnProfile()) return;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The bitmap is compressed in memory to JPEG at quality 90.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		try {
			OncamApplication.getInstance().getService().v4_uploadCustomerProfileImage(true, OncamApplication.getInstance().getSession(),
					bos.toByteArray(), null, new IOncamHTTPResponse.Stub() {
						@Override
						public void onResult(boolean success, HTTPObject result, Bundle params) throws RemoteException {
							// With no params or an empty "newUrl", nothing changes and no message
							// is shown.
							final String newUrl = params == null ? null : params.getString("newUrl", "");
							if (newUrl == null || newUrl.length() == 0) return;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The session is updated first, then an XMPP notice goes out,
									// then the fragment shows the picture, then the change is
									// broadcast.
									OncamApplication.getInstance().getSession().getUserInfo().setProfilePictureUrl(newUrl);
									XmppCallSender.getInstance().sendProfileImage(newUrl);
									activity.profileFragment.displayAvatar(newUrl, true);
									activity.sendBroadcast(new Intent("profile_picture_updated"));
								}
							});
						}

						@Override
						public void onBulkResult(boolean success, HTTPObject[] results, Bundle params) throws RemoteException {
						}

						@Override
						public void onError(ParcelableException e) throws RemoteException {
							OncamApplication.exceptionTrap(e.getException());
						}
					});
		} catch (RemoteException e) {
			OncamApplication.exceptionTrap(e);
		}
	}

	/** Opens the user's posts. */
	public void showPosts() {
		// With CLEAR_TOP, an instance already in the task is brought forward and the activities
		// above it are removed.
		startActivity(new Intent(this, OncamProfilePostListActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("userid", userId));
	}

	/** The public mark means the user allows public calls; tapping it says so. */
	public void onPublicMarkClick() {
		showMessage(R.string.allow_public_calls_from);
	}

	public void showMessage(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	public void showConfirmDialog(int titleRes, int messageRes, final View.OnClickListener onConfirm) {
		new AlertDialog.Builder(this)
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener is called with a null view, so it must not use its
						// argument. The negative button only dismisses the dialog.
						onConfirm.onClick(null);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}
}
