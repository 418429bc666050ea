/*
 * Hosts child activities inside one ViewFlipper: each is started through a LocalActivityManager
 * and its decor view is added as a new flipper page. Forward launches push the child onto a
 * NavigationHistory stack and slide in from the right. Back launches slide from the left, remove
 * the previous page and hand the left child's pending result to the revealed child. onBackPressed
 * pops history and relaunches that entry as a back step, falling back to the parent or default
 * behaviour when history is empty. The static helpers all go through startInManagerAt with the
 * manager from getEmbeddedManager.
 */
package com.ixlavio.global.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ViewFlipper;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.util.NavigationHistory;
import com.ixlavio.global.util.ViewHelper;

/** ViewFlipper activity group which displays each activity in a flipper view, adding
 * and removing child activities by e.g. slide animation, so maintaining navigation history.
 * Includes convenience methods for launching activities within an OncamActivityGroup
 */

public class OncamActivityGroup extends Activity {

	/**
	 * Children pushed on forward launches, each with its intent and view, and popped by
	 * onBackPressed.
	 */
	NavigationHistory history = new NavigationHistory();
	/**
	 * Created in onCreate as the content view; each child's decor view is one page, with the
	 * newest added last.
	 */
	ViewFlipper viewFlipper;
	
	@Override
	public void onBackPressed() {
		// A non-null entry means there is an earlier page; it is relaunched with isBack true so
		// the current page is removed rather than recorded again.
		NavigationHistory.HistoryEntry he = history.popActivityFromHistoryStack();
		if (he != null) {
			OncamActivityGroup.launchEmbedded(this, he.activity.getIntent().getComponent().getClassName(), he.intent, true);
		} else if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Forwards the result stored on the child being left (parentChild) to the newly shown child.
	 * This happens only when parentChild was launched with a request code other than -1, that is
	 * through startForResult. Both must be ChatRenderer instances; a failed cast goes to
	 * exceptionTrap.
	 */
	private static void deliverResult(OncamActivityGroup parent, Activity child, Activity parentChild) {
		try {
			ChatRenderer cr = (ChatRenderer)child;
			ChatRenderer pc = (ChatRenderer)parentChild;
			if (-1 != pc.getRequestCode()) {
				cr.onActivityResult(pc.getRequestCode(), pc.getResultCode(), pc.getResultData());
			}
		} catch (Exception e) {
			OncamApplication.exceptionTrap(e);
		}
	}

	public void onCreate(Bundle b) {
		super.onCreate(b);
		viewFlipper = new ViewFlipper(this);
		setContentView(viewFlipper);
		// Routes the launch intent through onNewIntent, so an initial embedded child starts the
		// same way later ones do.
		onNewIntent(getIntent());
	}
	
	public LocalActivityManager getEmbeddedManager() {
		return null;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Both extras are needed: embedId names the child in the manager, and embed carries the
		// child's own Intent.
		if (intent.hasExtra("embed") && intent.hasExtra("embedId")) {
			OncamActivityGroup.startEmbedded(this, intent.getStringExtra("embedId"), (Intent)intent.getParcelableExtra("embed"));
		}
	}
	
	public static void startEmbedded(OncamActivityGroup thiz, String embedId, Intent child) {
		OncamActivityGroup.startInManager(thiz.getEmbeddedManager(), thiz, embedId, child, false);
	}
	
	public static void launchEmbedded(OncamActivityGroup thiz, String embedId, Intent child, boolean isBack) {
		OncamActivityGroup.startInManager(thiz.getEmbeddedManager(), thiz, embedId, child, isBack);
	}
	
	/**
	 * A renderer not hosted in a group starts the intent as an ordinary activity.
	 */
	public static void startActivityInGroup(ChatRenderer thiz, String embedId, Intent child, boolean removeChild) {
		OncamActivityGroup oag = thiz.getActivityGroup();
		if (oag != null) {
			OncamActivityGroup.startInManager(oag.getEmbeddedManager(), oag, embedId, child, removeChild);
		} else {
			thiz.startActivity(child);
		}
	}
	
	private static void startInManager(LocalActivityManager lam, OncamActivityGroup thiz, String embedId, Intent child, boolean removeChild) {
		// -1 marks a launch without a request code, which deliverResult later skips.
		OncamActivityGroup.startInManagerAt(lam, thiz, embedId, child, -1, removeChild);
	}
	
	private static void startInManagerAt(LocalActivityManager lam, OncamActivityGroup thiz, String embedId, Intent child, int requestCode, boolean removeChild) {
		try {
			child.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Read before startActivity switches the current activity, so it still refers to the
			// page being left.
			Activity parentChild = lam.getCurrentActivity();
			Window win = lam.startActivity(embedId, child);
			ChatRenderer cr = (ChatRenderer)win.getContext();
			View v = win.getDecorView();
			View oldView = null;
			if (thiz.viewFlipper.getChildCount() > 0) {
				oldView = thiz.viewFlipper.getChildAt(thiz.viewFlipper.getChildCount() - 1);
			}
			if (null != v) {
				v.setDrawingCacheEnabled(false);
			}
			if (null != oldView) {
				oldView.setDrawingCacheEnabled(true);
			}
			// The decor view must have no parent before addView, or the framework throws.
			ViewHelper.detachFromParent(v);
			thiz.viewFlipper.addView(v);
			cr.setActivityGroup(thiz);
			// Forward path: the child is recorded in history and stores the request code and the
			// activity it came from, so its result can be delivered on the way back.
			if (!removeChild) {
				thiz.history.pushActivityToHistoryStack(cr, child, v);
				thiz.viewFlipper.setInAnimation(ViewHelper.inAnimationFromRight());
				thiz.viewFlipper.setOutAnimation(ViewHelper.outAnimationToRight());
				thiz.viewFlipper.showNext();
				cr.setLaunchRequest(requestCode, parentChild);
			} else {
				// Back path: after sliding to the new page, the old last page is removed so the
				// flipper does not grow with each back step, and the left child's result is passed
				// on.
				thiz.viewFlipper.setInAnimation(ViewHelper.inAnimationFromLeft());
				thiz.viewFlipper.setOutAnimation(ViewHelper.outAnimationToLeft());
				thiz.viewFlipper.showNext();
				if (oldView != null) {
					thiz.viewFlipper.removeView(oldView);
				}
				if (parentChild != null) {
					OncamActivityGroup.deliverResult(thiz, cr, parentChild);
				}
			}
		} catch (Exception e) {
			OncamApplication.exceptionTrap(e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void onChildActivityResult(ChatRenderer child, int requestCode, Intent data) {
	}
	
	public static void startForResult(OncamActivityGroup thiz, Intent child, int requestCode) {
		// The target class name doubles as the embed id, the same way onBackPressed relaunches
		// history entries.
		OncamActivityGroup.startInManagerAt(thiz.getEmbeddedManager(), thiz, child.getComponent().getClassName(), child, requestCode, false);
	}
}
