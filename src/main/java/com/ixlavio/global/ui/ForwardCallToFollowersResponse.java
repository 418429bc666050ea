/*
 * Receives the binder callback for a request that forwards a call to followers of an
 * OncamLiveChat. Failure is only logged. Success posts a task to the CALL-type AsyncNetworkThread
 * that sends the forward-call invite. onError prints the exception and reuses the failure path.
 */
package com.ixlavio.global.ui;

import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;

class ForwardCallToFollowersResponse extends IOncamHTTPResponse.Stub {
	final OncamLiveChat chat;
	ForwardCallToFollowersResponse(OncamLiveChat liveChat) {
		super();
		chat = liveChat;
	}
	public void onResult(boolean success, HTTPObject result, Bundle extras) throws RemoteException {
		if (!success) {
			Log.ERROR(OncamLiveChat.TAG, "Error forwarding call to followers.");
		} else {
			Log.DEBUG(OncamLiveChat.TAG, "Success forwarding call to followers.");
			// The invite is sent off the binder thread, and chat.callId is read when the task
			// runs, not when the result arrives.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CALL).post(new Runnable() {
				public void run() {
					OncamLiveChat.sendForwardCallInvite(chat, chat.callId);
				}
			});
		}
	}
	public void onBulkResult(boolean success, HTTPObject[] results, Bundle extras) throws RemoteException {
	}
	public void onError(ParcelableException error) throws RemoteException {
		error.getException().printStackTrace();
		onResult(false, null, null);
	}
}
