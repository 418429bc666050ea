/*
 * Shows another user's profile (avatar, name, username, and notification and follow toggles) and
 * lets the viewer mute that user's notifications, follow or unfollow them, send a fixed greeting
 * over XMPP, or open a settings overlay once the user's blocked status is known. A factory fills
 * the profile fields before the fragment attaches. onCreate reads the per-user notification flag,
 * onViewCreated binds the views, and onActivityCreated calls refreshViews, which copies the fields
 * into the views and attaches one shared click listener. Remote calls go through the application's
 * service with callback stubs whose results are posted to the main thread before views are
 * touched. Follow changes are shown at once and flipped back when the service reports an error.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.BlockedUserData;
import com.ixlavio.global.model.BlockedUserInfo;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.model.OtherUserProfileInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OtherUserProfileFragment2 extends BaseFragment  {

	private static final String TAG = OtherUserProfileFragment2.class.getSimpleName();

	private ImageView avatarView;
	private ImageView settingsView;
	private TextView hiIcon, hiMsgView;
	private ImageView notiIcon, friendsIcon;
	private TextView fullNameView, userNameView, notiMsgView, friendsMsgView;
	private DisplayImageOptions displayOptions;
	private ProgressBar progressBar;

	/**
	 * Profile owner's id; it keys the notification settings, the service requests and the XMPP
	 * address, so a factory must set it before onCreate runs.
	 */
	private int userId;
	private String firstName, lastName;
	private String fullName;
	private String userName;
	/**
	 * isFollowing mirrors the selected state of friendsIcon, while notiIcon is selected when
	 * notificationsOff is false, so the two flags map to their icons in opposite senses.
	 */
	private boolean isFollowing, notificationsOff;
	private String profilePictureUrl;
	private View.OnClickListener clickListener;

	/**
	 * Created on the first settings open and then reused, so later opens keep the blocked flag and
	 * username given at creation.
	 */
	BaseFragment overlayFragment;

	/**
	 * Carries the greeting packet send in sendHiMessage.
	 */
	protected AsyncNetworkThread networkThread = AsyncNetworkThread
			.getInstance("_xmpp");

	private AsyncNetworkThread backgroundThread = AsyncNetworkThread
			.getInstance("_xmpp");

	/**
	 * Swapped into the main frame on the next back press that finds no visible overlay, then
	 * cleared.
	 */
	private BaseFragment pendingFragment;

	/**
	 * Used when the caller already holds the profile details; refreshViews shows them directly and
	 * no fetch is started here.
	 */
	public static OtherUserProfileFragment2 newInstance(int userId,
			String firstName, String lastName, String fullName, String userName,
			String profilePictureUrl, boolean isFollowing) {
		OtherUserProfileFragment2 otherUserProfileFragment = new OtherUserProfileFragment2();
		otherUserProfileFragment.setUserId(userId);
		otherUserProfileFragment.setFirstName(firstName);
		otherUserProfileFragment.setLastName(lastName);
		otherUserProfileFragment.setFullName(fullName);
		otherUserProfileFragment.setUserName(userName);
		otherUserProfileFragment.setProfilePictureUrl(profilePictureUrl);
		otherUserProfileFragment.setFollowing(isFollowing);
		return otherUserProfileFragment;
	}

	/**
	 * Only the id is known, so every string is set to empty rather than null; refreshViews then
	 * takes the first/last-name branch and shows blank names until loadProfile fills them.
	 */
	public static OtherUserProfileFragment2 newInstance(int userId) {
		OtherUserProfileFragment2 otherUserProfileFragment = new OtherUserProfileFragment2();
		otherUserProfileFragment.setUserId(userId);
		otherUserProfileFragment.setFirstName("");
		otherUserProfileFragment.setLastName("");
		otherUserProfileFragment.setFullName("");
		otherUserProfileFragment.setUserName("");
		otherUserProfileFragment.setProfilePictureUrl("");
		otherUserProfileFragment.setFollowing(false);
		return otherUserProfileFragment;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setProfilePictureUrl(String profilePictureUrl) {
		this.profilePictureUrl = profilePictureUrl;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v5_fragment_oncam_other_user_profile,
				container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the application reports its null state, the host activity is finished rather than
		// showing a profile with no session.
		if (((OncamApplication) getActivity().getApplication())
				.isAppNullState()) {
			getActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read here, before any view exists, so refreshViews can show the current per-user
		// setting.
		notificationsOff = OncamApplication.getInstance().getSession()
				.getNotificationSettings().isNotificationOffForUser(userId);
		
		// Image Loader display settings; falls back to the default avatar.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		// One instance serves all five clickable views and dispatches on the clicked view's id.
		clickListener = new ProfileClickListener();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressBar = (ProgressBar) view.findViewById(R.id.v5_pb_progress);
		avatarView = (ImageView) view
				.findViewById(R.id.v5_iv_other_user_profile_avatar);
		settingsView = (ImageView) view
				.findViewById(R.id.v5_tv_other_user_settings);
		notiIcon = (ImageView) view.findViewById(R.id.v5_iv_other_user_noti_icon);
		friendsIcon = (ImageView) view
				.findViewById(R.id.v5_iv_other_user_friends_icon);
		hiIcon = (TextView) view.findViewById(R.id.v5_iv_other_user_hi_icon);
		fullNameView = (TextView) view.findViewById(R.id.v5_other_user_fullname);
		userNameView = (TextView) view.findViewById(R.id.v5_other_user_username);
		notiMsgView = (TextView) view.findViewById(R.id.v5_tv_other_user_noti_msg);
		friendsMsgView = (TextView) view.findViewById(R.id.v5_tv_other_user_friends_msg);
		hiMsgView = (TextView) view.findViewById(R.id.v5_tv_other_user_hi_msg);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// Runs after onViewCreated has bound every view, which refreshViews dereferences.
		refreshViews();
	}

	private void showOverlayFragment(boolean isBlocked) {
		if (overlayFragment == null) {
			overlayFragment = OtherUserSettingsFragment.newInstance(userId,
					isBlocked, userName);
		}
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(overlayFragment.getEnterAnimation(),
				overlayFragment.getExitAnimation());
		// The overlay goes into the dialog frame without a back-stack entry, so onBackPressed
		// removes it by hand.
		transaction.replace(R.id.gotoliveDialogFrameLayout, overlayFragment);
		transaction.commit();
	}

	/**
	 * The session setting is changed first, then the local flag, icon and text follow. Example:
	 * with notificationsOff true, turnOnNotificationForUser runs, the flag becomes false, the icon
	 * is selected and the "on" message appears.
	 */
	private void toggleNotifications() {
		if (notificationsOff) {
			OncamApplication.getInstance().getSession().getNotificationSettings()
					.turnOnNotificationForUser(userId);
		} else {
			OncamApplication.getInstance().getSession().getNotificationSettings()
					.turnOffNotificationForUser(userId);
		}
		notificationsOff = !notificationsOff;
		notiIcon.setSelected(!notificationsOff);
		notiMsgView.setText(notificationsOff ? getResources().getString(R.string.v5_tv_other_user_noti_msg_off)
				: getResources().getString(R.string.v5_tv_other_user_noti_msg_on));
	}

	private void showNotificationDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		// A non-empty fullName wins; otherwise the name is built from first and last name, which
		// is the path taken after the id-only factory stores an empty fullName.
		String name = fullName != null && !fullName.isEmpty() ? 
				UiUtils.getLocalizedFullName(fullName) : 
					UiUtils.getLocalizedFullName(firstName, lastName);
		// The prompt matches the action the OK button will take: when notifications are off it
		// asks to enable them, otherwise to disable them.
		alertBuilder.setMessage(String.format(Locale.getDefault(), notificationsOff? 
				getResources().getString(R.string.v5_other_user_confirm_noti_enable) : 
					getResources().getString(R.string.v5_other_user_confirm_noti_disable), name));
		alertBuilder
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						toggleNotifications();
                        dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// Any exception from creating or showing the dialog, for example when the window can no
		// longer host it, is swallowed and nothing is shown.
		try {
			AlertDialog dialog = alertBuilder.create();
			dialog.show();
		} catch (Exception e){
			// the dialog could not be shown; ignored
		}
	}

	private void showFriendDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		String name = fullName != null && !fullName.isEmpty() ? 
				UiUtils.getLocalizedFullName(fullName) : 
					UiUtils.getLocalizedFullName(firstName, lastName);
		// When already following, the prompt confirms unfriending; otherwise it confirms
		// friending.
		alertBuilder.setMessage(String.format(Locale.getDefault(), isFollowing ?
				getResources().getString(R.string.v5_other_user_confirm_unfriend) : 
					getResources().getString(R.string.v5_other_user_confirm_friend), name));
		alertBuilder
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK calls toggleFollow, which flips the local state before the server
						// replies.
						toggleFollow();
                        dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		try {
			AlertDialog dialog = alertBuilder.create();
			dialog.show();
		} catch (Exception e){
			// the dialog could not be shown; ignored
		}
	}

	private void refreshViews() {
		// user profile picture
		loadAvatar(profilePictureUrl);

		// First and last name are used whenever both are non-null; fullName is used only when one
		// of them is null, and if all three are null the view keeps its current text.
		if (firstName != null && lastName != null) {
			UiUtils.setFullName(fullNameView, firstName,
					lastName);
		} else if (fullName != null) {
			UiUtils.setFullName(fullNameView, fullName);
		}

		UiUtils.setUserName(userNameView, userName);

		notiIcon.setSelected(!notificationsOff);
		notiMsgView.setText(notificationsOff ? getString(R.string.v5_tv_other_user_noti_msg_off) : getString(R.string.v5_tv_other_user_noti_msg_on));
		friendsIcon.setSelected(isFollowing);

		// Listeners are reattached on every refresh; since it is the same instance each time,
		// repeated calls change nothing.
		notiIcon.setOnClickListener(clickListener);
		settingsView.setOnClickListener(clickListener);
		avatarView.setOnClickListener(clickListener);
		friendsIcon.setOnClickListener(clickListener);
		hiIcon.setOnClickListener(clickListener);
	}

	private void hideProgress() {
		// Called from binder callback threads, so the visibility change is posted to the UI
		// thread. Nothing is done when the fragment is no longer attached to an activity.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void showProgress() {
		// Unlike hideProgress this dereferences getActivity() without a check, so it expects an
		// attached fragment.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public int getEnterAnimation() {
		Log.TRACE(TAG, "");
		return R.anim.translate_top_down;
	}

	@Override
	public int getExitAnimation() {
		Log.TRACE(TAG, "");
		return R.anim.translate_bottom_up;
	}

	/**
	 * Loads the avatar, keeping any cached copy.
	 * @param profilePicUrlString
	 */
	private void loadAvatar(String profilePicUrlString) {
		Log.INFO(TAG, "");
		displayAvatar(profilePicUrlString, false);
	}

	/**
	 * With forceRefresh the URL is evicted from both the memory and disc caches, so the loader
	 * must fetch it again; an empty URL or a failed load shows the default avatar set in
	 * displayOptions.
	 */
	public void displayAvatar(String imageUrl, boolean forceRefresh) {
		Log.DEBUG(TAG, "Displaying avatar image from url: " + imageUrl);

		ImageLoader imageLoader = ImageLoader.getInstance();
		if (forceRefresh) {
			// forces bitmap to be refreshed on ImageLoader
			MemoryCacheUtils.removeFromCache(imageUrl, imageLoader.getMemoryCache());
			DiskCacheUtils.removeFromCache(imageUrl, imageLoader.getDiscCache());
		}

		imageLoader.displayImage(imageUrl, avatarView, displayOptions); // default
		// loading
		// image
		// &
		// error
		// image

	}

	/**
	 * Shows progress and asks the service for userId's profile on behalf of the session user. On a
	 * result it hides progress, then on the UI thread copies the profile into the fields and calls
	 * refreshViews. A null profile leaves the fields and views unchanged.
	 */
	public void loadProfile(final int userId) {
		showProgress();
		// The callback holds only this weak reference, so a pending request does not keep the
		// fragment alive; it is checked again when the result arrives.
		final WeakReference<OtherUserProfileFragment2> fragmentRef = new WeakReference<OtherUserProfileFragment2>(this);
		if (fragmentRef == null || fragmentRef.get() == null)
			return;
		try {

			OncamApplication
					.getInstance()
					.getService()
					.v4_getOtherUserProfile(
							userId,
							OncamApplication.getInstance().getSession()
									.getUserId(),
							new IOncamHTTPResponse.Stub() {

								@Override
								public void onResult(boolean success,
										HTTPObject result,
										Bundle extras)
										throws RemoteException {
									UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onResult");
									Log.DEBUG(TAG,
											"webservice for profile page returned success");
									if (fragmentRef == null || fragmentRef.get() == null)
										return;
									fragmentRef.get().hideProgress();
									// The result is cast without consulting the success flag; a
									// null result is handled inside the posted runnable.
									final OtherUserProfileInfo profile = (OtherUserProfileInfo) result;
									fragmentRef.get().getActivity()
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Log.TRACE(TAG,
															"runOnUiThread()");
													OtherUserProfileInfo otherUserProfile = profile;
													if (otherUserProfile != null) {
														// The parameter overwrites the field, so the shown
														// profile always matches the id that was requested.
														OtherUserProfileFragment2.this.userId = userId;
														OtherUserProfileFragment2.this.firstName = otherUserProfile.firstName;
														OtherUserProfileFragment2.this.lastName = otherUserProfile.lastName;
														// fullName is rebuilt from the fetched parts, so
														// showNotificationDialog and the greeting toasts use
														// the same name that refreshViews shows.
														OtherUserProfileFragment2.this.fullName = UiUtils.getLocalizedFullName(otherUserProfile.firstName, otherUserProfile.lastName);
														OtherUserProfileFragment2.this.userName = otherUserProfile.userName;
														OtherUserProfileFragment2.this.profilePictureUrl = otherUserProfile.profilePicture;
														OtherUserProfileFragment2.this.isFollowing = otherUserProfile.isFollow;
														refreshViews();
													}
												}
											});
								}

								@Override
								public void onBulkResult(
										boolean success,
										HTTPObject[] results,
										Bundle extras)
										throws RemoteException {
									// A bulk reply only clears the progress indicator.
									hideProgress();
									UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onBulkResult");
								}

								@Override
								public void onError(
										ParcelableException exception)
										throws RemoteException {
									UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onError");
									Log.ERROR(TAG,
											"webservice for profile page returned error");
									// The error goes to the application's exception trap before
									// progress is hidden; the fields keep their values.
									OncamApplication
											.exceptionTrap(exception
													.getException());
									hideProgress();

								}
							}

					);
		} // end of try
		catch (RemoteException e) {
			// Reached when the service call itself throws, not when the request later fails; the
			// handling matches onError.
			UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: Exception");
			Log.ERROR(TAG, "Exception: " + e.getMessage());
			OncamApplication.exceptionTrap(e);
			hideProgress();
		}
	}

	/**
	 * Asks the service for the session user's blocked-users list filtered by userName, decides
	 * whether this user is in it, and opens the settings overlay with that flag. Both outcomes end
	 * in onBlockStatusLoaded, on the main thread for callbacks.
	 */
	private void loadBlockedStatus(final int userId, final String userName) {
		showProgress();
		final WeakReference<OtherUserProfileFragment2> fragmentRef = new WeakReference<OtherUserProfileFragment2>(this);
		if (fragmentRef == null || fragmentRef.get() == null)
			return;
		try {
			OncamApplication
					.getInstance()
					.getService()
					.v4_getBlockedUnblockedUsersList(
							true, 
							OncamApplication.getInstance().getSession()
							.getUserId(), 1,
							userName, 
							new IOncamHTTPResponse.Stub() {

								@Override
								public void onResult(boolean success,
										final HTTPObject result,
										Bundle extras)
										throws RemoteException {
									final BlockedUserData data = (BlockedUserData) result;
									// Work is posted to the main thread and dropped if the
									// fragment has been collected or detached, so
									// onBlockStatusLoaded never runs on a detached fragment from a
									// callback.
									AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
										@Override
										public void run() {
											if (fragmentRef.get() == null
													|| !fragmentRef.get()
													.isAdded()) {
												return;
											}
											boolean isBlocked;
											if (data == null) {
												// A null result counts as blocked.
												isBlocked = true;
											} else {
												ArrayList<BlockedUserInfo> list = data.blockedinfolist;
												// Blocked only when the list is non-empty and
												// contains an entry equal to a new BlockedUserInfo
												// for this id and name, so membership depends on how
												// BlockedUserInfo defines equality.
												isBlocked = list != null
														&& !list.isEmpty()
														&& list.contains(new BlockedUserInfo(
																userId,
																userName));
											}
											fragmentRef.get().onBlockStatusLoaded(
													true,
													isBlocked);
										}
									});
								}

								@Override
								public void onBulkResult(
										boolean success,
										HTTPObject[] results,
										Bundle extras)
										throws RemoteException {
								}

								@Override
								public void onError(
										ParcelableException exception)
										throws RemoteException {
									// A failed lookup reports success false, which shows the error
									// toast instead of the overlay.
									AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
										@Override
										public void run() {
											if (fragmentRef.get() == null
													|| !fragmentRef.get()
													.isAdded()) {
												return;
											}
											fragmentRef.get().onBlockStatusLoaded(
													false, false);
										}
									});
									// The exception is trapped right away on the callback thread,
									// while the toast waits for the main thread.
									OncamApplication
											.exceptionTrap(exception
													.getException());
								}
							});
		} catch (Exception e) {
			e.printStackTrace();
			// Runs on the calling thread, which for a settings click is the UI thread.
			onBlockStatusLoaded(false, false);
		}
	}

	/**
	 * Always hides progress; on success it opens the overlay with the blocked flag, otherwise it
	 * shows a long error toast and no overlay.
	 */
	private void onBlockStatusLoaded(boolean success, boolean isBlocked) {
		hideProgress();
		if (success) {
			showOverlayFragment(isBlocked);
		} else {
			Toast.makeText(
					getActivity(),
					getString(R.string.v5_other_user_info_error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Optimistic update: the flag and icon flip before the request is sent, and only an error path
	 * undoes them.
	 */
	private void toggleFollow() {
		isFollowing = !isFollowing;
		friendsIcon.setSelected(isFollowing);
		try {
			Log.DEBUG(TAG, "sendWebServiceForSetFollowState(, " + isFollowing + ")");
			OncamApplication.getInstance().getService()
					.setFollowState(OncamApplication.getInstance().getSession()
							.getUserId(), userId, isFollowing,
							new IOncamHTTPResponse.Stub() {
								// Nothing happens on a result, so the already-flipped state
								// stands.
								@Override
								public void onResult(boolean success,
										HTTPObject result,
										Bundle extras)
										throws RemoteException {
								}

								@Override
								public void onError(ParcelableException exception)
										throws RemoteException {
									exception.getException().printStackTrace();
									// Undoes the optimistic flip and tells the user.
									revertFollowState(R.string.failed_updating_follow_state);
								}

								@Override
								public void onBulkResult(boolean success,
										HTTPObject[] results,
										Bundle extras)
										throws RemoteException {
									Log.INFO(TAG,
											"sendWebServiceForSetFollowState");
								}
							});
		} catch (RemoteException re) {
			Log.ERROR(TAG, "sendWebServiceForSetFollowState RemoteException");
			re.printStackTrace();
			revertFollowState(R.string.failed_updating_follow_state);
		}
	}

	/**
	 * Runs on the main thread because it touches friendsIcon. It flips isFollowing again, which
	 * restores the value from before toggleFollow; the dialog is posted once more, so it appears
	 * after the icon changes.
	 */
	private void revertFollowState(final int messageId) {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
			@Override
			public void run() {
				showErrorDialog(messageId);
				isFollowing = !isFollowing;
				friendsIcon.setSelected(isFollowing);
			}
		});
	}

	private void showErrorDialog(final int messageId) {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
			@Override
			public void run() {
				// Only shown while attached; the message is dropped otherwise.
				if(getActivity() != null){
					Log.TRACE(TAG, "showAlertDialog");
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage(messageId);
					alertBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					AlertDialog alert = alertBuilder.create();
					try {
						alert.show();
					} catch (Exception e){
						// the dialog could not be shown; ignored
					}

				}
			}
		});
	}

	/**
	 * Sends a fixed greeting from a string resource to this user. The address is the numeric id
	 * joined to a fixed domain. The message is stored in the local conversation list first, then
	 * the packet is sent on networkThread, and a toast reports whether the send finished or threw.
	 */
	private void sendHiMessage() {
		String toUserJabberId = String.valueOf(userId +  "@messaging.example");
		String message = getResources().getString(R.string.v5_iv_other_user_hi_icon);

		// An empty or null greeting resource sends nothing and adds nothing to the list.
		if ((message != null) && (message.length() != 0)) {
			int curUserId = OncamApplication.getInstance().getSession()
					.getUserId();

			final ConversationMessage msg = new ConversationMessage();
			msg.setFromUserId(curUserId);
			msg.setToUserId(userId);
			msg.setMessage(message);
			msg.setDate(new Date());
			// The same generated id later becomes the XMPP packet id, tying the local conversation
			// entry to the sent packet.
			msg.setMsgId(CommonUtils.generateUniqueMsgId());
			// The message enters the local list before any network work, so it is listed whether
			// or not the send succeeds.
			OncamXmppConnection.getInstance().getConversationList().add(msg);

			Log.INFO(TAG, "Sending text " + message + " to " + toUserJabberId);
			final org.jivesoftware.smack.packet.Message xmppMessage = new org.jivesoftware.smack.packet.Message(
					toUserJabberId,
					org.jivesoftware.smack.packet.Message.Type.chat);
			xmppMessage.setBody(message);

			// from
			if (OncamXmppConnection.getInstance().getConnection() != null) {
				// The sender is set only when a connection object exists; otherwise the packet has
				// no from value.
				xmppMessage.setFrom(OncamXmppConnection.getInstance()
						.getConnection().getUser());
			}

			// stamp
			xmppMessage.setPacketID(msg.getMsgId());

			networkThread
					.post(new AsyncNetworkThread.NetworkTask() {

						@Override
						public Object call() throws Exception {
							return sendAndConfirm();
						}

						public Void sendAndConfirm()
								throws Exception {
							// The packet goes out only when a connection exists; the success toast
							// below is reached either way.
							if (OncamXmppConnection
									.getInstance()
									.getConnection() != null) {
								OncamXmppConnection
										.getInstance()
										.getConnection()
										.sendPacket(xmppMessage);
							}
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String name = fullName != null && !fullName.isEmpty() ? 
											UiUtils.getLocalizedFullName(fullName) : 
												UiUtils.getLocalizedFullName(firstName, lastName);
									Toast.makeText(getActivity(), String.format(Locale.getDefault(), 
											getResources().getString(R.string.v5_tv_other_user_hi_msg_sent), 
											name), Toast.LENGTH_LONG).show();
								}
							});
							return null;
						}

						@Override
						public void onException(
								Exception ex) {
							// Reached when sendAndConfirm throws; the error toast uses the same
							// name choice as the success toast.
							Log.ERROR(
									TAG,
									"Exception thrown while sending xmpp packet.");
							ex.printStackTrace();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String name = fullName != null && !fullName.isEmpty() ? 
											UiUtils.getLocalizedFullName(fullName) : 
												UiUtils.getLocalizedFullName(firstName, lastName);
									Toast.makeText(getActivity(), String.format(Locale.getDefault(), 
											getResources().getString(R.string.v5_tv_other_user_hi_msg_send_error), 
											name), Toast.LENGTH_LONG).show();
								}
							});
						}
					});
		}
	}

	/**
	 * A visible overlay is removed with a slide-out animation, the base class is told, and false
	 * is returned. Otherwise a pending fragment, if set, replaces the main frame, and the base
	 * class decides the return value.
	 */
	@Override
	public boolean onBackPressed() {
		if (overlayFragment != null && overlayFragment.isAdded()
				&& overlayFragment.isVisible()) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			transaction.setCustomAnimations(overlayFragment.getEnterAnimation(),
					R.anim.translate_center_bottom);
			transaction.remove(overlayFragment);
			transaction.commit();
			super.onBackPressed();
			return false;
		} else {
			if (pendingFragment != null) {
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
				transaction.replace(R.id.gotoliveFrameLayout, pendingFragment);
				transaction.commit();
				// Cleared so the same pending fragment is not shown twice.
				pendingFragment = null;
			}
			return super.onBackPressed();
		}
	}

	public void setPendingFragment(BaseFragment fragment) {
		pendingFragment = fragment;
	}

	/**
	 * Dispatches on view id. The settings icon starts the blocked-status lookup, which opens the
	 * overlay only after the check completes. The notification and friends icons ask for
	 * confirmation first, and the greeting icon sends without asking.
	 */
	class ProfileClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			switch (viewId) {
			case R.id.v5_iv_other_user_profile_avatar:
				break;
			case R.id.v5_tv_other_user_settings:
				loadBlockedStatus(userId, userName);
				break;
			case R.id.v5_iv_other_user_noti_icon:
				showNotificationDialog();
				break;
			case R.id.v5_iv_other_user_friends_icon:
				showFriendDialog();
				break;
			case R.id.v5_iv_other_user_hi_icon:
				sendHiMessage();
				break;
			}
		}
	}
}
