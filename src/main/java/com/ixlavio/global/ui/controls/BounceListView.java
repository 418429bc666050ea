/*
 * A ListView that caps vertical overscroll at 30 dp, converted to pixels for the screen density at
 * construction, while leaving the horizontal limit to the framework's value.
 */
package com.ixlavio.global.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BounceListView extends ListView {
	 private static final int OVERSCROLL_DP = 30; // in dp
	 private int overscrollPx;
	 private Context context;
	  
	 public BounceListView(Context context) {
		  super(context);
		  this.context = context;
		  computeOverscrollPx();
	 }
	 public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
		  this.context = context;
		  computeOverscrollPx();
	 }

	 public BounceListView(Context context, AttributeSet attrs) {
		  super(context, attrs);
		  this.context = context;
		  computeOverscrollPx();
	 }
	 
	 /**
	  * Example: density 2.0 gives 60 px and density 1.5 gives 45 px; the int cast truncates any
	  * fraction.
	  */
	 private void computeOverscrollPx() {
		  // convert the overscroll distance from dp to pixels
		  this.overscrollPx = (int) (context.getResources().getDisplayMetrics().density *
		          OVERSCROLL_DP);
	 }
	  
	 @Override
	 protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
	          int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
	          boolean isTouchEvent) {
		  // The framework's maxOverScrollY is replaced by overscrollPx, so the list may scroll
		  // past its top or bottom edge by that many pixels.
		  return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
		          maxOverScrollX, overscrollPx, isTouchEvent);
		  
	 }
}
