/*
 * Callbacks for a StringRecord being added, updated or removed, and for a call being joined or
 * ended.
 */
package com.ixlavio.global.base;

public interface RecordListener {
	public void onRecordAdded(final StringRecord record);

	public void onRecordUpdated(final StringRecord record);

	public void onRecordRemoved(final StringRecord record);

	public void onCallJoined(final StringRecord record);

	public void onCallEnded(final StringRecord record);
}
