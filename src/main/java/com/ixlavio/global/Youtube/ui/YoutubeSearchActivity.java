/*
 * Hosts the video search screen and ties YoutubeManager2 to it. onCreate shows the search helper,
 * records the caller's request origin, attaches and initializes the manager; onDestroy detaches
 * and releases it. After a markResumeNeeded call, the next onResume attaches, initializes and
 * resumes the manager again and may show the keyboard. A successful pick returned by
 * YoutubeVideoList is passed back to this screen's caller unchanged, and then the screen finishes.
 */
package com.ixlavio.global.Youtube.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.WindowedActivity;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public class YoutubeSearchActivity extends WindowedActivity  {

    private final String TAG = YoutubeSearchActivity.class.getSimpleName();
    public static final String REQUEST_FROM_KEY = "requestfrom";
    private EditText searchBox;
    private YoutubeSearchLayout searchHelper;
	/**
	 * 1 means the next onResume must re-attach and resume YoutubeManager2; 0 skips that.
	 */
	private int resumeRequested = 0;

    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");
		setContentView(R.layout.v4_youtubesearch_layout);
        searchHelper = new YoutubeSearchLayout(this);
        searchHelper.show("play youtube and send invitation");
        // The caller's request origin, -1 when the intent lacks it, is handed to the search
        // helper.
        searchHelper.requestFrom = getIntent().getIntExtra(REQUEST_FROM_KEY, -1);
        searchBox = (EditText)findViewById(R.id.youtubesearch);
        // kill keyboard if any
        UiUtils.hideSoftKeyboard(this, searchBox);
        resumeRequested = 0;
        // Attach comes before initialize, the same order onResume uses.
        YoutubeManager2.attach(this);
        YoutubeManager2.getInstance().initialize();
    }

    public YoutubeSearchLayout getSearchHelper() {
		return searchHelper;
	}



	protected void onResume() {
		// Set only by markResumeNeeded and reset to 0 after one use, so later resumes skip this
		// block.
		if (resumeRequested == 1){
            YoutubeManager2.attach(this);
            YoutubeManager2.getInstance().initialize();
			YoutubeManager2.getInstance().resume();
			if (searchBox != null) {
		        // show keyboard unless a hardware keyboard is present
				UiUtils.showSoftKeyboardIfNoHardwareKeyboard(this, searchBox, 2);
			}
			resumeRequested = 0;
		}

		super.onResume();
	}
	
	public void markResumeNeeded(){
		resumeRequested = 1;
	}
    
    @Override
    protected void onPause() {
    	if (searchBox != null) {
	        // kill keyboard if any
            UiUtils.hideSoftKeyboard(this, searchBox);
		}
        super.onPause();
    }
    
    @Override
	protected void onDestroy() {
        // Detach then release, the reverse of the attach and initialize done in onCreate.
        YoutubeManager2.detach();
        YoutubeManager2.release();
		super.onDestroy();
	}
    
    
    /**
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	// Back first dismisses the manager's overlay if it is shown; only otherwise does it leave
    	// the screen.
    	if (YoutubeManager2.getInstance().isOverlayShown()){
          YoutubeManager2.getInstance().hideOverlay();
       }else{  
    	 super.onBackPressed();
         Log.TRACE(TAG, "");
       }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.DEBUG(TAG, "requestCode: "+requestCode + ", resultCode: "+resultCode);
        // Only a successful pick from YoutubeVideoList is forwarded; its intent, with the video
        // id, title and request-origin extras, becomes this screen's result unchanged. Any other
        // result keeps the screen open.
        if (requestCode == YoutubeVideoList.REQUEST_SELECT_VIDEO && resultCode == RESULT_OK){
            Log.DEBUG(TAG, "user selected youtube video");
            // pass the selected video on
            setResult(resultCode, data);
            // destroy self
            finish();
        }
    }
}
