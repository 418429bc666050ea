/*
 * A fragment that shows a YouTube search screen for the OncamGoLive activity and passes the chosen
 * video back to it. Its view comes from the base class, or from its own layout when the base
 * returns none. The close and back controls are looked up in onViewCreated and wired in
 * onActivityCreated, which also attaches the fragment to the shared YoutubeController, starts it
 * and shows the search manager. A result arriving through ResultCallback removes the fragment in
 * the go-live container and asks the activity to play the video, and onDestroy releases the
 * controller.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.v5.YoutubeController;
import com.ixlavio.global.Youtube.v5.YoutubeSearchManager;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public class YoutubeSearchFragment extends BaseFragment implements ResultCallback {

    private static final String TAG = YoutubeSearchFragment.class.getSimpleName();
    private static final int REQUEST_CODE = 1;

    private YoutubeSearchManager  youtubeHelper = null;
    private BackClickListener clickListener;
    private ImageView closeImage;
    private TextView backText;
    private DisplayImageOptions imageOptions;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.TRACE(TAG, "");
        // The base class may already supply a view, so the layout is inflated only when it returns
        // null.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {

            view = (ViewGroup) inflater.inflate(R.layout.v5_youtube_search_layout, null);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");
        // The avatar drawable is shown while an image loads, and ic_user_normal is shown for an
        // empty URI or a failed load; images are cached both in memory and on disc.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.ic_user_normal).showImageOnFail(R.drawable.ic_user_normal).cacheInMemory(true).cacheOnDisc(true).build();
        clickListener = new BackClickListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(TAG, "");
        // Both views were found in onViewCreated, which runs before this method, so they are set
        // here; the close and back controls share one listener.
        closeImage.setOnClickListener(clickListener);
        backText.setOnClickListener(clickListener);
        // The manager gets this fragment as its result callback, and the fragment is attached to
        // the controller before start and show are called.
        youtubeHelper = new YoutubeSearchManager(this);
        YoutubeController.attach(YoutubeSearchFragment.this);
        YoutubeController.getInstance().start();
        youtubeHelper.show();
    }



    public YoutubeSearchManager getSearchHelper()
    {
        return youtubeHelper;
    }

    public void goBack() {
        // Uses the activity's back handling, the same action both on-screen controls take.
        getActivity().onBackPressed();
    }

    public void onVideoSelect(Intent data) {
        // Only logs the intent's bundle with a prefix; nothing else is done with the selection
        // here.
        UiUtils.printIntentBundle("PG: onVideoSelect: ",data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeImage = (ImageView)view.findViewById(R.id.closeImageView);
        backText = (TextView)view.findViewById(R.id.backTextView);
    }

    @Override
    public void onResume() {
        Log.TRACE(TAG, "");
        super.onResume();

    }
    /**
     * The fragment enters with translate_top_down and leaves with translate_bottom_up.
     */
    @Override
    public int getEnterAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_top_down;
    }
    @Override
    public int getExitAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_bottom_up;
    }

    @Override
    public void onPause() {
        Log.TRACE(TAG, "");
        super.onPause();
    }
    @Override
    public void onDestroy()
    {
        Log.TRACE(TAG, "");

        super.onDestroy();
        // youtubeHelper is only set in onActivityCreated, so hide is guarded for a fragment
        // destroyed before that point.
        YoutubeController.release();
        if (youtubeHelper != null)	{
            youtubeHelper.hide();
        }
    }

    @Override
    public void onResult(String videoId, String title) {
        FragmentManager fragManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        // Removes whatever fragment currently fills gotoliveFrameLayout, then passes the chosen
        // video's id and title on to the activity.
        Fragment currentFragment = fragManager.findFragmentById(R.id.gotoliveFrameLayout);
        fragTransaction.remove(currentFragment);
        fragTransaction.commit();
        // The video plays only while the activity instance exists and is not finishing; otherwise
        // the fragment is still removed and the selection is dropped.
        if(OncamGoLive.getInstance2()!=null && !OncamGoLive.getInstance2().isFinishing())
        OncamGoLive.getInstance2().playYoutube(videoId, title);
    }

    @Override
    public void onComplete() {
        // Completion only traces; the screen closes through onResult instead.
        Log.TRACE(TAG, "");

    }
    private class BackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {

            // Both ids trigger the same back press, and clicks from any other view are ignored.
            switch (v.getId()) {

                case R.id.closeImageView:
                    getActivity().onBackPressed();
                    break;

                case R.id.backTextView:
                    getActivity().onBackPressed();
                    break;
            }
        }
    }
}
