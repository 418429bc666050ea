/*
 * A LinearLayout base for screens hosted by an XmppActivity. Each constructor takes the shared
 * "_xmpp" network thread and the application instance, and casts the Context to XmppActivity.
 * Subclasses inflate into themselves with setContentView and override the hooks.
 */
package com.ixlavio.global.ui.v5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.base.XmppActivity;
import com.ixlavio.global.util.AsyncNetworkThread;

public class BaseView extends LinearLayout {

	protected AsyncNetworkThread networkThread;
	
	protected XmppActivity host;
	protected OncamApplication app;
	
	public BaseView(Context context) {
		super(context);
		networkThread = AsyncNetworkThread.getInstance("_xmpp");
		this.init(context);
	}
	
	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		networkThread = AsyncNetworkThread.getInstance("_xmpp");
		this.init(context);
	}
	
	private void init(Context context) {
		
		app = OncamApplication.getInstance();
		
		// The cast throws ClassCastException if the view is created with a context that is not an
		// XmppActivity.
		host = (XmppActivity)context;
		this.setClickable(true);
	}
	
	/**
	 * Runs the onStart hook and then the onLoad hook, always in that order.
	 */
	public void start() {
		this.onStart();
		this.onLoad();
	}
	
	protected void onStart() {}
	protected void onLoad() {}
	
	public void onStop() {}
	
	public boolean hasPendingWork() {
		return false;
	}

	protected void setContentView(int layoutId) {
		LayoutInflater inflater = host.getLayoutInflater();
		inflater.inflate(layoutId, this);
	}
	
	protected String getStringRes(int resId) {
		return this.getResources().getString(resId);
	}
	
	protected LayoutInflater getLayoutInflater() {
		return host.getLayoutInflater();
	}
}
