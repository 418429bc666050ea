/*
 * Shows one fixed video file from the app's video directory in a full-screen activity locked to
 * landscape, using an OncamVideoFilePlayer as the whole content view. The activity ignores the
 * player's progress, seek, start and initialized events. It closes itself when the player reports
 * that it stopped or hit a fatal error, and also when building the player throws.
 */
package com.ixlavio.global.video.player;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixlavio.global.ui.v4.OncamFragmentBaseActivity;
import com.ixlavio.global.util.CommonUtils;

public class OncamVideoFilePlayerActivity extends OncamFragmentBaseActivity
{

    private OncamVideoFilePlayer oncamVideoFilePlayer = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity is kept in landscape whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Window features must be requested before any content is added, so this and the
        // fullscreen flag come before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The file name is fixed; only the directory comes from CommonUtils.
        String videoFileName = CommonUtils.getVideoFileDirPath() + "/oo.mkv";

        try
        {
            oncamVideoFilePlayer = new OncamVideoFilePlayer(this, videoFileName, true);
            oncamVideoFilePlayer.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {

                // Progress, seek-frame, start and initialized callbacks are left empty. Only the
                // stop and fatal-error callbacks below change the activity.
                @Override
                public void onProgress(long progress)
                {
                }

                @Override
                public void onInitialSeekVideoFrame(OncamTnumbnailImage tnumbnailImage)
                {
                }

                @Override
                public void onSeekVideoFrame(OncamTnumbnailImage tnumbnailImage)
                {
                }

                @Override
                public void onPlayerStopped(OncamVideoFilePlayer player)
                {
                    // The qualified this is needed here; a plain this would refer to the anonymous
                    // listener, which has no finish().
                    OncamVideoFilePlayerActivity.this.finish();
                }

                @Override
                public void onPlayerStarted(OncamVideoFilePlayer player)
                {
                }

                @Override
                public void onPlayerInitialized(OncamVideoFilePlayer player)
                {
                }

                @Override
                public void onPlayerFatalError(OncamVideoFilePlayer player, Exception e)
                {
                    OncamVideoFilePlayerActivity.this.finish();
                }
            });
            // The player object is passed as the content view, so it is itself a View filling the
            // whole window.
            setContentView(oncamVideoFilePlayer);
        }
        catch (Exception e)
        {
            // If building the player throws, no content view is set, so the activity closes
            // instead of staying open with an empty window.
            e.printStackTrace();
            finish();
        }
    }

}
