/*
 * Handles the outcome of an audio upload request for a chat fragment. On an error, or on a result
 * without a URL, it posts work to the main thread that shows a toast and drops the pending message
 * from the fragment's list. On a result with a URL, it posts a rename of the local file into the
 * audio directory and points the message at the uploaded URL. It then sends a JSON payload of URL
 * and duration through the fragment. The fragment, local path, message and duration are fixed at
 * construction, and the callbacks read them.
 */
package com.ixlavio.global.ui.v4.fragments.chat;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.ixlavio.global.R;
import com.ixlavio.global.model.ConversationMessage;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.ParcelableException;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class UploadResponseHandler extends IOncamHTTPResponse.Stub {
	/**
	 * The owning fragment supplies the message list, adapter and send method that the callbacks
	 * use.
	 */
	final AudioChatBaseFragment fragment;
	final String filePath;
	final ConversationMessage message;
	final String duration;

	UploadResponseHandler(AudioChatBaseFragment fragment, String filePath, ConversationMessage message, String duration) {
		this.fragment = fragment;
		this.filePath = filePath;
		this.message = message;
		this.duration = duration;
	}

	@Override
	public void onError(ParcelableException exception) throws RemoteException {
		Log.ERROR(AudioChatBaseFragment.TAG, "v4_uploadAudioMessageToXmppServer : onError");
		exception.getException().printStackTrace();

		// Show Toast on UI Thread
		AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
			@Override
			public void run() {
				// This is skipped when the fragment has no activity, so in that case the message
				// stays in the list.
				if (fragment.getActivity() != null) {
					Toast.makeText(fragment.getActivity(), R.string.failed_uploading_audio_to_webserver, Toast.LENGTH_SHORT)
							.show();
					fragment.getMessages().remove(message);
					fragment.adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onBulkResult(boolean requiresReLogin, HTTPObject[] httpObjects, Bundle userData) throws RemoteException {
		Log.INFO(AudioChatBaseFragment.TAG, "v4_uploadAudioMessageToXmppServer : onBulkResult");
	}

	@Override
	public void onResult(boolean requiresReLogin, HTTPObject httpObject, Bundle userData) throws RemoteException {
		Log.INFO(AudioChatBaseFragment.TAG, "v4_uploadAudioMessageToXmppServer : onResult");

		final String audioFileUrl = userData.getString("url", null);
		// With no URL in userData, a toast is shown and the placeholder message is removed from the
		// list.
		if (audioFileUrl == null) {
			// Show Toast on UI Thread
			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
				@Override
				public void run() {
					if (fragment.getActivity() != null) {
						Toast.makeText(fragment.getActivity(), R.string.failed_uploading_audio_to_webserver, Toast.LENGTH_SHORT).show();
						fragment.getMessages().remove(message);
						fragment.adapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			Log.INFO(AudioChatBaseFragment.TAG, "v4_uploadAudioMessageToXmppServer : onResult : audioFileUrl : " + audioFileUrl);

			AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.MAIN).post(new Runnable() {
				@Override
				public void run() {
					// Move the audio file after a successful upload
					String fileNameFromUrl = CommonUtils.getFileNameFromUrl(audioFileUrl);
					String newFileName = CommonUtils.getAudioFileDirPath() + "/" + fileNameFromUrl;

					// The new path joins the audio directory with the file name taken from the
					// URL, and the result of the rename is not checked.
					File file = new File(filePath);
					file.renameTo(new File(newFileName));
					message.mMediaMessage.url = audioFileUrl;
					message.setDownloaded(true);
					fragment.adapter.notifyDataSetChanged();
				}
			});

			// A failed put is only printed, so the JSON may be sent without one of its keys.
			JSONObject msg = new JSONObject();
			try {
				msg.put("url", audioFileUrl);
				msg.put("duration", duration);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// This runs on the callback thread rather than being posted, so it can happen before
			// the posted URL update.
			fragment.sendToXmpp(msg);
		}

	}

}
