/*
 * Drives a video search panel inside a host activity: it looks up its views by id, wires
 * listeners, and runs search tasks whose callbacks fill list adapters. Each change to the search
 * box text starts search(false), and onSearchResults drops responses whose query no longer matches
 * the box before updating the typed-search adapter and searchVideos. Choosing a typed result or
 * pressing Done goes through playVideo, which either launches YoutubeVideoList for a result or
 * switches to the title view and runs loadVideoList, depending on whether the activity implements
 * ResultCallback. The videos list is shared by title searches and recent-video loads, and click
 * handlers on both result lists index into it. close ends the panel by finishing the activity or
 * by calling onComplete on the callback.
 */
package com.ixlavio.global.Youtube.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ixlavio.global.usercache.YoutubeVideoDao;
import com.ixlavio.global.usercache.YoutubeVideoDto;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YoutubeSearchLayout {

    /**
     * Intent extra key under which loadRecentVideos returns the chosen video id with RESULT_OK.
     */
    public static final String selectedVideoKey = "selectedVideoRetKey";

    public static final String selectedVideoTitleKey = "selectedVideoTitleRetKey";

    /**
     * Extra key for requestFrom, sent to YoutubeVideoList in playVideo and returned in the
     * recent-video result intent.
     */
    public static final String requestFromKey = "requestfrom";

    /**
     * Passed through unchanged in both intents; stays -1 unless code outside this class assigns
     * it.
     */
    public int requestFrom = -1;

    private EditText searchBox;

    private Activity activity;

    /**
     * Set only when the activity implements ResultCallback; null selects the standalone path,
     * where playVideo starts an activity and close finishes this one.
     */
    private ResultCallback callback;

    /**
     * Filled by both onTitleSearchResults and the recent-videos response, and wrapped by every
     * RecentVideosAdapter made here, so clicks on videosList and recentVideoList both read
     * positions from it.
     */
    private List<VideoItem> videos;

    /**
     * Starts empty so typed-result clicks before any response do nothing; each non-empty response
     * replaces it with the same list object handed to the adapter.
     */
    private List<VideoItem> searchVideos = new ArrayList<>();

    private SearchResultsAdapter searchAdapter;

    /**
     * Returned by getResultAdapter; replaced with a new adapter on each title search or
     * recent-video load rather than updated.
     */
    private RecentVideosAdapter resultAdapter;

    private RelativeLayout videoLayout;

    private RelativeLayout videoViewLayout; // Shows the videos found for the selected title

    private ImageView backButton, cancelButton; // back returns to the search and searches again

    private ListView videosList; // shows the list of videos for the selected title

    private TextView videoTitle; // shows the title that was searched for

    private ListView videoListView; // shows results of the typed search

    private ListView recentVideoList;

    private static final String logTag = YoutubeSearchLayout.class.getSimpleName();

    /**
     * The activity layout must contain the ids looked up below: searchBox, cancelButton, the two
     * layouts and the list views are used without null checks, while backButton and videoTitle are
     * optional.
     */
    public YoutubeSearchLayout(Activity activity) {
        videos = new ArrayList<>();
        this.activity = activity;
        if (activity instanceof ResultCallback) {
            callback = (ResultCallback)activity;
        }
        videoLayout = (RelativeLayout)this.activity.findViewById(R.id.youtubevideolayout);
        videoViewLayout = (RelativeLayout)this.activity.findViewById(R.id.youtubevideoviewlayout);
        searchBox = (EditText)this.activity.findViewById(R.id.youtubesearch);
        cancelButton = (ImageView)this.activity.findViewById(R.id.youtubelistcancel);
        backButton = (ImageView)this.activity.findViewById(R.id.youtubelistback);

        videosList = (ListView)this.activity.findViewById(R.id.youtubevideoslist);

        videoTitle = (TextView)this.activity.findViewById(R.id.youtubevideotitle);
        videoListView = (ListView)this.activity.findViewById(R.id.youtubevideolist);
        recentVideoList = (ListView)this.activity.findViewById(R.id.recentvideolistview);
        // In the China locale the hint changes and search and loadVideoList use
        // ChinaYoutubeSearchTask instead of VideoSearchTask.
        if (CommonUtils.isChinaLocaleToKeep(this.activity)) {
            searchBox.setHint(R.string.search_youku_videos);
        }
        cancelButton.setVisibility(View.VISIBLE);

        // Returns from title results to the typed search: empties the title results, swaps the two
        // layouts, has YoutubeManager2 show its current view again, then reruns the box's query
        // with isBackpageRequest true.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.TRACE(logTag, "");

                    if (videos != null) {
                        videos.clear();
                    }

                    if (searchAdapter != null) {
                        searchAdapter.clear();
                        searchAdapter.notifyDataSetChanged();
                    }
                    videoViewLayout.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);

                    if (resultAdapter != null) {
                        resultAdapter.reset();
                        resultAdapter.notifyDataSetChanged();
                    }

                    View currentView = YoutubeManager2.getInstance().getCurrentView();
                    YoutubeManager2.getInstance().showView(currentView);

                    search(true);

                    if (searchBox != null) {
                        UiUtils.showSoftKeyboardIfNoHardwareKeyboard(YoutubeSearchLayout.this.activity,
                                searchBox, 2);
                    }
                }
            });
        }

        // Tapping the title behaves exactly like the back button.
        if (videoTitle != null) {
            videoTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.TRACE(logTag, "");

                    if (videos != null) {
                        videos.clear();
                    }

                    if (searchAdapter != null) {
                        searchAdapter.clear();
                        searchAdapter.notifyDataSetChanged();
                    }
                    videoViewLayout.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);

                    if (resultAdapter != null) {
                        resultAdapter.reset();
                        resultAdapter.notifyDataSetChanged();
                    }

                    View currentView = YoutubeManager2.getInstance().getCurrentView();
                    YoutubeManager2.getInstance().showView(currentView);

                    search(true);

                    if (searchBox != null) {
                        UiUtils.showSoftKeyboardIfNoHardwareKeyboard(YoutubeSearchLayout.this.activity,
                                searchBox, 2);
                    }
                }
            });
        }
        videos = new ArrayList<>();
        // Every keystroke starts a new search task; responses can arrive out of order, so
        // onSearchResults compares each one against the box text.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.TRACE(logTag, "");
                search(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                YoutubeManager2.getInstance().onSearchTextChanged();
            }
        });

        // Item positions here come from searchAdapter, whose list searchVideos points to after
        // each non-empty response.
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // searchVideos holds the typed-search results. A click position is only
                // valid while searchVideos holds the list that view is showing.
                if (searchVideos != null && !searchVideos.isEmpty()) {

                    // The id is kept as the list view's tag so select(-1) can clear it; playVideo
                    // gets only the title and searches by it again.
                    String title = searchVideos.get(position).Title;
                    String videoId = searchVideos.get(position).VideoId;

                    videoListView.setTag(videoId);

                    playVideo(title);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(logTag, "User clicked to close youtube search layout");
                close();
            }
        });

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                cancelButton.setVisibility(View.VISIBLE);
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; returning false lets the TextView apply its
                // default Done handling after this.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (searchBox.getText().toString().trim().length() > 0) {
                        // The trim check only tests for blank input; the untrimmed text goes to
                        // playVideo, so " cats " is searched with its spaces.
                        playVideo(v.getText().toString());
                    } else {
                        Toast
                                .makeText(
                                        YoutubeSearchLayout.this.activity,
                                        YoutubeSearchLayout.this.activity
                                                .getString(R.string.please_enter_search_keyword),
                                        Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });
    }
    
    public RecentVideosAdapter getResultAdapter() {
        return this.resultAdapter;
    }

    /**
     * Without a callback the title goes to YoutubeVideoList for a result; with one the panel
     * switches in place to the title view and starts a title search through loadVideoList.
     */
    private void playVideo(String title) {
        Log.ERROR(logTag, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + title);
        if (callback == null) {
            Intent intent = new Intent(activity, YoutubeVideoList.class);
            intent.putExtra("title", title);
            intent.putExtra(requestFromKey, requestFrom);
            activity.startActivityForResult(intent, YoutubeVideoList.REQUEST_SELECT_VIDEO);
        } else {
            // The title is written to videoTitle before loadVideoList, which reads it back as the
            // search text.
            YoutubeManager2.getInstance().onTitleSelected();
            videoTitle.setText(title);
            videoViewLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            loadVideoList(true);
        }
    }



    /** Hides both views and the keyboard, without finishing or reporting onComplete. */
    public void collapse() {
        // Unlike close, the activity stays open and the callback is not told, so show can bring
        // the panel back.
        videoViewLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        UiUtils.hideSoftKeyboard(activity, searchBox);
    }

    /** Checks result position in the typed-search list; -1 clears the choice and the chosen video id. */
    public void select(int position) {
        // Any negative value clears, not just -1.
        if (position < 0) {
            videoListView.clearChoices();
            videoListView.setTag(null);
        } else if (position < videoListView.getCount()) {
            videoListView.setItemChecked(position, true);
            videoListView.setSelection(position);
        }
    }

    public void setSearchLayoutHeight(int height) {
        // no-op
    }

    /**
     * Hides both layouts, then finishes the activity or reports onComplete, and hides the
     * keyboard last.
     */
    public void close() {
        Log.TRACE(logTag, "");
        // videoViewLayout is null-checked here but used unchecked in isVisible and the listeners.
        if (videoViewLayout != null) {
            videoViewLayout.setVisibility(View.GONE);
        }
        videoLayout.setVisibility(View.GONE);
        // A standalone activity is finished; a host with a callback stays open and gets
        // onComplete.
        if(callback == null){
            Log.DEBUG(logTag, "finishing activity");	
        	activity.finish();
        }else{
        	Log.DEBUG(logTag, "triggering layout closed callback");
        	callback.onComplete();
        }
       
        // The keyboard is hidden after the finish or callback call, so it still runs when
        // onComplete changes the UI.
        UiUtils.hideSoftKeyboard(activity, searchBox);
    }

    /**
     * Only the in-call caller string, matched ignoring case, resets the title, both adapters and
     * the YoutubeManager2 search state; any other value, null included, just shows the layout.
     */
    public void show(String whichController) {
        Log.TRACE(logTag, "");
        videoLayout.setVisibility(View.VISIBLE);
        if (whichController != null && whichController.equalsIgnoreCase("play youtube during call")) {
            if (videoTitle != null) {
                videoTitle.setText("");
            }
            if (videos != null) {
                videos.clear();
            }
            if (resultAdapter != null) {
                resultAdapter.reset();
                resultAdapter.notifyDataSetChanged();
            }
            if (searchAdapter != null){
                searchAdapter.clear();
                searchAdapter.notifyDataSetChanged();
            }
            // State is reset before onSearchShown so the manager sees a clean search when it is
            // told the panel is shown.
            YoutubeManager2.getInstance().resetSearchState();
            YoutubeManager2.getInstance().onSearchShown();
            if (videoTitle != null) {
                videoTitle.requestFocus();
            }
        }
        // The caller string is kept by the recent-list click handler and decides what a click
        // there does.
        loadRecentVideos(whichController);
    }
    
    public boolean isVisible(){
        // The panel counts as visible if either the search layout or the title results layout is
        // showing.
        boolean videoLayoutVisible = videoLayout.getVisibility() == View.VISIBLE ? true : false;
        boolean videoViewLayoutVisible = videoViewLayout.getVisibility() == View.VISIBLE ? true : false;
        return (videoLayoutVisible || videoViewLayoutVisible);
    }

    public void search(boolean isBackpageRequest) {
        final String query = searchBox.getText().toString();
        // Whitespace-only text such as "   " starts no task.
        if(query == null || query.trim().equals("")){
            return;
        }
        Map<String, String> params = YoutubeManager2.getInstance().getSearchParams();
        // isBackpageRequest and the manager's params go to the task unchanged; the boolean after
        // the query is false here and true in loadVideoList.
        if (CommonUtils.isChinaLocaleToKeep(activity)) {
            new ChinaYoutubeSearchTask(activity, isBackpageRequest,
                    new SearchCallback() {
                        @Override
                        public void onResponse(Object results) {
                            // The query captured at start travels with the response so
                            // onSearchResults can tell whether it is still current.
                            YoutubeSearchLayout.this.onSearchResults(results, query);
                        }
                    }, query, false, params).start();
        } else {
            new VideoSearchTask(activity, isBackpageRequest,
                    new SearchCallback() {
                        @Override
                        public void onResponse(Object results) {
                            YoutubeSearchLayout.this.onSearchResults(results, query);
                        }
                    }, query, false, params).start();
        }
    }

    private void onSearchResults(Object result,String query){
        // If the box was cleared while a request was pending, the old results are cleared instead
        // of shown.
        if (searchBox != null && searchBox.getText().toString().trim().length() == 0 && searchAdapter != null) {
            searchAdapter.clear();
            videoListView.deferNotifyDataSetChanged();
            return ;
        }
        // A response for text other than what the box holds now is stale and dropped.
        if (searchBox != null && !searchBox.getText().toString().equals(query)) {
            return ;
        }
        Log.TRACE(logTag, "");
        List<VideoItem> results = (List<VideoItem>)result;
        // A null or empty response leaves the previous results and searchVideos in place.
        if (results != null && results.size() > 0) {
            // The adapter is created on the first non-empty response; later responses refill it in
            // place and update its query.
            if (searchAdapter == null) {
                Log.TRACE(logTag, "mAdapter is null, creating it");
                searchAdapter = new SearchResultsAdapter(activity, results, query);
                videoListView.setAdapter(searchAdapter);
            } else {
                Log.TRACE(logTag, "mAdapter is non-null, updating content in existing");
                searchAdapter.clear();
                searchAdapter.addAll(results);
                searchAdapter.setQuery(query);
                searchAdapter.setVideos(results);
                searchAdapter.notifyDataSetChanged();
            }
            // searchVideos now aliases the list handed to the adapter, so item clicks index the shown
            // results.
            searchVideos = results;
        }
    }
    
    /**
     * Searches by whatever videoTitle shows, so playVideo must set the title first.
     */
    public void loadVideoList(boolean isBackpageRequest) {
        // search videos for the title shown in the title view
        String textToPass = videoTitle.getText().toString();

        // dismiss soft keyboard
        UiUtils.hideSoftKeyboard(activity, searchBox);
        videoTitle.setText(textToPass);

        Map<String, String> params = YoutubeManager2.getInstance().getSearchParams();
        if (CommonUtils.isChinaLocaleToKeep(activity)) {
            new ChinaYoutubeSearchTask(activity, isBackpageRequest, new SearchCallback() {
                @Override
                public void onResponse(Object arg) {
                    onTitleSearchResults(arg);
                }
            }, textToPass, true, params).start();
        } else {
            new VideoSearchTask(activity, isBackpageRequest, new SearchCallback() {
                @Override
                public void onResponse(Object arg) {
                    onTitleSearchResults(arg);
                }
            }, textToPass, true, params).start();
        }

        // The listener is set again on every call, replacing the previous one; a tap only acts
        // when a callback exists.
        videosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.TRACE(logTag, "");
                if(callback != null){
                    Log.DEBUG(logTag, "triggering callbacks");
                    // Positions index the shared videos list, which onTitleSearchResults fills for
                    // this list view.
                    VideoItem videoItemUserClicked = videos.get(position);
                    int userId = OncamApplication.getInstance().getSession().getUserId();
                    // The pick is saved for the current user before close. close reports
                    // onComplete before onResult delivers the video.
                    YoutubeVideoDao.getInstance(activity.getApplicationContext()).saveVideoMetadata(YoutubeVideoDto.generateDTO(userId, videoItemUserClicked));
                    // close runs before onResult, so the host sees onComplete and then the chosen
                    // id and title.
                    close();
                    callback.onResult(videos.get(position).VideoId, videos.get(position).Title);
                }
            }
        });
    }

    /**
     * Refills videos in place and attaches a new RecentVideosAdapter over it to videosList, then
     * logs each item's title, id and thumbnail.
     */
    private void onTitleSearchResults(Object arg) {
        videos.clear();
        videos.addAll((List<VideoItem>)arg);
        resultAdapter = new RecentVideosAdapter(activity, videos);
        videosList.setAdapter(resultAdapter);
        for (int i = 0; i < videos.size(); i++) {
            Log.INFO(logTag, "========================");
            Log.INFO(logTag, "Title    : " + videos.get(i).Title);
            Log.INFO(logTag, "VideoId  : " + videos.get(i).VideoId);
            Log.INFO(logTag, "Thumbnail: " + videos.get(i).ThumbnailURL);
        }

        Log.INFO(logTag, "Response From Asynchronous task");
    }


	/**
	 * The handler acts only for two caller strings, matched ignoring case; for any other caller,
	 * clicks on the recent list do nothing.
	 */
	public void loadRecentVideos(final String caller) {
        recentVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Invitation flow: returns the id, title and requestFrom as RESULT_OK extras and
                // finishes the activity, hiding the keyboard first.
                if ("play youtube and send invitation".equalsIgnoreCase(caller)) {
                    String videoId = videos.get(position).VideoId;
                    String title = videos.get(position).Title;
                    Log.DEBUG(logTag, "user clicked video id " + videoId +", with title: " + title);
                    Intent intent = new Intent();
                    intent.putExtra(selectedVideoKey, videoId);
                    intent.putExtra(requestFromKey, requestFrom);
                    intent.putExtra(selectedVideoTitleKey, title);
                    UiUtils.hideSoftKeyboard(activity, searchBox);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else if ("play youtube during call".equalsIgnoreCase(caller)) {
                    VideoItem videoItemUserClicked = videos.get(position);
                    int userId = OncamApplication.getInstance().getSession().getUserId();
                    YoutubeVideoDao.getInstance(activity.getApplicationContext()).saveVideoMetadata(YoutubeVideoDto.generateDTO(userId, videoItemUserClicked));
                    close();
                    callback.onResult(videos.get(position).VideoId, videos.get(position).Title);
                }
            }
        });
        // Recent videos go into the shared videos list, replacing any title results.
        SearchCallback callback = new SearchCallback(){
            @Override
            public void onResponse(Object arg) {
                // Clearing and refilling keeps the same list object that earlier adapters wrap, so
                // it now holds recent videos instead of title results.
                videos.clear();
                videos.addAll((List<VideoItem>)arg);
                resultAdapter = new RecentVideosAdapter(activity, videos);
                recentVideoList.setAdapter(resultAdapter);
            }};
        // Constructed with the callback; nothing here calls start on it, unlike the search tasks.
        new RecentVideosTask(activity, callback);
    }
    
}
