/*
 * Lists search results for the title passed in the launching intent and returns the one the user
 * picks. onCreate resets and attaches YoutubeManager2, starts a locale-chosen search task, and the
 * task's callback fills the list through showVideos. Tapping an item saves its metadata for the
 * current user, sets a result with the video id, title and echoed request origin, and finishes.
 * The manager is attached on resume and detached on pause; the cancel button releases it and
 * restarts the main activity in a fresh task.
 */
package com.ixlavio.global.Youtube.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.Youtube.ChinaYoutubeSearchTask;
import com.ixlavio.global.Youtube.SearchCallback;
import com.ixlavio.global.Youtube.VideoItem;
import com.ixlavio.global.Youtube.VideoSearchTask;
import com.ixlavio.global.adapter.RecentVideosAdapter;
import com.ixlavio.global.ui.WindowedActivity;
import com.ixlavio.global.ui.v4.OncamMainActivity;
import com.ixlavio.global.usercache.YoutubeVideoDao;
import com.ixlavio.global.usercache.YoutubeVideoDto;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YoutubeVideoList extends WindowedActivity  {

    private final String TAG = YoutubeVideoList.class.getSimpleName();
    /**
     * Holds the same key string as YoutubeSearchActivity.REQUEST_FROM_KEY, so the origin value
     * passes through both screens.
     */
    public static final String REQUEST_FROM_KEY = "requestfrom";
    public static final String SELECTED_VIDEO_KEY = "selectedVideoRetKey";
    public static final String SELECTED_VIDEO_TITLE_KEY = "selectedVideoTitleRetKey";
    /**
     * The request code YoutubeSearchActivity checks in onActivityResult before forwarding a
     * result.
     */
    public static final int REQUEST_SELECT_VIDEO = 603;
    private RecentVideosAdapter adapter;
	private ListView videoListView;
	private TextView titleView;
	private RelativeLayout headerLayout;
	private ImageView backButton;
	private ImageView cancelButton;
	private String title;
	/**
	 * Backs the adapter, so a clicked list position indexes straight into it.
	 */
	private List<VideoItem> videos = new ArrayList<VideoItem>();
	/**
	 * -1 when the intent lacks it; echoed back unchanged in the result.
	 */
	private int requestFrom = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		
		setContentView(R.layout.v4_youtubevideoview_layout);
		headerLayout = (RelativeLayout)findViewById(R.id.youtubevideoviewlayout);
		headerLayout.setVisibility(View.VISIBLE);
		backButton = (ImageView) findViewById(R.id.youtubelistback);
		cancelButton = (ImageView) findViewById(R.id.youtubelistcancel);
        titleView = (TextView)findViewById(R.id.youtubevideotitle);
        videoListView = (ListView)findViewById(R.id.youtubevideoslist);

        // The back arrow and the title both close the screen without setting a result.
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "");
				finish();
			}
		});
        
        titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "");
				finish();
			}
		});
        
        // Cancel leaves the search flow for the main screen instead of returning a result.
        cancelButton.setOnClickListener(new ReturnHomeClickListener());
		
		Intent intent = getIntent();
		// The title is both the header text and the query passed to the search task.
		String title = intent.getStringExtra("title");
		requestFrom = intent.getIntExtra(REQUEST_FROM_KEY, -1);
		titleView.setText(title);
		Log.TRACE(TAG, title);
		this.title = title;
        // Reset happens only here, before the attach and initialize that onResume also repeats.
        YoutubeManager2.getInstance().reset();
		YoutubeManager2.attach(this);
		YoutubeManager2.getInstance().initialize();
		loadVideos();
		videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter is built over videos, so the clicked position is a valid index here.
				VideoItem item = videos.get(position);
				int sessionId = ((OncamApplication)getApplication()).getSession().getUserId();
				// Saved under the current user id (the key the recent list reads) before the
				// result is set and the screen closes.
				YoutubeVideoDao.getInstance(getApplicationContext()).
					saveVideoMetadata(YoutubeVideoDto.generateDTO(sessionId, item));
				String selectedVideoId = videos.get(position).VideoId;
				String selectedVideoTitle = videos.get(position).Title;
				Log.DEBUG(TAG, "user clicked video id "+selectedVideoId + ", with title: "+selectedVideoTitle);
				Intent i = new Intent();
				// The caller reads these three extras; requestFrom lets it tell which flow asked
				// for the video.
				i.putExtra(REQUEST_FROM_KEY, requestFrom);
				i.putExtra(SELECTED_VIDEO_KEY, selectedVideoId);
				i.putExtra(SELECTED_VIDEO_TITLE_KEY, selectedVideoTitle);
				setResult(RESULT_OK, i);
		        finish();
			}
		});
	}
	
	public void loadVideos(){
        // The region parameters go unchanged to whichever search task runs.
        Map<String, String> region = YoutubeManager2.getInstance().getSearchParams();
        // The locale check picks ChinaYoutubeSearchTask or VideoSearchTask; both get the same
        // arguments and report through showVideos.
        if(CommonUtils.isChinaLocaleToKeep(this)) {
            new ChinaYoutubeSearchTask(this, true, new SearchCallback() {
                @Override
                public void onResult(Object result) {
                    showVideos(result);
                }
            }, title, true, region).start();
        } else {
            new VideoSearchTask(this, true, new SearchCallback() {
                @Override
                public void onResult(Object result) {
                    showVideos(result);
                }
            }, title, true, region).start();
        }
	}
	
	/**
	 * Replaces the list contents and builds a new adapter on every call; result must be a List, or
	 * the cast throws ClassCastException.
	 */
	private void showVideos(Object result) {
		videos.clear();
		videos.addAll((List<VideoItem>)result);
		adapter = new RecentVideosAdapter(this, videos);
		videoListView.setAdapter(adapter);
		// Logs title, id and thumbnail URL for each result.
		for (int i=0; i<videos.size(); i++){
		   Log.INFO(TAG, "========================");
		   Log.INFO(TAG, "Title    : "+videos.get(i).Title);
		   Log.INFO(TAG, "VideoId  : "+videos.get(i).VideoId);
		   Log.INFO(TAG, "Thumbnail: "+videos.get(i).ThumbnailURL);
		}
		Log.INFO(TAG, "Response From Asynchronous task");
	}
	
	class ReturnHomeClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {			
			// Releases the manager first; NEW_TASK with CLEAR_TASK makes the main activity the
			// only one in a fresh task, which removes this screen as well.
			YoutubeManager2.release();
			Intent intent = new Intent(YoutubeVideoList.this, OncamMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    YoutubeVideoList.this.startActivity(intent);
		}
		
	}
	
	@Override
    protected void onResume() {
		// Attach on resume, paired with detach on pause, keeps the manager bound only while this
		// screen is in the foreground.
		YoutubeManager2.attach(this);
		YoutubeManager2.getInstance().initialize();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	YoutubeManager2.detach();
    	super.onPause();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	// Back first dismisses the manager's overlay if it is shown; only otherwise does the
    	// screen close.
    	if (YoutubeManager2.getInstance().isOverlayShown()){
            YoutubeManager2.getInstance().hideOverlay();
        }else{
            super.onBackPressed();
            Log.TRACE(TAG, "");
        }
    }
}
