/*
 * Records whether a dialog is showing, by being registered as a dialog's show and dismiss
 * listener: onShow sets the flag, onDismiss clears it and isShowing reads it. The flag starts
 * false, and the single lazily created instance shares one flag across every dialog it is attached
 * to.
 */
package com.ixlavio.global.ui.v5;

import android.content.DialogInterface;

public class DialogVisibilityTracker implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
	
	private static DialogVisibilityTracker instance;
	
	private boolean showing;
					
	private DialogVisibilityTracker() {
		
		this.showing = false;		
	}
	
	public static DialogVisibilityTracker getInstance() {
		
		if (instance == null) {
			
			synchronized (DialogVisibilityTracker.class) {
				
				instance = new DialogVisibilityTracker();
			}		
		}
		
		return instance;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		showing = false;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		
		showing = true;
	}	
	
	public boolean isShowing() {
		
		return showing;
	}
}
