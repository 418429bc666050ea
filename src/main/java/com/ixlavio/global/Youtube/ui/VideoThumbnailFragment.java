/*
 * Builds a RelativeLayout whose background becomes a video's YouTube thumbnail, or plain red when
 * no video id was set. The setters store values that onCreateView reads once, so they have to be
 * called before the view is created. The image loads asynchronously and is applied in the loader's
 * completion callback. The layout is returned invisible, so the host decides when it shows.
 */
package com.ixlavio.global.Youtube.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;

public class VideoThumbnailFragment extends Fragment {

    private static final String TAG = VideoThumbnailFragment.class.getSimpleName();

    private String videoId;
    private ViewGroup.MarginLayoutParams layoutParams;
    private View.OnClickListener clickListener;

    /**
     * Stored only for onCreateView; a change after the view exists has no effect.
     */
    public void setLayoutParams(
            ViewGroup.MarginLayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final RelativeLayout thumbnailLayout = new RelativeLayout(getActivity());

        if (layoutParams != null) {
            thumbnailLayout.setLayoutParams(layoutParams);
        }

        // A missing id gives a solid red background and no image request.
        if (videoId == null) {
            Log.WARNING(TAG, "no videoId, displaying red thumbnail");
            thumbnailLayout.setBackgroundColor(Color.RED);
        } else {
            String imageUrl = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
            // The thumbnail URL is built from the video id. The background is set only when
            // loading completes, so the layout has no image until then, or at all if loading
            // fails.
            ImageLoader.getInstance().loadImage(imageUrl, CommonUtils.getStandartAvatarOptions(), new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {

                    // setBackground exists from API 16; older devices use setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                        thumbnailLayout.setBackground(new BitmapDrawable(thumbnailLayout.getResources(), loadedImage));
                    } else {
                        thumbnailLayout.setBackgroundDrawable(new BitmapDrawable(thumbnailLayout.getResources(), loadedImage));
                    }
                }
            });
        }

        thumbnailLayout.setOnClickListener(clickListener);
        // Returned invisible; whoever hosts the fragment must make it visible.
        thumbnailLayout.setVisibility(View.INVISIBLE);
        return thumbnailLayout;
    }
}
