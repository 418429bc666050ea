/*
 * Fans client events out to every registered ClientListener. A single ClientDelegate is created
 * lazily by getInstance and holds the listener set under its own lock. Each static on... or
 * resultOf... method wraps one listener callback in a ListenerAction bound to that instance;
 * notifyListeners routes it to postJob, which snapshots the set and calls every listener in turn
 * on the calling thread. Listeners therefore run synchronously, in the unspecified order of a
 * HashSet, and each event reaches each registered listener once.
 */
package com.ixlavio.global.client;

import com.ixlavio.global.model.LMMD;
import com.ixlavio.global.model.RoomInfo;
import com.ixlavio.global.model.UserInfo;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ClientDelegate {
	
	/**
	 * Every callback here has a matching static method below that forwards its arguments
	 * unchanged, such as onPublishingStarted to onPublishingStarted2.
	 */
	public static interface ClientListener {
		
		public void onConnectionEstablished2(boolean isReconnection);
		public void onConnectionDropped2(int code, String reason);
		public void onConnectionFailed2(int code, String reason);
		public void onConnectionRestored2();
		
		public void onPublishingStarted2();
		public void onPublishingStopped2();
		public void onPlaybackStarted2();
		public void onPlaybackStopped2();
		public void onVideoInputPaused2();
		public void onVideoInputResumed2();
		public void onAudioInputPaused2();
		public void onAudioInputResumed2();
		
		public void onIncomingUserPause2(String username);
		public void onIncomingUserUnpause2(String username);
		public void onHostEntered2();
		public void onHostLeft2();
		public void onRoomInfoUpdated2(RoomInfo roomInfo);
		public void onIncomingInvite2();
		public void onIncomingKick2();
		
		public void onRecordingStarted2();
		public void onRecordingStopped2();
		public void onRecordingCancelled2();
		
		/**
		 * Receives the six values of onIncomingLmmd positionally, in the same order they were
		 * passed in.
		 */
		public void onIncomingLmmd2(int videoWidth, int videoHeight,
				int pointOffsetX, int pointOffsetY,
				int pointWidth, int pointHeight);
		
		public void onIncomingLmmdNv2(ArrayList<LMMD> lmmdNv);
		
		public void onStreamAdapted2(boolean forceKeyFrame, float fps, int videoBitrate, int audioBitrate, float packetLoss);
		
		/**
		 * The result callbacks carry the err value of the matching resultOf method as answer,
		 * unchanged.
		 */
		public void onMakeRoomPublicResult(int answer);
		public void onUpdateRoomResult(int answer);
		public void onSetRoomTitleResult(int answer);
		public void onMakeVisibleResult(int answer);
		public void onUserInviteResult(int answer, UserInfo userInfo);
		public void onUserKickResult(int answer, UserInfo userInfo);
		public void onStartRecordingResult(int answer);
		public void onStopRecordingResult(int answer);
		public void onCancelRecordingResult(int answer);
		
		public void onMetaDataReceived();
	}
	
	/**
	 * Created on first getInstance call and kept for the life of the process.
	 */
	private static ClientDelegate _instance = null;
	
	/**
	 * Guarded by its own monitor; every read or write of the set happens inside
	 * synchronized(_listeners).
	 */
	private Set<ClientListener> _listeners = new HashSet<ClientListener>();
	
	/**
	 * Returns false when the listener is already present, since a set holds each listener once, so
	 * double registration still yields one call per event.
	 */
	public boolean addListener(ClientListener l)
	{
		synchronized(_listeners) {
			return _listeners.add(l);
		}
	}
	
	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeListener(ClientListener l)
	{
		synchronized(_listeners) {
			return _listeners.remove(l);
		}
	}
	
	/**
	 * The class lock makes two concurrent first calls create only one instance.
	 */
	public static ClientDelegate getInstance()
	{
		synchronized(ClientDelegate.class) {
			if(_instance == null) _instance = new ClientDelegate();
		}
		
		return _instance;
	}
	
	/**
	 * Copying the set under the lock and iterating the copy lets listeners add or remove
	 * themselves during dispatch without ConcurrentModificationException, and keeps the lock
	 * released while listener code runs. A listener added mid-dispatch is not called for the
	 * current event. An exception thrown by a listener propagates out and skips the remaining
	 * listeners.
	 */
	protected void postJob(ListenerAction<ClientListener> action)
	{
		Set<ClientListener> listeners = null;
		synchronized(_listeners) {
			listeners = new HashSet<ClientListener>(_listeners);
		}
		for(ClientListener l: listeners)
			action.onAction(l);
	}
	
	/**
	 * Dispatches on the delegate the action was built with, which in every method below is the
	 * singleton.
	 */
	protected static void notifyListeners(ListenerAction<ClientListener> action)
	{
		action.getDelegate().postJob(action);
	}
	
	/**
	 * Pairs a callback with the delegate whose listeners should receive it, so static methods can
	 * reach the instance set.
	 */
	private static abstract class ListenerAction<V extends ClientListener> {
		
		private final ClientDelegate _delegate;
		
		public final ClientDelegate getDelegate()
		{
			return _delegate;
		}
		
		public ListenerAction(ClientDelegate delegate)
		{
			_delegate = delegate;
		}
		
		public abstract void onAction(V listener);
	}
	
	
	
	/**
	 * Logs once for the event and again for each listener it reaches, before forwarding the
	 * reconnection flag.
	 */
	protected static void onConnectionEstablished(final boolean isReconnection)
	{
		UiUtils.logLn("PG: NO_INCOMING: ClientDelegate: onConnectionEstablished: isReconnection: "+isReconnection);
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				UiUtils.logLn("PG: NO_INCOMING: ClientDelegate: onConnectionEstablished: onAction: _listener: "+l);
				l.onConnectionEstablished2(isReconnection);
			}
		});
	}
	
	/**
	 * The error code and description reach onConnectionDropped2 as its code and reason.
	 */
	protected static void onConnectionDropped(final int error, final String description)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onConnectionDropped2(error, description);
			}
		});
	}
	
	/**
	 * The error code and description reach onConnectionFailed2 as its code and reason.
	 */
	protected static void onConnectionFailed(final int error, final String description)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onConnectionFailed2(error, description);
			}
		});
	}
	
	protected static void onConnectionRestored()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onConnectionRestored2();
			}
		});
	}
	
	protected static void onPublishingStarted()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onPublishingStarted2();
			}
		});
	}
	
	protected static void onPublishingStopped()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onPublishingStopped2();
			}
		});
	}
	
	protected static void onPlaybackStarted()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onPlaybackStarted2();
			}
		});
	}
	
	protected static void onPlaybackStopped()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onPlaybackStopped2();
			}
		});
	}
	
	protected static void onVideoInputPaused()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onVideoInputPaused2();
			}
		});
	}
	
	protected static void onVideoInputResumed()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onVideoInputResumed2();
			}
		});
	}
	
	protected static void onAudioInputPaused()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onAudioInputPaused2();
			}
		});
	}
	
	protected static void onAudioInputResumed()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onAudioInputResumed2();
			}
		});
	}
	
	/**
	 * The username goes unchanged to each listener.
	 */
	protected static void onIncomingUserPause(final String username)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onIncomingUserPause2(username);
			}
		});
	}
	
	protected static void onIncomingUserUnpause(final String username)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onIncomingUserUnpause2(username);
			}
		});
	}
	
	protected static void onHostEntered()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onHostEntered2();
			}
		});
	}
	
	protected static void onHostLeft()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onHostLeft2();
			}
		});
	}
	
	/**
	 * Every listener gets the same RoomInfo reference, so a change made by one listener is seen by
	 * the others.
	 */
	protected static void onRoomInfoUpdated(final RoomInfo info)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onRoomInfoUpdated2(info);
			}
		});
	}
	
	protected static void onIncomingInvite()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onIncomingInvite2();
			}
		});
	}
	
	protected static void onIncomingKick()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onIncomingKick2();
			}
		});
	}
	
	protected static void onRecordingStarted()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onRecordingStarted2();
			}
		});
	}
	
	protected static void onRecordingStopped()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onRecordingStopped2();
			}
		});
	}
	
	protected static void onRecordingCancelled()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onRecordingCancelled2();
			}
		});
	}
	
	/**
	 * The six values go through in order, so ow reaches the listener's videoWidth parameter and th
	 * its pointHeight parameter.
	 */
	protected static void onIncomingLmmd(
			final int ow, final int oh,
			final int tx, final int ty,
			final int tw, final int th)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onIncomingLmmd2(ow, oh, tx, ty, tw, th);
			}
		});
	}
	
	/**
	 * The list is not copied; every listener receives the same ArrayList, so one that modifies it
	 * affects those called after it.
	 */
	protected static void onIncomingLmmdNv(final ArrayList<LMMD> lmmdList)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onIncomingLmmdNv2(lmmdList);
			}
		});
	}
	
	/**
	 * All five adaptation values go through unchanged to onStreamAdapted2.
	 */
	protected static void onStreamAdapted(final boolean forceKeyFrame, final float fps, final int videoBitrate, final int audioBitrate, final float packetLoss)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onStreamAdapted2(forceKeyFrame, fps, videoBitrate, audioBitrate, packetLoss);
			}
		});
	}
	
	
	
	/**
	 * Each resultOf method passes err on as the listener's answer argument; for example
	 * resultOfUserInvite(err, userInfo) becomes onUserInviteResult(err, userInfo).
	 */
	protected static void resultOfMakeRoomPublic(final int err)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onMakeRoomPublicResult(err);
			}
		});
	}
	
	protected static void resultOfUpdateRoom(final int err)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onUpdateRoomResult(err);
			}
		});
	}
	
	protected static void resultOfSetRoomTitle(final int err)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onSetRoomTitleResult(err);
			}
		});
	}
	
	protected static void resultOfMakeVisible(final int err)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onMakeVisibleResult(err);
			}
		});
	}
	
	/**
	 * The UserInfo object is shared by every listener, not copied.
	 */
	protected static void resultOfUserInvite(final int err, final UserInfo userInfo)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onUserInviteResult(err, userInfo);
			}
		});
	}
	
	/**
	 * The UserInfo object is shared by every listener, not copied.
	 */
	protected static void resultOfUserKick(final int err, final UserInfo userInfo)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onUserKickResult(err, userInfo);
			}
		});
	}
	
	protected static void resultOfStartRecording(final int err)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onStartRecordingResult(err);
			}
		});
	}
	
	protected static void resultOfStopRecording(final int err)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onStopRecordingResult(err);
			}
		});
	}
	
	protected static void resultOfCancelRecording(final int err)
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onCancelRecordingResult(err);
			}
		});
	}
	
	/**
	 * Forwards to onMetaDataReceived, which takes no arguments, so listeners must obtain any
	 * metadata elsewhere.
	 */
	protected static void callDelegateSetReceivedMetaData()
	{
		notifyListeners(new ListenerAction<ClientListener>(ClientDelegate.getInstance()) {
			@Override
			public void onAction(ClientListener l) {
				l.onMetaDataReceived();
			}
		});
	}
}
