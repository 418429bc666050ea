package com.ixlavio.global.ui.v4.fragments.chat;

/**
 * Base of the group chat room's message adapter: AudioChatBaseFragment's MessageAdapter (the
 * message removal helpers over the fragment's message list) bound to the fragment given.
 */
public abstract class ChatAdapter extends AudioChatBaseFragment.MessageAdapter {

	protected ChatAdapter(AudioChatBaseFragment fragment) {
		fragment.super();
	}
}
