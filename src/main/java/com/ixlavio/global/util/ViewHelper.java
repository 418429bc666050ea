/*
 * Static view helpers: slide-in and slide-out animations built from the application context, a
 * walk up a view's parents to its window's decor view, and removal of a view from its parent.
 */
package com.ixlavio.global.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixlavio.global.OncamApplication;

public final class ViewHelper {
        
    /**
     * AnimationUtils builds a new Animation on each call, so the four getters hand out separate
     * objects that can run on different views at once.
     */
    public static Animation inAnimationFromLeft() {
    	return AnimationUtils.makeInAnimation(OncamApplication.getInstance(), true);
    }
    
    public static Animation inAnimationFromRight() {
    	return AnimationUtils.makeInAnimation(OncamApplication.getInstance(), false);
    }
    
    public static Animation outAnimationToLeft() {
        return AnimationUtils.makeOutAnimation(OncamApplication.getInstance(), true);
    }
    
    public static Animation outAnimationToRight() {
        return AnimationUtils.makeOutAnimation(OncamApplication.getInstance(), false);
    }
    
    public static ViewGroup findDecorChild(Window parent, View view) {

        View decorChild = view;
        // The loop climbs one parent per pass and ends either at the window's decor view or at a
        // parent that is not a View, which sets decorChild to null; the method returns the decor
        // view itself, or null when the view is not inside this window's decor.
        while (decorChild != null &&
               decorChild != parent.getDecorView()) {
            decorChild = decorChild.getParent() instanceof View
                    ? (View) decorChild.getParent() : null;
        }
        return (ViewGroup) decorChild;
    }
    
    public static View getFirstChildOfDecor(Window parent, View view) {
    	View firstChild = view;
    	try {
    		// Any exception here, including the NullPointerException raised when findDecorChild
    		// returns null, leaves firstChild as the view that was passed in.
    		firstChild = ViewHelper.findDecorChild(parent, view).getChildAt(0);
    	} catch (Exception e) {
    	}
    	return firstChild;
    }
    
    public static View detachFromParent(View view) {

        // The parent is cast to ViewGroup before removal; a null view or a view with no parent is
        // returned unchanged.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
    
    
}
