package com.ixlavio.global.Youtube.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A still of the shared video in the player's place. setThumbnailState hands it a state to fill
 * (the video's thumbnail URL); the listener hears onReady once the view exists, and the state's
 * screenshot or URL and layout are shown when applied with showState.
 */
public class ThumbnailView extends Fragment {

    public interface OnReadyListener {
        void onReady();
    }

    private RelativeLayout.LayoutParams layoutParams;
    private String videoId;
    private YoutubeThumbnailState state;
    private OnReadyListener readyListener;
    private ImageView imageView;

    public ThumbnailView() {
    }

    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
        if (imageView != null && layoutParams != null) imageView.setLayoutParams(layoutParams);
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    /** Fills state with this video's thumbnail; listener hears onReady now if the view exists, else when it does. */
    public void setThumbnailState(YoutubeThumbnailState state, OnReadyListener listener) {
        this.state = state;
        this.readyListener = listener;
        if (state != null && state.getThumbnailUrl() == null && videoId != null) {
            state.setThumbnailUrl("http://img.youtube.com/vi/" + videoId + "/0.jpg");
        }
        if (state != null && state.getLayoutParams() == null) state.setLayoutParams(layoutParams);
        if (imageView != null) notifyReady();
    }

    /** Shows the state's screenshot (or its thumbnail URL) at the state's place. */
    public void showState() {
        if (imageView == null || state == null) return;
        if (state.getLayoutParams() != null) imageView.setLayoutParams(state.getLayoutParams());
        if (state.getScreenshot() != null) imageView.setImageBitmap(state.getScreenshot());
        else if (state.getThumbnailUrl() != null) ImageLoader.getInstance().displayImage(state.getThumbnailUrl(), imageView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (layoutParams != null) imageView.setLayoutParams(layoutParams);
        if (videoId != null) {
            ImageLoader.getInstance().displayImage("http://img.youtube.com/vi/" + videoId + "/0.jpg", imageView);
        }
        return imageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (state != null) notifyReady();
    }

    @Override
    public void onDestroyView() {
        imageView = null;
        super.onDestroyView();
    }

    private void notifyReady() {
        showState();
        if (readyListener != null) readyListener.onReady();
    }
}
