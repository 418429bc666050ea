/*
 * Acts as the video call screen's shell: the layout supplies the content, while the activity
 * overlays a translucent action bar with the call icon, title and call menu. The screen closes on
 * resume when the app reports its null state. The intent and menu overrides only defer to the base
 * class.
 */
package com.ixlavio.global.ui.v4;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;

public class OncamCallScreenActivity extends OncamFragmentBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content was
        // added first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.v4_oncam_call_screen_layout);
        ActionBar actionBar = getSupportActionBar();
        // Both the main and stacked bar backgrounds use the same translucent colour, so the
        // content shows through either.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_screen_transparent_area)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_screen_transparent_area)));
        actionBar.setIcon(R.drawable.call_oncam);
        setTitle(R.string.video_call);
        // onNewIntent only calls the base class, so the launching intent gets no extra handling
        // here.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        OncamApplication app = (OncamApplication) getApplication();
        boolean isState = app.isAppNullState();

        if(isState) {
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.call_screen_menu, menu);
		// Returns true directly so the inflated call menu is shown without going through the base
		// class's menu.
		return true;
	}
}
