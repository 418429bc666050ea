package com.ixlavio.global.ui.controls;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;

/**
 * Takes part in a gesture only when it starts on a comment row (comment_layout_base); any other
 * touch passes through. A leftward horizontal swipe that starts on a comment opens the chat.
 */
public class GoLiveChatListView extends ListView
{
	private static final int TOUCH_TAG_KEY = 969123;
	
	private boolean horizontalSwipeAllowed = true;
	private boolean touchStartedOnComment = false;
	private Point touchDownPoint = null;
	
	public GoLiveChatListView(Context context)
	{
		super(context);
	}

	public GoLiveChatListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public GoLiveChatListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) 
	{
		boolean handled_intercept = true;
		
        // Raw screen coordinates are used because findCommentLayoutAt compares against
        // getLocationOnScreen.
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        
        switch (event.getAction() ) 
        {
			// Decided once per gesture on ACTION_DOWN; later events reuse the flag.
			case MotionEvent.ACTION_DOWN:
				// reset our comment box status
				touchStartedOnComment = false;
				View commentLayout = findCommentLayoutAt(GoLiveChatListView.this, x, y);
				
				if ( commentLayout != null ) 
				{
					if ( commentLayout.getId() == R.id.comment_layout_base )
						touchStartedOnComment = true;
				}
		}
        
        // Returns true whatever the superclass decides, so a comment gesture goes to this list's
        // onTouchEvent rather than to the row's children.
        if ( touchStartedOnComment ) 
        {
        	// leave default behavior intact for comment text view
        	// allows user to scroll up and down as normal
        	super.onInterceptTouchEvent(event);
        } 
        else 
        {
        	// Children receive the touch.
        	handled_intercept = false;
        }
        
        return handled_intercept;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled_touch = true;
		
		// determine if this is a horizontal swipe
        // (helps us from mis-interpreting a classical vertical scroll)
        switch ( event.getAction() ) 
        {
        case MotionEvent.ACTION_DOWN:
            horizontalSwipeAllowed = true;
            touchDownPoint = new Point((int)event.getX(), (int)event.getY());
            break;
                    
        case MotionEvent.ACTION_MOVE:
            /*
             * only a movement that is more horizontal than vertical and longer than 10 pixels counts,
             * and only once per gesture
             */
            if ( horizontalSwipeAllowed &&
            	Math.abs(touchDownPoint.x - (int)event.getX()) > 10 &&
                Math.abs(touchDownPoint.x - (int)event.getX()) > Math.abs(touchDownPoint.y - (int)event.getY()) ) 
            {
                    // a leftward swipe that started on a comment opens the chat
                    horizontalSwipeAllowed = false;
                    
                    // A positive difference means the finger moved left.
                    if ( touchDownPoint.x - (int)event.getX() > 0 )
                	{
                    	if ( touchStartedOnComment && 
                    		 (OncamGoLive.getInstance2() != null) )
                    	{
                    		OncamGoLive.getInstance2().onChatOpen();
                    	}
                	}
            } 
            break;
        }
        
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered to this
        // view.
        if ( touchStartedOnComment ) 
        {
        	// leave default behavior intact for comment text view
        	// allows user to scroll up and down as normal
        	super.onTouchEvent(event);
        } 
        else 
        {
        	// let the touch pass through
        	handled_touch = false;
        }
        
        return handled_touch;
    }
	
	/**
	 * Depth-first search for a comment_layout_base whose screen bounds strictly contain (x, y);
	 * points on the edge miss. A match inside a nested group is returned only if shown, and a
	 * matching view's own children are not searched.
	 */
	private View findCommentLayoutAt(ViewGroup viewGroup, int x, int y)
    {
		// find comment_layout_base in ListViewItem
        for ( int i = 0; i < viewGroup.getChildCount(); ++i ) 
        {
            //
            // get each child view
            //
            View child = viewGroup.getChildAt(i);
            
            if ( child.getId() == R.id.comment_layout_base ) 
            {
	            // get coordinates of child view
	            int [] location = new int[2];
	            child.getLocationOnScreen(location);
	            
	            int w = child.getWidth();
	            int h = child.getHeight();
	            
	            int minx = location[0];
	            int miny = location[1];
	            int maxx = minx+w;
	            int maxy = miny+h;
	            
	            if ( x > minx && x < maxx && y > miny && y < maxy ) 
	            {
	            	return child;
	            }
            }
            else
            {
            	if ( child instanceof ViewGroup )
            	{
            		child = findCommentLayoutAt((ViewGroup)child, x, y);
            		
            		if ( child != null && child.isShown() )
            		{
            			return child;
            		}
            	}
            }
        }
        
        // nothing found
        return null;
    }
}
