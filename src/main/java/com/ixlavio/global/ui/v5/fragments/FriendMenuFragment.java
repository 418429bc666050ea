/*
 * Shows a friends menu whose entries each open another screen (added me, my friends, add friends
 * and the user's profile), plus a close button that acts like the back button. onCreate creates
 * one shared click listener, and onActivityCreated looks up the five views and attaches it, so the
 * view must exist by then. The chosen screen replaces the content of the frame layout in a new
 * fragment transaction, and the menu supplies its own enter and exit animations to the base class.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.util.Log;

public class FriendMenuFragment extends BaseFragment {
	private static final String TAG = FriendMenuFragment.class.getSimpleName();

    private MenuClickListener menuClickListener;

	private View closeView;
	private View addedMeView;
    private View myFriendsView;
	private View addFriendsView;
	private View profileView;
	
	public FriendMenuFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.TRACE(TAG, "");
		// The base class view is used if it returns one; otherwise the menu layout is inflated
		// without being attached.
		ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		if (root == null) {
			root = (ViewGroup) inflater.inflate(R.layout.v5_fragment_friend_menu, null);
		}
		return root;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");
        menuClickListener = new MenuClickListener();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(TAG, "");

		// getView() is non-null here because onCreateView has already returned a view.
		closeView = getView().findViewById(R.id.closeImageView);
		addedMeView = getView().findViewById(R.id.addedMeTextView);
		myFriendsView = getView().findViewById(R.id.myFriendsTextView);
		addFriendsView = getView().findViewById(R.id.addFriendsTextView);
		profileView = getView().findViewById(R.id.profileTextView);
		
		closeView.setOnClickListener(menuClickListener);
		addedMeView.setOnClickListener(menuClickListener);
        myFriendsView.setOnClickListener(menuClickListener);
		addFriendsView.setOnClickListener(menuClickListener);
		profileView.setOnClickListener(menuClickListener);
	}

    @Override
    public void onResume() {
        Log.TRACE(TAG, "");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.TRACE(TAG, "");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.TRACE(TAG, "");
        super.onDestroy();
    }

    /**
     * Overrides BaseFragment's enter animation; getExitAnimation below overrides the matching exit
     * animation.
     */
    @Override
    public int getEnterAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_top_center;
    }

    @Override
    public int getExitAnimation() {
        Log.TRACE(TAG, "");
        return R.anim.translate_center_bottom;
    }

	/**
	 * Maps each view id to a destination fragment. Close leaves newFragment null, so no
	 * transaction runs, and an unknown id does nothing.
	 */
	private class MenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
            BaseFragment newFragment = null;
			switch (v.getId()) {
				case R.id.closeImageView:
					getActivity().onBackPressed();
					break;

				case R.id.addedMeTextView:
					newFragment = new AddedMeFragment();
					break;

                case R.id.myFriendsTextView:
                    newFragment = new FriendsFragment();
                    break;

				case R.id.addFriendsTextView:
					newFragment = new AddFriendFragment();
					break;

				case R.id.profileTextView:
					newFragment = new MyProfileFragment();
					break;
			}

            // Uses replace, so this menu leaves the container. commit() runs asynchronously and
            // throws if called after the activity has saved its state.
            if (newFragment != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.translate_fade_in, R.anim.fade_out);
                transaction.replace(R.id.gotoliveFrameLayout, newFragment);
                transaction.commit();
            }
		}
	}
}
