package com.ixlavio.global.Youtube;

import android.content.Context;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.Youtube.v5.BackgroundTask;
import com.ixlavio.global.usercache.YoutubeVideoDao;

/**
 * Reads the current user's recently chosen videos (newest first) from the local cache and hands
 * them, as a List of VideoItem, to the callback on the main thread. Starts on construction.
 */
public class RecentVideosTask extends BackgroundTask {

    private static final int MAX_RECENT = 25;

    private final Context context;
    private final SearchCallback callback;

    public RecentVideosTask(Context context, SearchCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        execute();
    }

    @Override
    protected Object doInBackground(Void... params) {
        int userId = OncamApplication.getInstance().getSession().getUserId();
        return YoutubeVideoDao.getInstance(context).getRecentVideos(userId, MAX_RECENT);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) callback.onSearchResults((java.util.List<?>) result);
    }
}
