/*
 * Shows a two-page explorer of live rooms and a leaderboard of users, paged by a ViewPager and
 * kept in step with action-bar tabs. onLoad builds both list fragments and the pager; a fragment
 * fetches with sendRequest, and its results arrive as "topRooms" or "topUsers" broadcasts. The
 * receiver makes that fragment load the data, and the loading dialog closes only once both
 * fragments report loaded. Event 5 with "SUCCESS" asks for the rooms again. The owner must pair
 * registerReceivers with unregisterReceivers.
 */
package com.ixlavio.global.ui.v4.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.ixlavio.global.R;
import com.ixlavio.global.ui.v4.base.BaseView;
import com.ixlavio.global.ui.v4.fragments.toplists.TopRoomsFragment;
import com.ixlavio.global.ui.v4.fragments.toplists.TopUsersFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.EventDispatcher;
import com.ixlavio.global.util.Log;

public class ExploreView extends BaseView implements ActionBar.TabListener
{
	// Tab positions
    private static final int TAB_LIVE_NOW = 0;
    /**
     * Tab constants equal the pager page indexes and the order of the tabs array.
     */
    private static final int TAB_LEADERBOARD = 1;

    // Members
    private static final String logTag = ExploreView.class.getSimpleName ();
    /**
     * Created on first use and reused for every later show.
     */
    private ProgressDialog progressDialog;
    private ActionBar actionBar;
    private ViewPager pager;
    private TabEntry[] tabs;
    private TopRoomsFragment liveNowFragment;
    private TopUsersFragment leaderboardFragment;

    public ExploreView (Context context)
	{
		super (context);
		Log.INFO (logTag, "");
		
		onStart ();
	}

    @Override
    protected void bindListeners ()
	{
		super.bindListeners ();

		// Registered under event id 5, the same id ResultListener checks.
		EventDispatcher.getInstance ().addListener (5, new ResultListener ());
	}

	public void onLoad ()
	{
		Log.TRACE (logTag, "");

		setContentView (R.layout.v4_oncam_explore_layout);
		
        liveNowFragment = new TopRoomsFragment ();
        leaderboardFragment = new TopUsersFragment ();
        
        // The array order gives the page order: index 0 is live rooms and index 1 is the
        // leaderboard.
        tabs = new TabEntry[]{
                new TabEntry (TAB_LIVE_NOW, getStringRes (R.string.v4_live_now_caption), liveNowFragment),
                new TabEntry (TAB_LEADERBOARD, getStringRes (R.string.v4_leaderboard_caption), leaderboardFragment)};
        
        pager = (ViewPager)findViewById (R.id.oncam_dropin_pager);
        pager.setAdapter (new TabPagerAdapter (host.getSupportFragmentManager ()));
        pager.setOnPageChangeListener (new ViewPager.SimpleOnPageChangeListener ()
        {
			@Override
            public void onPageSelected (int position)
            {
				Log.DEBUG (logTag, "User changed to tab " + position);
                // actionBar is assigned at the end of onLoad, before any page change can happen.
                ExploreView.this.actionBar.setSelectedNavigationItem(position);
                pager.setCurrentItem (position);
                
                // Returning to the live tab clears its loaded flag and fetches again behind a
                // non-cancelable dialog. The dialog is dismissed only after the rooms answer
                // arrives and the leaderboard is already loaded.
                if (position == TAB_LIVE_NOW)
                {
                	// Show progress
                	showProgress ();
                	
                	liveNowFragment.loaded = false;
                	liveNowFragment.sendRequest ();
                }                	
                	
            }
        });
        
        actionBar = host.getSupportActionBar ();
	}

	public void onResumeHook ()
	{
		// The answers fill the lists' views: only lists already made are asked for.
		if (liveNowFragment.getView () != null)
			liveNowFragment.sendRequest ();
		if (leaderboardFragment.getView () != null)
			leaderboardFragment.sendRequest ();
	}

    public void registerReceivers ()
    {
        IntentFilter filter = new IntentFilter ();
        filter.addAction ("topRooms");
        filter.addAction ("topUsers");
        // Both actions go to the single topReceiver instance that unregisterReceivers removes.
        host.registerReceiver (topReceiver, filter);       
    }
    
    public void unregisterReceivers ()
    {
    	try
    	{
    		// Unregistering a receiver that is not registered throws; the catch lets repeated or
    		// unpaired calls pass silently.
    		host.unregisterReceiver (topReceiver);
    	} catch (Exception e)
    	{
    	}
    }
	
	@Override
	public void onTabReselected (ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabSelected (ActionBar.Tab tab, FragmentTransaction ft)
	{
        // The tab index equals the page index, so it is used for both directly.
        pager.setCurrentItem (tab.getPosition ());
        actionBar.setSelectedNavigationItem (tab.getPosition ());		
	}

	@Override
	public void onTabUnselected (ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

    private class TabPagerAdapter extends FragmentPagerAdapter
    {
        
        public TabPagerAdapter (FragmentManager fm)
        {
            super (fm);
        }
        
        @Override
        public Fragment getItem (int i)
        {
            // The fragments built in onLoad are returned rather than new ones.
            return tabs[i].fragment;
        }
        
        @Override
        public int getCount ()
        {
            return tabs.length;
        }        
    }
    
    private class TabEntry
    {
        public final CharSequence title;
        public final int position;
        public final Fragment fragment;

        public TabEntry (int position, CharSequence title, Fragment fragment)
        {
            this.position = position;
            this.title = title;
            this.fragment = fragment;
        }
    }

    private void showProgress ()
    {
    	if (progressDialog == null)
    	{
	    	// The dialog cannot be cancelled, so it stays until dismissProgressWhenLoaded closes
	    	// it.
	    	progressDialog = new ProgressDialog (host);
	    	progressDialog.setIndeterminate (true);
	    	progressDialog.setCancelable (false);
	    	progressDialog.setMessage (getResources ().getString (R.string.loading));
    	}
    	
    	progressDialog.show ();
    }
    
    private void dismissProgressWhenLoaded ()
    {
    	// Both flags must be true. For example, rooms loaded but users not yet loaded keeps the
    	// dialog open.
    	if (liveNowFragment.loaded && leaderboardFragment.loaded)
    	{
			AsyncNetworkThread.getInstance (AsyncNetworkThread.ThreadType.MAIN).post (new Runnable ()
			{	
				@Override
				public void run ()
				{
					// The isShowing check makes extra dismiss posts harmless.
					if (progressDialog != null && progressDialog.isShowing ())
						progressDialog.dismiss ();
				}
			});
    	}
    }
    
    class ResultListener implements EventDispatcher.EventListener
    {
    	@Override
        public void onEvent (int eventId, String data)
        {
    		// Only a SUCCESS result for event 5 refetches the live rooms; the leaderboard is not
    		// refetched.
    		if (eventId == 5 && data.equals ("SUCCESS"))
    		{
    			liveNowFragment.sendRequest (); 
    		}
        }
    }  
    
    // Receives the top rooms and top users broadcasts
    private class TopListReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // The action names the list that has new data.
            if (intent.getAction ().equals ("topRooms"))
            {
            	liveNowFragment.loadData ();
            	dismissProgressWhenLoaded ();
            } else if (intent.getAction ().equals ("topUsers"))
            {
            	leaderboardFragment.loadData ();
            	dismissProgressWhenLoaded ();
            }
        }
    }

    /**
     * One instance is kept so that unregisterReceiver gets the same object that was registered.
     */
    private TopListReceiver topReceiver = new TopListReceiver ();
}
