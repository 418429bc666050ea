/*
 * Builds the thumbnail UI pieces. createThumbnailView sizes and places a ThumbnailView inside a
 * RelativeLayout from a ThumbnailParams. addThumbnailFragment adds a VideoThumbnailFragment for
 * one video id to a container view under a fixed tag.
 */
package com.ixlavio.global.Youtube;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.RelativeLayout;

import com.ixlavio.global.Youtube.ui.ThumbnailView;
import com.ixlavio.global.Youtube.ui.VideoThumbnailFragment;

public class ThumbnailFactory {
    private static final String TAG = ThumbnailFactory.class.getSimpleName();

    /**
     * Size and position values passed straight into RelativeLayout.LayoutParams, so they are
     * pixels. The no-argument form gives a 100 by 100 box at the container's top-left corner.
     */
    public static class ThumbnailParams {
        public int marginLeft;
        public int marginTop;
        public int width;
        public int height;

        public ThumbnailParams() {
            this.marginLeft = 0;
            this.marginTop = 0;
            this.width = 100;
            this.height = 100;
        }
        public ThumbnailParams(int marginLeft, int marginTop, int width, int height) {
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.width = width;
            this.height = height;
        }
    }
    
    public static ThumbnailView createThumbnailView(ThumbnailParams params){
    	ThumbnailView thumbnailView = new ThumbnailView();
    	RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(params.width, params.height);
    	// Only the left and top margins place the view. Right and bottom stay zero, so width and
    	// height alone decide its extent.
    	imageParams.setMargins(params.marginLeft, params.marginTop, 0, 0);  //left, top, right, bottom
    	thumbnailView.setLayoutParams(imageParams);
    	return thumbnailView;
    }
    
    private static final String FRAGMENT_TAG = "temporary_thumbnail";

    public static VideoThumbnailFragment addThumbnailFragment(int viewContainerId,
                                                             FragmentManager fragmentManager,
                                                             String videoId) {
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        VideoThumbnailFragment fragment = new VideoThumbnailFragment();
        fragment.setVideoId(videoId);
        fragmentTransaction.add(viewContainerId, fragment, FRAGMENT_TAG);
        // commit only schedules the transaction, so the fragment returned here may not be attached
        // to its container yet.
        fragmentTransaction.commit();
        return fragment;
    }

}
