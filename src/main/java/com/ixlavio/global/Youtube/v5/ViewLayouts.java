/*
 * Builds a YoutubePlayerFragment placed by a plain rectangle. Width and height become
 * RelativeLayout params, and x and y become the left and top margins, so the fragment sits at that
 * offset inside a RelativeLayout parent.
 */
package com.ixlavio.global.Youtube.v5;

import android.widget.RelativeLayout;

public class ViewLayouts {

    static public class LayoutBounds {
        public int x;
        public int y;
        public int width;
        public int height;

        /**
         * The default box is 100 by 100 at the origin.
         */
        public LayoutBounds() {
            this.x = 0;
            this.y = 0;
            this.width = 100;
            this.height = 100;
        }

        public LayoutBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    static public YoutubePlayerFragment createPlayerFragment(LayoutBounds bounds) {

        YoutubePlayerFragment youtubePlayerFragment = new YoutubePlayerFragment();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width, bounds.height);

        // The right and bottom margins are zero. For example, bounds (20, 40, 300, 200) gives a
        // 300 by 200 view, 20 from the left and 40 from the top, in the raw pixel units that
        // LayoutParams takes.
        layoutParams.setMargins(bounds.x, bounds.y, 0, 0);
        youtubePlayerFragment.setLayoutParams(layoutParams);
        return youtubePlayerFragment;
    }
}
