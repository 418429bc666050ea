package com.ixlavio.global.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the activities that run embedded in an OncamActivityGroup. It keeps the group it is
 * shown in, the request code and launching child it was started for, and the result it set, so the
 * group can hand that result back when the user returns (OncamActivityGroup.deliverResult).
 */
public class ChatRenderer extends Activity {

	private OncamActivityGroup activityGroup;
	private int requestCode = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public OncamActivityGroup getActivityGroup() {
		return activityGroup;
	}

	public void setActivityGroup(OncamActivityGroup group) {
		activityGroup = group;
	}

	/** Stores the request code (-1: none) this one was started for by the launching child. */
	public void setLaunchRequest(int requestCode, Activity launchedFrom) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	// setResult is final in Activity, so the result an embedded child set is read back from the
	// fields Activity keeps it in.
	public int getResultCode() {
		Object code = readActivityField("mResultCode");
		return code instanceof Integer ? (Integer) code : RESULT_CANCELED;
	}

	public Intent getResultData() {
		return (Intent) readActivityField("mResultData");
	}

	private Object readActivityField(String name) {
		try {
			java.lang.reflect.Field f = Activity.class.getDeclaredField(name);
			f.setAccessible(true);
			synchronized (this) {
				return f.get(this);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets the result; an embedded child sets it on the group as well, which owns the task. */
	public void setGroupResult(int resultCode, Intent data) {
		setResult(resultCode, data);
		if (getParent() != null) {
			getParent().setResult(resultCode, data);
		}
	}
}
