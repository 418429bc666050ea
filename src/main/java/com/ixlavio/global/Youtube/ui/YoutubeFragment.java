package com.ixlavio.global.Youtube.ui;

import com.ixlavio.global.Youtube.v5.YoutubePlayerFragment;

/**
 * The legacy package's name for the YouTube player fragment (Youtube.v5.YoutubePlayerFragment).
 */
public class YoutubeFragment extends YoutubePlayerFragment {

    public YoutubeFragment() {
    }
}
