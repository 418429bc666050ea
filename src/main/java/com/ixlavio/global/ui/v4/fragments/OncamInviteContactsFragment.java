/*
 * Shows two invite pages, SMS and email, in a ViewPager whose pages are mirrored by tabs on the
 * host activity's action bar. onCreate builds both page fragments and the tabs array. onCreateView
 * builds the pager around an adapter that reads that array, and onActivityCreated then adds one
 * action bar tab per entry, so these calls must run in that order. Picking a tab moves the pager,
 * and swiping the pager selects the matching tab. refreshActivePage and resetActivePage forward to
 * whichever page fragment the pager is showing.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

public class OncamInviteContactsFragment extends BaseFragment implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private static final String TAG = OncamInviteContactsFragment.class.getSimpleName();
    
    private ActionBar actionBar;
    private ViewPager pager;
    /**
     * Both page fields start as the instances built in onCreate. The adapter's instantiateItem
     * reassigns them to the fragments actually attached.
     */
    private InviteContactsFragment smsFragment;
    private EmailInviteFragment emailFragment;
    private TabInfo[] tabs;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		smsFragment = new InviteContactsFragment();
		emailFragment = new EmailInviteFragment();
		// Array order sets the pager indexes: index 0 is SMS and index 1 is email.
		// refreshActivePage and resetActivePage rely on this.
		tabs = new TabInfo[] {
				new TabInfo(0, getString(R.string.v4_invite_sms_caption), smsFragment),
				new TabInfo(1, getString(R.string.v4_invite_email_caption), emailFragment)
		};
	}

	public void refreshActivePage() {
		// Reads the pager, so onCreateView must have run first. Any index other than 0 goes to the
		// email page.
		if (pager.getCurrentItem() == 0) {
			smsFragment.inviteSelected();
		}
		else {
			emailFragment.inviteSelected();
		}
	}
	
	public void resetActivePage() {
		if (pager.getCurrentItem() == 0) {
			smsFragment.resetSelection();
		}
		else {
			emailFragment.resetSelection();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.TRACE(TAG, "onActivityCreated");
		
		actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for(TabInfo tab : tabs) {
            // The first tab added to an empty action bar becomes selected. That calls
            // onTabSelected and so pager.setCurrentItem, which is why the pager from onCreateView
            // must already exist here.
            actionBar.addTab(actionBar.newTab().setText(tab.title).setTabListener(this));
        }
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.v4_oncam_invite_fragment, null);
		
		pager = (ViewPager) rootView.findViewById(R.id.oncam_home_pager);
        pager.setAdapter(new InvitePagerAdapter(getActivity().getSupportFragmentManager()));
        pager.setOnPageChangeListener(this);
        // A limit of 3 is more than the two pages, so neither page is detached when it is
        // offscreen. Both fields keep pointing at live fragments.
        pager.setOffscreenPageLimit(3);

		return rootView;
	}
	
	protected int getPageCount() {
		return 4;
	}

	protected String getTitle() {
		return getString(R.string.localcontact_title);
	}

	protected View.OnClickListener getActionListener() {
		return null;
	}
	
	private class TabInfo {
       public final int position;
       public final CharSequence title;
       public final Fragment fragment;

       public TabInfo(int position, CharSequence title, Fragment fragment) {
           this.position = position;
           this.title = title;
           this.fragment = fragment;
       }
     }
	
	private class InvitePagerAdapter extends FragmentPagerAdapter {
		 public InvitePagerAdapter(FragmentManager fm) {
             super(fm);
         }

      @Override
      public Fragment getItem(int position) {
          // FragmentPagerAdapter only calls getItem when the fragment manager holds no fragment
          // for this position. A restored page can therefore differ from the instance built in
          // onCreate.
          return tabs[position].fragment;
      }

      @Override
      public int getCount() {
          return tabs.length;
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
          // Keep the fields pointing at the page actually attached, which may be a restored one.
          Fragment fragment = (Fragment) super.instantiateItem(container, position);
          // Position 0 is the SMS page and any other position is the email page, matching the tabs
          // array order.
          if (position == 0) {
              smsFragment = (InviteContactsFragment) fragment;
          }
          else {
              emailFragment = (EmailInviteFragment) fragment;
          }
          return fragment;
      }
    }
	
	@Override
	public void onPageSelected(int position) {
		// Keeps the highlighted tab in step with a page reached by swiping.
		actionBar.setSelectedNavigationItem(position);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) { }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// Tab positions equal pager indexes because the tabs were added in array order.
		pager.setCurrentItem(tab.getPosition());
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) { }
}
