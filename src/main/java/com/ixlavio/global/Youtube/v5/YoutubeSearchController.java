/*
 * Runs the YouTube search screen inside a fragment. Each edit of the search field starts a search
 * task, and non-empty results fill the results list. Picking a result switches to a video view,
 * which searches again using that title. Picking from that second list, or from the recent list,
 * hands the video id and title back to the fragment. The `videos` list is shared by the
 * selected-video list and the recent list, so clicks on either index whatever was loaded into it
 * last. The `ignoreTextChange` flag keeps a reset in show() from starting searches.
 */
package com.ixlavio.global.Youtube.v5;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ChinaYoutubeSearchTask;
import com.ixlavio.global.Youtube.RecentVideosTask;
import com.ixlavio.global.Youtube.SearchCallback;
import com.ixlavio.global.Youtube.VideoItem;
import com.ixlavio.global.Youtube.VideoSearchTask;
import com.ixlavio.global.adapters.RecentVideosAdapter;
import com.ixlavio.global.adapters.SearchResultsAdapter;
import com.ixlavio.global.callbacks.ResultCallback;
import com.ixlavio.global.ui.v5.fragments.YoutubeSearchFragment;
import com.ixlavio.global.usercache.YoutubeVideoDao;
import com.ixlavio.global.usercache.YoutubeVideoDto;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drives the YouTube search screen inside the given fragment. `searchVideos` backs the search
 * results; the same `videos` list backs the selected-video results and the recent list.
 */
public class YoutubeSearchController {

    private static final String TAG = YoutubeSearchController.class.getSimpleName();

    /**
     * The fragment supplies the views and also receives goBack() and onVideoSelect() calls.
     */
    private YoutubeSearchFragment fragment;
    /**
     * Set only when the fragment implements ResultCallback. While it is null, showVideo does
     * nothing and close() navigates back instead of calling back.
     */
    private ResultCallback listener;

    /**
     * The three keys below name the Intent extras built on the invitation path of
     * loadRecentVideos.
     */
    public static final String SELECTED_VIDEO_ID_KEY = "selectedVideoRetKey";
    public static final String SELECTED_VIDEO_TITLE_KEY = "selectedVideoTitleRetKey";
    public static final String REQUEST_FROM_KEY = "requestfrom";

    private RelativeLayout searchLayout, videoViewLayout;
    private EditText searchEditText;
    private ListView videoListView;
    private TextView titleTextView;
    private SearchResultsAdapter searchResultsAdapter;
    private ListView searchResultsList;
    private ListView recentListView;
    private RecentVideosAdapter recentVideosAdapter;
    /**
     * The constructor replaces this list. showRecentResults and the recent-videos callback both
     * clear and refill it in place, and each builds a new adapter over it.
     */
    private List<VideoItem> videos = new ArrayList<VideoItem>();
    /**
     * Each non-empty search result replaces this reference. Result clicks index this list, not
     * `videos`.
     */
    private List<VideoItem> searchVideos = new ArrayList<VideoItem>();
    private TextView recentTextView;
    /**
     * Sent as the REQUEST_FROM_KEY extra. It stays -1 unless a caller sets it.
     */
    public int requestFrom = -1;

    /**
     * While true, text edits start no search. afterTextChanged clears it at the first edit that
     * leaves the field non-empty.
     */
    private boolean ignoreTextChange = false;

    public RecentVideosAdapter getRecentAdapter(){
      return   recentVideosAdapter;
    }
    /**
     * Switches from the search layout to the video view. The given title becomes the query that
     * searchSelectedVideo runs with forceRefresh true.
     */
    private void showVideo(String title) {
        Log.ERROR(TAG, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + title);

        if (listener != null) {
            YoutubeViewManager.getInstance().onVideoSearchShown();
            titleTextView.setText(title);
            videoViewLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            searchSelectedVideo(true);
        }


    }

    public void setLayoutHeight(int height) {
    }

