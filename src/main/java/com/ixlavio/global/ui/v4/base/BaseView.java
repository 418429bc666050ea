package com.ixlavio.global.ui.v4.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the v4 tab views (calls, explore, contacts, profile) shown inside a Sherlock activity
 * (OncamMainActivity). The context must be a SherlockFragmentActivity, or the cast throws
 * ClassCastException; it is kept as context, activity and host.
 * Two ways to build one: init() runs onCreateView, initViews, onViewCreated and setupListeners;
 * onStart() (or start()) runs onLoad then bindListeners, once.
 * (ui.v5.view.BaseView casts its context to XmppActivity, which these hosts are not.)
 */
public class BaseView extends LinearLayout {

	protected Activity context;
	protected Activity activity;
	protected SherlockFragmentActivity host;
	private boolean loaded;

	public BaseView(Context context) {
		super(context);
		this.host = (SherlockFragmentActivity) context;
		this.context = this.activity = host;
		setClickable(true);
	}

	protected void init() {
		onCreateView();
		initViews();
		onViewCreated();
		setupListeners();
	}

	protected void onCreateView() {}
	protected void initViews() {}
	protected void onViewCreated() {}
	protected void setupListeners() {}

	public void start() {
		onStart();
	}

	protected void onStart() {
		if (loaded) {
			return;
		}
		loaded = true;
		onLoad();
		bindListeners();
	}

	protected void onLoad() {}
	protected void bindListeners() {}

	/** true when the view consumed the Back press. */
	public boolean onBackPressed() {
		return false;
	}

	/** Inflates the layout straight into this view as parent. */
	protected void setContentView(int layoutId) {
		getLayoutInflater().inflate(layoutId, this);
	}

	protected LayoutInflater getLayoutInflater() {
		return host.getLayoutInflater();
	}

	protected String getStringRes(int resId) {
		return getResources().getString(resId);
	}

	protected String getString(int resId) {
		return getResources().getString(resId);
	}
}
