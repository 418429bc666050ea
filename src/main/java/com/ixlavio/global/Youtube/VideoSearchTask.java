/*
 * Runs a YouTube Data API search and turns the results into VideoItem objects for a
 * SearchCallback. onPreExecute may show a progress dialog, and doInBackground calls searchVideos.
 * searchVideos builds the shared static client, applies configureSearch, drops unwanted result
 * kinds, and can fetch view statistics in a second request. onPostExecute passes the list to
 * deliverResults, which closes the dialog and calls the callback. Every failure is logged and ends
 * the search with whatever items were built so far, often none.
 */
package com.ixlavio.global.Youtube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.v5.BackgroundTask;
import com.ixlavio.global.ui.v5.activity.OncamGoLive;
import com.ixlavio.global.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoSearchTask extends BackgroundTask{
	public static final String apiKey = "YOUR_API_KEY";
	/** Root URL of the YouTube Data API server the client talks to, from the backend configuration ("youtube"). Unset, no search is sent. */
	public static volatile String rootUrl = null;
	/**
	 * Shared by every instance. It is rebuilt at the start of each searchVideos call and read
	 * later by fetchVideoStatistics, so the statistics request must come after the client is
	 * built.
	 */
	private static YouTube youTube;

	private static final String TAG = VideoSearchTask.class.getSimpleName();
	
	private ProgressDialog progressDialog;
	/**
	 * Must be non-null by the time results arrive; deliverResults calls it unconditionally.
	 */
	public SearchCallback callback = null;
	
	private Context context;
	private boolean showProgress;
	
	String query;
	boolean fetchStatistics;
	/**
	 * The constructor replaces this map. configureSearch reads the keys VIDEO_FILTER,
	 * ANY_TIME_FILTER and RELEVANCE_FILTER from it.
	 */
	private Map<String, String> filters = new HashMap<String, String>();

	/**
	 * Caps the search request at 25 items. The statistics request then covers at most that many
	 * ids.
	 */
	private static final long maxResults = 25;
	
    @Override
    protected void onPostExecute(Object o) {
		// The object here is the list that searchVideos returned through doInBackground, so the
		// cast always holds.
		deliverResults((List<VideoItem>) o);
    }
    
    @Override
	protected Object doInBackground(Void... arg0) {
		return searchVideos(arg0);
	}
	
	public VideoSearchTask(Context parent, boolean showProgressDialog, SearchCallback callback, String query, boolean fetchStatistics, Map<String, String> filters){
		this.showProgress = showProgressDialog;
		this.context = parent;
		this.callback = callback;
		this.query = query;
		this.fetchStatistics = fetchStatistics;
		this.filters = filters;
	}
	
	/**
	 * The dialog is only built while OncamGoLive.getInstance2() is non-null and is shown only if
	 * showProgress is set; deliverResults copes with it being null.
	 */
	@Override
	protected void onPreExecute() {
		
		if(OncamGoLive.getInstance2() != null)
		{
			progressDialog = new ProgressDialog(OncamGoLive.getInstance2());
			progressDialog.setMessage(context.getString(R.string.please_wait_));			
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
	
			if(showProgress)
				progressDialog.show();
		}
	}

	protected void deliverResults(List<VideoItem> videos){
		
		if (progressDialog != null){
			try
			{
				// A failing dismiss is swallowed so that the callback below is still reached.
				progressDialog.dismiss();
			}
			catch(Exception ex)
			{}
		}
		// When the context is an Activity that is finishing, the results are dropped silently. Any
		// other context always gets the callback.
		if( context instanceof Activity)
		{
			if( ! ((Activity) context).isFinishing() )
			{
				callback.onSearchResults(videos);
			}
		}
		else
		{
			callback.onSearchResults(videos);
		}
	}
	
    /**
     * Transport and JSON factory are built once per class and reused by each client that
     * searchVideos builds.
     */
    static final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    static final JsonFactory jsonFactory = new GsonFactory();
    
	
	/**
	 * The video list is created first and returned on every path. An exception partway through
	 * addResults still returns the items added before it.
	 */
	protected List<VideoItem> searchVideos(Void... arg0) {
		List<VideoItem> videos = new ArrayList<VideoItem>();
		try {
			final String queryTerm = query;
			// The initializer adds nothing to requests, so authorisation rests on the key set with
			// setKey on each request.
			youTube = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) throws IOException {
                }
            }).setApplicationName("com.ixlavio.global").setRootUrl(requireRootUrl()).build();
			// Define the API request for retrieving search results.
			YouTube.Search.List search = youTube.search().list("id,snippet");
			// configureSearch runs before the key, query and size are set. It only adds filter
			// parameters, so these later setters are not overwritten.
			search = configureSearch(search);
			search.setKey(apiKey);
			search.setQ(queryTerm);
			// The field mask decides which getters return data later. removeNonVideos needs
			// id/kind, and addResults needs the title, default thumbnail and publishedAt.
			search.setFields("items(id/kind,id/videoId,snippet/title,snippet/thumbnails/default/url,snippet/publishedAt)");
			search.setMaxResults(maxResults);
			// Call the API and collect the results.
			SearchListResponse searchResponse = search.execute();
			List<SearchResult> searchResultList = searchResponse.getItems();
			// A response without items leaves the list empty, and the callback gets an empty list,
			// not null.
			if (searchResultList != null) {
                removeNonVideos(searchResultList);
				if (fetchStatistics) {
                    Iterator<SearchVideoPair> pairs = fetchVideoStatistics(searchResultList).iterator();
                    addResults(pairs, queryTerm, videos);
				} else {
					addResultsWithoutStats(searchResultList, queryTerm, videos);
				}
			}
		} catch (GoogleJsonResponseException e) {
			// Service errors without details fall back to the exception message.
			Log.ERROR(TAG, "There was a service error: " + (e.getDetails() != null ? e.getDetails().getCode() + " : " + e.getDetails().getMessage() : e.getMessage()));
		}
		catch(IOException e) {
			Log.ERROR(TAG, "There was an IO error: " + e.getCause() + " : " + e.getMessage());
		}
		catch(Throwable t) {
			Log.ERROR(TAG, t.getMessage());
		}
		
		return videos;
	}
	
	static String requireRootUrl() throws IOException {
		// The volatile field is read once into a local, so the null check and the returned value
		// see the same value.
		String url = rootUrl;
		if (url == null) throw new IOException("YouTube API root URL is not set");
		return url;
	}

	/**
	 * Applies safe search, type, publish-time and order filters to the youtube search.
	 */
	
	public YouTube.Search.List configureSearch(YouTube.Search.List search) {
		
		// If filters is null, the first get throws. The catch then returns the search with no
		// filter parameters at all, not even safe search.
		try{
			String videoFilter = filters.get("VIDEO_FILTER");
			String anyTimeFilter = filters.get("ANY_TIME_FILTER");
			String relevanceFilter = filters.get("RELEVANCE_FILTER");
	
			Calendar calendar = Calendar.getInstance();
	
			search.setSafeSearch("strict");
	
			// The channel and video branches differ only in the type they set. Any VIDEO_FILTER
			// other than the channel value, including null, searches for videos.
			if(videoFilter != null && videoFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_VIDEOS_CHANNEL")){//Channel Filter
				search.setType("channel");
				// Time filters subtract a span in milliseconds from the current time. For example,
				// PAST_DAY sets publishedAfter to now minus 86,400,000 ms, which is 24 hours. An
				// unknown value sets no lower bound.
				if(anyTimeFilter != null && !anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME")){
					if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_HOUR")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 3600000));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_DAY")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 86400000));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_WEEK")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 604800000));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_MONTH")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 2592000000L));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_YEAR")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 31449600000L));
					}
				}
				// A null or RELEVANCE value sets the order to relevance. An unrecognised non-null
				// value sets no order at all.
				if(relevanceFilter != null && !relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE")){
					if(relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_UPLOAD_DATE")){
						search.setOrder("date");
					}else if(relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT")){
						search.setOrder("viewCount");
					}else if(relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_RATING")){
						search.setOrder("rating");
					}
				}else{
					search.setOrder("relevance");
				}
			}else{//Video Filter
				search.setType("video");
				// Same time filter handling as the channel branch.
				if(anyTimeFilter != null && !anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME")){
					if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_HOUR")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 3600000));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_DAY")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 86400000));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_WEEK")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 604800000));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_MONTH")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 2592000000L));
					}else if(anyTimeFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_ANYTIME_PAST_YEAR")){
						search.setPublishedAfter(new DateTime(calendar.getTimeInMillis() - 31449600000L));
					}
				}
				// Same order rules as the channel branch: null or RELEVANCE means relevance, and
				// an unknown value leaves the order unset.
				if(relevanceFilter != null && !relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE")){
					if(relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_UPLOAD_DATE")){
						search.setOrder("date");
					}else if(relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT")){
						search.setOrder("viewCount");
					}else if(relevanceFilter.equalsIgnoreCase("YOUTUBE_SEARCH_FILTER_RELEVANCE_RATING")){
						search.setOrder("rating");
					}
				}else{
					search.setOrder("relevance");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return search;
	}
	
    /**
     * Couples a search result with its statistics item. video stays null when statistics were not
     * fetched or not found.
     */
    private static class SearchVideoPair {
        SearchResult searchResult;
        Video video;
    };
    
    /**
     * Matches kinds exactly, so any result whose kind is neither a video nor a channel is removed.
     */
    private void removeNonVideos(List<SearchResult> searchResultList) {
        List<SearchResult> toDelete = new ArrayList<SearchResult>();
        for (SearchResult result : searchResultList) {
            // Relies on id/kind being in the field mask; a missing id or kind throws here.
            // Channels are kept: a channel-filter search asks for channels only.
            if (!result.getId().getKind().equals("youtube#video") && !result.getId().getKind().equals("youtube#channel")) {
                toDelete.add(result);
            }
        }
        // Removal happens after the loop so the list is not changed while the for-each loop is
        // iterating over it.
        searchResultList.removeAll(toDelete);
    }

    private List<SearchVideoPair> fetchVideoStatistics(List<SearchResult> searchResultList) throws IOException {
        // Only the statistics part is requested, and it is matched back by id below.
        YouTube.Videos.List videoRequest = youTube.videos().list("statistics");
        StringBuilder idBuilder = new StringBuilder();
        // All ids go into one comma-joined request, not one request per result.
        for (SearchResult result : searchResultList) {
            idBuilder.append(result.getId().getVideoId()).append(",");
        }
        videoRequest.setId(idBuilder.toString());
        videoRequest.setKey(apiKey);
        VideoListResponse response = videoRequest.execute();
        List<Video> videos = response.getItems();
        List<SearchVideoPair> pairList = new ArrayList<SearchVideoPair>();
        // Pairs each search result with the statistics item of the same video id; a result with
        // no statistics item gets none and its count is zero.
        Map<String, Video> videoById = new HashMap<String, Video>();
        for (Video video : videos) {
            videoById.put(video.getId(), video);
        }
        // Pairs follow the order of the search results, not the order of the statistics response.
        // Two results with the same id share one Video.
        for (int i = 0; i < searchResultList.size(); ++i) {
            SearchVideoPair pair = new SearchVideoPair();
            pair.searchResult = searchResultList.get(i);
            pair.video = videoById.get(pair.searchResult.getId().getVideoId());
            pairList.add(pair);
        }
        return pairList;
    }

    /**
     * Wraps each result with a null video so that addResults has one path for both modes. Every
     * item made this way gets a count of zero.
     */
    private static void addResultsWithoutStats(List<SearchResult> searchResultList, String queryTerm,
                                          List<VideoItem> videos) {
        List<SearchVideoPair> pairList = new ArrayList<SearchVideoPair>();
        for (SearchResult result : searchResultList) {
            SearchVideoPair pair = new SearchVideoPair();
            pair.searchResult = result;
            pair.video = null;
            pairList.add(pair);
        }
        addResults(pairList.iterator(), queryTerm, videos);
    }

	/*
	 * Add the list of search results to a list object.
	 */

    private static void addResults(Iterator<SearchVideoPair> iteratorSearchVideoPair, String queryTerm, List<VideoItem> videos) {
        // maxResults in this header is the requested cap, not the number of results actually
        // returned.
        Log.TRACE(TAG, "\n=============================================================");
        Log.TRACE(TAG, "   First " + maxResults + " videos for search on \"" + queryTerm + "\".");
        Log.TRACE(TAG, "=============================================================\n");

        if (!iteratorSearchVideoPair.hasNext())
            Log.TRACE(TAG, " There aren't any results for your query.");

        while (iteratorSearchVideoPair.hasNext())
        {
            SearchVideoPair pair = iteratorSearchVideoPair.next();

            SearchResult singleVideo = pair.searchResult;
            Video videoDetails = pair.video;
            ResourceId rId = singleVideo.getId();
            // A result without a snippet, thumbnails or a default thumbnail throws here. That ends
            // the loop, and searchVideos catches the error.
            Thumbnail thumbnail = singleVideo.getSnippet().getThumbnails().getDefault();

            VideoItem item = new VideoItem();
            item.Title = singleVideo.getSnippet().getTitle();
            item.VideoId = rId.getVideoId();
            item.ThumbnailURL = thumbnail.getUrl();
            item.DateTime = singleVideo.getSnippet().getPublishedAt();
            item.ChannelId = singleVideo.getSnippet().getChannelId();

            if (videoDetails != null) {
                // The count is the view count from the statistics item. It may be null if the
                // response carried no view count.
                item.Count = videoDetails.getStatistics().getViewCount();
            } else {
                item.Count = BigInteger.ZERO;
            }

            // Items are appended in iterator order, so the callback sees the search order.
            videos.add(item);

            Log.TRACE(TAG, " Video Id: " + rId.getVideoId());
            Log.TRACE(TAG, " Title: " + singleVideo.getSnippet().getTitle());
            Log.TRACE(TAG, " Thumbnail: " + thumbnail.getUrl());
            Log.TRACE(TAG, " DateTime: " + singleVideo.getSnippet().getPublishedAt());

            if (videoDetails != null) {
                Log.TRACE(TAG, " ViewCount: " + videoDetails.getStatistics().getViewCount());
            }

            Log.TRACE(TAG, "\n-------------------------------------------------------------\n");
        }
    }
}