    /**
     * Hides both layouts and then ends the screen. With no listener the fragment goes back;
     * otherwise the listener's onComplete fires. The keyboard is hidden either way.
     */
    public void close() {
        Log.TRACE(TAG, "");

        if (videoViewLayout != null) {
            videoViewLayout.setVisibility(View.GONE);
        }
        searchLayout.setVisibility(View.GONE);
        if(listener==null)
        {
            Log.DEBUG(TAG, "finishing activity");
            fragment.goBack();
        }
        else
        {
            Log.DEBUG(TAG, "triggering layout closed callback");
            listener.onComplete();
        }

        UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchEditText);

    }

    /**
     * The action string controls two things: whether state is reset here, and what a click on a
     * recent video does, because it is passed on to loadRecentVideos.
     */
    public void show(String action) {
        Log.TRACE(TAG, "");


        searchLayout.setVisibility(View.VISIBLE);

        // Only this action clears the title, the shared list and both adapters before the search
        // is reset through the view manager.
        if (action != null && action.equalsIgnoreCase("play youtube during call")) {
            if (titleTextView != null) {
                titleTextView.setText("");
            }
            if (videos != null) {
                videos.clear();
            }

            if (recentVideosAdapter != null) {
                recentVideosAdapter.clearVideos();
                recentVideosAdapter.notifyDataSetChanged();
            }

            if (searchResultsAdapter != null) {
                searchResultsAdapter.clear();
                searchResultsAdapter.notifyDataSetChanged();
            }

            // Set before the manager resets, so that text changes during the reset start no
            // search. The next non-empty edit also starts no search, because onTextChanged runs
            // before afterTextChanged clears the flag. For example, after show(), typing "a"
            // searches nothing, and then typing "ab" searches for "ab".
            ignoreTextChange = true;
            YoutubeViewManager.getInstance().resetSearch();
            YoutubeViewManager.getInstance().prepareForSearch();

            if (titleTextView != null) {
                titleTextView.requestFocus();
            }
        }
        // The keyboard appears only when no hardware keyboard is present.
        UiUtils.showSoftKeyboardIfNoHardwareKeyboard(OncamApplication.getContext(), searchEditText);
        loadRecentVideos(action);
    }

    /**
     * True while either the search layout or the video view is visible.
     */
    public boolean isShowing() {
        return searchLayout.getVisibility() == View.VISIBLE || videoViewLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * forceRefresh is passed straight to the task. The text watcher passes false and a title click
     * passes true. The locale check picks which task class runs, and the false argument marks a
     * plain search rather than the selected-video search.
     */
    public void performSearch(boolean forceRefresh) {

        // The text is captured in a final variable so the callback can check whether the field has
        // changed since the search began.
        final String searchText = searchEditText.getText().toString();
        if (searchText == null || searchText.trim().equals("")) {
            // don't do anything when search text is empty
            return;
        }

        final Map<String, String> searchMap = YoutubeViewManager.getInstance().getSearchParams();

        if (CommonUtils.isChinaLocaleToKeep(OncamApplication.getContext())) {
            new ChinaYoutubeSearchTask(OncamApplication.getContext(), forceRefresh, new SearchCallback() {

                @Override
                public void onResult(Object result) {
                    handleSearchResult(result, searchText);
                }
            }, searchText, false,searchMap).start();
        }else{
            new VideoSearchTask(OncamApplication.getContext(), forceRefresh,
                    new SearchCallback() {
                        @Override
                        public void onResult(Object result) {
                            handleSearchResult(result, searchText);
                        }
                    }, searchText, false,searchMap).start();
        }

    }

    /**
     * Runs when a search task reports back. If the field is blank by then, the results are cleared
     * and nothing is shown.
     */
    private void handleSearchResult(Object result, String searchText){
        if (searchEditText != null
                && searchEditText.getText().toString().trim().length() == 0
                && searchResultsAdapter != null) {
            searchResultsAdapter.clear();
            // The notify goes through the list view rather than the adapter.
            searchResultsList.deferNotifyDataSetChanged();

            return;
        }
        // A result for text other than what the field holds now is stale and dropped.
        if (searchEditText != null && !searchEditText.getText().toString().equals(searchText)) {
            return;
        }

        Log.TRACE(TAG, "");

        // result must be a List<VideoItem>. A null or empty list leaves the previously shown
        // results and `searchVideos` untouched.
        List<VideoItem> videos = (List<VideoItem>) result;

        if (videos != null) {
            if (videos.size() > 0) {
                // The adapter is created on the first non-empty result. Later results refill the
                // same adapter and also update its search text and video list.
                if (searchResultsAdapter == null) {
                    Log.TRACE(TAG, "mAdapter is null, creating it");
                    searchResultsAdapter = new SearchResultsAdapter(
                            OncamApplication.getContext(), videos, searchText);
                    searchResultsList.setAdapter(searchResultsAdapter);
                } else {
                    Log.TRACE(TAG, "mAdapter is non-null, updating content in existing");
                    searchResultsAdapter.clear();
                    searchResultsAdapter.addAll(videos);
                    searchResultsAdapter.setSearchText(searchText);
                    searchResultsAdapter.setVideos(videos);
                    searchResultsAdapter.notifyDataSetChanged();
                }
                // searchResultsList clicks index the list now shown.
                searchVideos = videos;
            }
        }

    }
    /**
     * Uses the current title as the query, with the true flag for the selected-video search.
     * Results arrive through showRecentResults into `videos` and videoListView. Each call sets a
     * new click listener that replaces the previous one.
     */
    public void searchSelectedVideo(boolean forceRefresh) {
        final String searchText = titleTextView.getText().toString();

        UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchEditText);
        titleTextView.setText(searchText);

        final Map<String, String> searchMap = YoutubeViewManager.getInstance().getSearchParams();

        if (CommonUtils.isChinaLocaleToKeep(OncamApplication.getContext())) {
            new ChinaYoutubeSearchTask(OncamApplication.getContext(), forceRefresh, new SearchCallback() {

                @Override
                public void onResult(Object result) {
                    showRecentResults(result);
                }
            }, searchText, true,searchMap).start();
        }else{
            new VideoSearchTask(OncamApplication.getContext(), forceRefresh,
                    new SearchCallback() {
                        @Override
                        public void onResult(Object result) {
                            showRecentResults(result);
                        }
                    }, searchText, true,searchMap).start();
        }


        // A click does nothing unless a listener is present.
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.TRACE(TAG, "");

                if (listener != null) {
                    Log.DEBUG(TAG, "triggering callbacks");

                    // The position indexes `videos`, the list wrapped by videoListView's adapter.
                    // The video is saved under the current session user before anything else
                    // happens.
                    VideoItem vItem = videos.get(position);
                    int userId = OncamApplication.getInstance().getSession().getUserId();
                    YoutubeVideoDao youtubeVideoDao = YoutubeVideoDao.getInstance(OncamApplication.getContext());
                    youtubeVideoDao.saveVideoMetadata(YoutubeVideoDto.generateDTO(userId, vItem));

                    // close() runs first, so the listener gets onComplete before onResult. close()
                    // does not clear `videos`, so the reads below still see the clicked item.
                    close();
                    listener.onResult(videos.get(position).VideoId, videos.get(position).Title);
                }
            }
        });

    }

    /**
     * Refills `videos` in place and attaches a fresh adapter to videoListView. The result must be
     * a List<VideoItem>, because addAll throws on null. Each item's title, id and thumbnail URL
     * are logged.
     */
    private void showRecentResults(Object result){

            videos.clear();
        videos.addAll((List<VideoItem>)result);
            recentVideosAdapter = new RecentVideosAdapter(OncamApplication.getContext(), videos);
            videoListView.setAdapter(recentVideosAdapter);
        for (int i = 0; i < videos.size(); i++) {
                Log.INFO(TAG, "========================");
                Log.INFO(TAG, "Title    : " + videos.get(i).Title);
                Log.INFO(TAG, "VideoId  : " + videos.get(i).VideoId);
                Log.INFO(TAG, "Thumbnail: " + videos.get(i).ThumbnailURL);
        }
        Log.INFO(TAG, "Response From Asynchronous task");
    }

    /**
     * Looks its views up through fragment.getView(), so it must be built after the fragment's view
     * exists. Before then, getView() returns null and the lookups throw.
     */
    public YoutubeSearchController(YoutubeSearchFragment fragment) {

        this.fragment = fragment;
        if(fragment instanceof ResultCallback){
            listener = (ResultCallback) fragment;
        }

        searchLayout = (RelativeLayout) fragment.getView().findViewById(R.id.youtubevideolayout);
        videoViewLayout = (RelativeLayout) fragment.getView().findViewById(R.id.youtubevideoviewlayout);
        searchEditText = (EditText) fragment.getView().findViewById(R.id.youtubesearch);
        videoListView = (ListView) fragment.getView().findViewById(R.id.youtubevideoslist);
        titleTextView = (TextView) fragment.getView().findViewById(R.id.youtubevideotitle);
        searchResultsList = (ListView) fragment.getView().findViewById(R.id.youtubevideolist);
        recentListView = (ListView) fragment.getView().findViewById(R.id.recentvideolistview);
        recentTextView = (TextView) fragment.getView().findViewById(R.id.recentTextview);






        // In the China locale the search field hint is switched to a different string.
        if (CommonUtils.isChinaLocaleToKeep(OncamApplication.getContext())) {
            searchEditText.setHint(R.string.search_youku_videos);
        }


        // Tapping the title goes back from the video view to search. It clears `videos` and both
        // adapters, swaps the layouts, re-shows the manager's current view, reruns the field's
        // search with forceRefresh true, and forces the keyboard open.
        if (titleTextView != null) {
            titleTextView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.TRACE(TAG, "");

                            if (videos != null) {
                                videos.clear();
                            }

                            if (searchResultsAdapter != null) {
                                searchResultsAdapter.clear();
                                searchResultsAdapter.notifyDataSetChanged();
                            }

                            videoViewLayout.setVisibility(View.GONE);
                            searchLayout.setVisibility(View.VISIBLE);

                            if (recentVideosAdapter != null) {
                                recentVideosAdapter.clearVideos();
                                recentVideosAdapter.notifyDataSetChanged();
                            }
                            View currentView = YoutubeViewManager.getInstance().getCurrentView();
                            YoutubeViewManager.getInstance().showView(currentView);
                            performSearch(true);

                            if (searchEditText != null) {
                                UiUtils.showSoftKeyboardIfNoHardwareKeyboard(OncamApplication.getContext(), searchEditText, InputMethodManager.SHOW_FORCED);
                            }
                        }
                    }
            );
        }

        videos = new ArrayList<VideoItem>();

        // The watcher both starts searches and tells the view manager about edits. Both are
        // skipped while ignoreTextChange is set.
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.TRACE(TAG, "");
                // This fires on every change, so each keystroke starts a new task. Older results
                // are then dropped in handleSearchResult if the text has moved on.
                if (!ignoreTextChange) {
                    performSearch(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a non-empty text clears the flag. Clearing the field during a reset keeps
                // searches suppressed.
                if (ignoreTextChange) {
                    if (s.length() != 0) {
                        ignoreTextChange = false;
                    }
                } else {
                    YoutubeViewManager.getInstance().onSearchTextChanged();
                }
            }
        });

        searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards clicks that arrive before any non-empty result has been stored.
                if (searchVideos == null || searchVideos.isEmpty()) {
                    return;
                }

                String title = searchVideos.get(position).Title;
                String videoId = searchVideos.get(position).VideoId;

                // The chosen video id is kept as the list view's tag.
                searchResultsList.setTag(videoId);

                showVideo(title);
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Pressing Done with non-blank text skips the results list and goes straight to showVideo,
        // using the typed text as the title. Blank text shows a toast instead. The method returns
        // false, so the action is not consumed and the system's default handling still runs.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (searchEditText.getText().toString().trim().length() > 0)
                        showVideo(v.getText().toString());
                    else
                        Toast.makeText(OncamApplication.getContext(), OncamApplication.getContext().getString(R.string.please_enter_search_keyword), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }
    /**
     * Registers a click handler on the recent list that depends on the action. Only two actions do
     * anything on a click; any other action, including null, ignores clicks. It then asks
     * RecentVideosTask to refill `videos` through the callback.
     */
    public void loadRecentVideos(final String action) {

        recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The invitation path builds an Intent carrying the id, requestFrom and the title,
                // hides the keyboard and hands the Intent to the fragment. It does not close the
                // screen.
                if ("play youtube and send invitation".equalsIgnoreCase(action)) {
                    String videoId = videos.get(position).VideoId;
                    String title = videos.get(position).Title;
                    Log.DEBUG(TAG, "user clicked video id " + videoId + ", with title: " + title);
                    Intent intent = new Intent();
                    intent.putExtra(SELECTED_VIDEO_ID_KEY, videoId);
                    intent.putExtra(REQUEST_FROM_KEY, requestFrom);
                    intent.putExtra(SELECTED_VIDEO_TITLE_KEY, title);

                    UiUtils.hideSoftKeyboard(OncamApplication.getContext(), searchEditText);

                    fragment.onVideoSelect(intent);
                }else if("play youtube during call".equalsIgnoreCase(action)){
                    // The during-call path matches a click in searchSelectedVideo: it saves the
                    // item for the session user, closes the screen and then reports the id and
                    // title.
                    VideoItem vItem = videos.get(position);
                    int userId = OncamApplication.getInstance().getSession().getUserId();
                    YoutubeVideoDao youtubeVideoDao = YoutubeVideoDao.getInstance(OncamApplication.getContext());
                    youtubeVideoDao.saveVideoMetadata(YoutubeVideoDto.generateDTO(userId, vItem));

                    close();
                    listener.onResult(videos.get(position).VideoId, videos.get(position).Title);

                }
            }
        });

        SearchCallback callback = new SearchCallback() {
            @Override
            public void onResult(Object result) {
                // The recent list shares `videos` with videoListView, so this refill also changes
                // what that list's clicks index.
                videos.clear();
                videos.addAll((List<VideoItem>) result);
                // The recent header is shown only when at least one recent video came back.
                if (videos.isEmpty()) {
                    recentTextView.setVisibility(View.GONE);
                } else {
                    recentTextView.setVisibility(View.VISIBLE);
                }
                recentVideosAdapter = new RecentVideosAdapter(OncamApplication.getContext(), videos);
                recentListView.setAdapter(recentVideosAdapter);
            }
        };

        new RecentVideosTask(OncamApplication.getContext(), callback );

    }
}
