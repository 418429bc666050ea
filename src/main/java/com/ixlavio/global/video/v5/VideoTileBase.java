/*
 * A RelativeLayout that inflates the base tile layout and can hold one inner video view, either
 * OncamVideoTile or OncamLocalVideoTile. It forwards isLocal, getUserId, setLocal and enableRender
 * to that view according to its type. Subclasses supply colour, shadow, touch and pause behaviour.
 */
package com.ixlavio.global.video.v5;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;

public class VideoTileBase extends RelativeLayout implements Comparable<VideoTileBase>{

    private Context context;
    protected View videoTile = null;
    protected View getVideoTile() {
	return videoTile;
    }


    /**
     * Adds a view only for ids other than the session user. It relies on the constructor having
     * inflated the layout, so that tile_base_layout can be found.
     */
    protected void createVideoTile(int id) {
	OncamApplication application = OncamApplication.getInstance();
	if (id != application.getSession().getUserId()) {
	    videoTile = new OncamVideoTile(context, id, null);
	    RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.tile_base_layout);
	    baseLayout.addView(videoTile, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    setBackgroundColor(Color.BLACK);
	}
    }

    public VideoTileBase(Context context) {
	super(context);		
	addView(LayoutInflater.from(context).inflate(R.layout.v5_video_tile_base_layout, (ViewGroup)null));
	this.context = context;
    }

    /**
     * Any inner view that is not an OncamVideoTile is cast to OncamLocalVideoTile, so videoTile
     * must be one of these two types.
     */
    protected boolean isLocal() {
	if (videoTile instanceof OncamVideoTile) {
	    OncamVideoTile v = (OncamVideoTile) videoTile;
	    return v.isLocal();
	} else {
	    OncamLocalVideoTile v = (OncamLocalVideoTile) videoTile;
	    return v.isLocal();
	}
    }

    public void insertView(View v) {
	((RelativeLayout)findViewById(R.id.custom_overlay_layout)).addView(v);
    }

    public void insertView(View v, int index) {
	((RelativeLayout)findViewById(R.id.custom_overlay_layout)).addView(v, index);
    }

    /**
     * The base returns 0, and the manager puts this value back into its colour pool, so subclasses
     * should report their real colour.
     */
    protected int getTileColour() {
	return 0;
    }

    protected void rotateTile() {
	boolean isLocal = isLocal();
	if (isLocal) {
	}
    }

    /**
     * Orders tiles by user id only when both inner views have the same type, so ids 7 and 12 give
     * a negative result; mixed types compare as equal.
     */
    @Override
    public int compareTo(VideoTileBase another) {
	if (videoTile instanceof OncamVideoTile && another.getVideoTile() instanceof OncamVideoTile) {
	    return new Integer(((OncamVideoTile)videoTile).getUserId()).compareTo(((OncamVideoTile)another.videoTile).getUserId());
	} else if (videoTile instanceof OncamLocalVideoTile && another.getVideoTile() instanceof OncamLocalVideoTile) {
	    return new Integer(((OncamLocalVideoTile)videoTile).getUserId()).compareTo(((OncamLocalVideoTile)another.videoTile).getUserId());
	} else {
	    return 0;
	}
    }

    protected void toggleShadow(boolean showB_W) {
	// to be implemented by subclass
    }

    protected void onCTouchEvent(int height, MotionEvent motionEvent) {
	// to be implemented by subclass
    }

    /**
     * Only a remote OncamVideoTile has its render state changed.
     */
    protected void enableRender(boolean state) {
	if (videoTile instanceof OncamVideoTile) {
	    ((OncamVideoTile)videoTile).setRenderState(state);
	}
    }

    public Integer getUserId() {
	if (videoTile instanceof OncamVideoTile) {
	    OncamVideoTile v = (OncamVideoTile) videoTile;
	    return v.getUserId();
	} else {
	    OncamLocalVideoTile v = (OncamLocalVideoTile) videoTile;
	    return v.getUserId();
	}
    }
    protected void setLocal(boolean isLocal) {
	if (videoTile instanceof OncamVideoTile) {
	    OncamVideoTile v = (OncamVideoTile) videoTile;
	    v.setLocal(isLocal);
	} else {
	    OncamLocalVideoTile v = (OncamLocalVideoTile) videoTile;
	    v.setLocal(isLocal);
	}
    }
    protected void toggleVideoPauseView(boolean isVisible) {

    }
}
