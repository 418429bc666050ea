/*
 * Shows the intro walkthrough: six image-and-text slides plus a final setup page in a ViewPager. A
 * row of disabled radio buttons acts as page dots; the dots follow the selected page and hide on
 * the last page. The setup page's button calls the activity's onClick, which finishes at once in
 * how-to mode or otherwise shows a ConfirmDialog. Confirming opens the agreement screen, and
 * cancelling runs exitSlides. The slides list is shared with the pager adapter and must be filled
 * before addIndicators and the adapter are set up.
 */
package com.ixlavio.global.ui.v5.signin;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.statemachine.FinalState;
import com.ixlavio.global.ui.dialog.ConfirmDialog;
import com.ixlavio.global.ui.v4.OncamFragmentBaseActivity;
import com.ixlavio.global.ui.v4.OncamIntroAgreementActivity;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OncamIntroSlidesActivity extends OncamFragmentBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{

	private static final String TAG = OncamIntroSlidesActivity.class.getSimpleName();
	
	private RadioGroup indicatorGroup;
	private ViewPager viewPager;
	private SlidesPagerAdapter pagerAdapter;
	private ImageView imageView;
	/**
	 * The same list object is handed to SlidesPagerAdapter and sets the number of dots; its order
	 * is the page order.
	 */
	private final List<Fragment> slides = new ArrayList<Fragment>();
	private ConfirmDialog dialog;
	/**
	 * Read from the isHowTo intent extra. When true, the setup button just closes the screen
	 * instead of asking through the dialog.
	 */
	private boolean isHowTo = false;
	private Typeface typeface;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Window format and the no-title feature are set before setContentView, since Android
		// requires requestWindowFeature before content is added.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.v4_oncam_intro_slides_layout);
		
		indicatorGroup = (RadioGroup) findViewById(R.id.pageIndicatorRadioGroup);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
		final Intent extras = getIntent();
		
		if (extras != null) {
			isHowTo = extras.getBooleanExtra("isHowTo", false);
		}
		
		typeface = Typeface.createFromAsset(this.getAssets(), "roboto_regular.ttf");
		
		// Confirming only starts OncamIntroAgreementActivity and leaves this activity open;
		// cancelling runs exitSlides.
		dialog = new ConfirmDialog(this);
		dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
			
			@Override
			public void onConfirm() {
				final Intent intent = new Intent(OncamIntroSlidesActivity.this, OncamIntroAgreementActivity.class);
				startActivity(intent);
			}
			
			@Override
			public void onCancel() {
				exitSlides();
			}
		});
		
		// Add slides
		slides.add(SlideFragment.newInstance(getStringById(R.string.slide_show_group_call_title), getStringById(R.string.slide_show_group_call_desc), R.drawable.slide_show_group_call, typeface));
		slides.add(SlideFragment.newInstance(getStringById(R.string.slide_show_no_wifi_title), getStringById(R.string.slide_show_no_wifi_desc), R.drawable.slide_show_no_wifi_slide, typeface));
		// This slide gets an empty description string, unlike the others.
		slides.add(SlideFragment.newInstance(getStringById(R.string.watch_with_friends), "", R.drawable.slide_watch_with_friends, typeface));
		slides.add(SlideFragment.newInstance(getStringById(R.string.slide_show_call_title), getStringById(R.string.slide_show_call_desc), R.drawable.slide_show_call, typeface));
		slides.add(SlideFragment.newInstance(getStringById(R.string.slide_show_drop_in_title), getStringById(R.string.slide_show_drop_in_desc), R.drawable.slide_show_drop_in, typeface));
		slides.add(SlideFragment.newInstance(getStringById(R.string.slide_show_profile_title), getStringById(R.string.slide_show_profile_desc), R.drawable.slide_show_profile, typeface));
		// The setup page is added last, so its index is the one where onPageSelected hides the
		// dots. It receives this activity as the listener for its button.
		slides.add(SetupFragment.newInstance(typeface, OncamIntroSlidesActivity.this));
		
		// Called after all seven fragments are added, so one dot is made per page. Dot 0 starts
		// selected to match the pager's first page.
		addIndicators(0);
		pagerAdapter = new SlidesPagerAdapter(getSupportFragmentManager(), slides);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}
	
	private String getStringById(final int id) {
		return OncamIntroSlidesActivity.this.getString(id);
	}
	
	public void exitSlides() {
		Log.TRACE(TAG, "performExit");
		// The setFinalState extra is optional. When present it must hold a serializable
		// FinalState, and the state machine transitions with the application instance as its only
		// argument before the activity finishes.
		if(getIntent().hasExtra("setFinalState")) {
			Log.TRACE(TAG, "setFinalState");
			final FinalState finalState = (FinalState) getIntent().getSerializableExtra("setFinalState");
			OncamApplication.getInstance().getFSM().transition(finalState, new Object[]{OncamApplication.getInstance()});
		}
		
		finish();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		Log.TRACE(TAG, "");
    	// Drops the activity's references to the slide fragments once the screen is destroyed.
    	slides.clear();
    	System.gc();
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
		Log.TRACE(TAG, "");
		System.gc();
    }
    
	private void addIndicators(final int currentPosition) {
		// getDimension yields pixels for the 6dp resource, truncated to int. The same value sets
		// each dot's width, height and left and right margins. For example, 18 px on a 3x screen
		// gives 18x18 dots with 36 px between neighbours.
		final int dimenInPixels = (int) getResources().getDimension(R.dimen.dimen_6dp);
		final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(dimenInPixels, dimenInPixels);
		
		params.setMargins(dimenInPixels, 0, dimenInPixels, 0);
		
		for (int idx = 0; idx < slides.size(); idx++) {
			final RadioButton radioButton = new RadioButton(this);
			radioButton.setLayoutParams(params);
			radioButton.setButtonDrawable(R.drawable.indicator);
			// Dots are disabled so touching them does nothing. Their look follows the selected
			// state, not the radio group's checked state.
			radioButton.setEnabled(false);
			radioButton.setSelected(idx == currentPosition);
			indicatorGroup.addView(radioButton);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	@Override
	public void onPageScrolled(final int count, final float arg1, final int arg2) {
	}

	@Override
	public void onPageSelected(final int position) {
		// The bounds check ignores positions with no matching dot. Example: with seven dots,
		// selecting position 6 marks the last dot and hides the row; any other position shows the
		// row again.
		if (indicatorGroup != null && position >= 0 && position < indicatorGroup.getChildCount()) {
			for (int idx = 0; idx < indicatorGroup.getChildCount(); idx++) {
				RadioButton button = (RadioButton) indicatorGroup.getChildAt(idx);
				button.setSelected(idx == position);
			}
			
			if (position == indicatorGroup.getChildCount() - 1) {
				indicatorGroup.setVisibility(View.INVISIBLE);
			} else {
				indicatorGroup.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		// Clicks do nothing if the dialog was never created.
		if (dialog != null) {
			if (isHowTo) {
				// Simply finish this activity and return
				finish();
			} else {
				dialog.show();
			}
		}
	}
	
	/**
	 * Class for Slide Activity's Initial Setup screen
	 *
	 */
	public static class SetupFragment extends Fragment {
		
		private Typeface typeface;
		private View.OnClickListener buttonListener;
		
		/**
		 * The typeface and listener are kept in plain fields, not in the arguments Bundle.
		 */
		public static SetupFragment newInstance(final Typeface typeface, final View.OnClickListener buttonListener) {
			final SetupFragment fragment = new SetupFragment();
			fragment.typeface = typeface;
			fragment.buttonListener = buttonListener;
			
			return fragment;
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.v4_slide_setup_layout, container, false);
		}
		
		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final TextView setupTextView = (TextView) getView().findViewById(R.id.setupTextView);
			final TextView descTextView = (TextView) getView().findViewById(R.id.descriptionTextView);
			
			setupTextView.setTypeface(typeface);
			descTextView.setTypeface(typeface);
			
			// If the system recreates this fragment through its empty constructor, these fields
			// start null. In that case the host activity becomes the listener when it implements
			// View.OnClickListener.
			if (buttonListener == null && getActivity() instanceof View.OnClickListener) {
				buttonListener = (View.OnClickListener) getActivity();
			}
			if (buttonListener != null) {
				((View) getView().findViewById(R.id.buttonLetsGetOn)).setOnClickListener(buttonListener);
			}
		}
	}
	
	/**
	 * Class for a Slide
	 *
	 */
	public static class SlideFragment extends Fragment {
		
		private String title;
		private String bottomText;
		private int imageRes;
		private Typeface typeface;
		
		/**
		 * Create a slide fragment
		 * 
		 * @param title
		 * @param bottomText
		 * @param imageRes
		 * @param typeface
		 * @return SlideFragment
		 */
		public static SlideFragment newInstance(final String title, final String bottomText, final int imageRes, final Typeface typeface) {
			// The typeface goes into a field, while the title, text and image id go into the
			// arguments Bundle that onCreate reads back. The image id defaults to 0 if it is
			// absent.
			final SlideFragment slideFragment = new SlideFragment();
			slideFragment.typeface = typeface;
			
			final Bundle args = new Bundle();
			args.putInt("imageRes", imageRes);
			args.putString("title", title);
			args.putString("bottomText", bottomText);
			
			slideFragment.setArguments(args);
			
			return slideFragment;
		}
		
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			imageRes = getArguments().getInt("imageRes", 0);
			title = getArguments().getString("title");
			bottomText = getArguments().getString("bottomText");
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.v4_slide_setup_image_layout, container, false);
		}
		
		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final TextView topTextView = (TextView) getView().findViewById(R.id.title);
			final TextView bottomTextView = (TextView) getView().findViewById(R.id.bottomText);
			final ImageView imageView = (ImageView) getView().findViewById(R.id.imageView);
			
			topTextView.setTypeface(typeface);
			bottomTextView.setTypeface(typeface);
			
			topTextView.setText(title);
			bottomTextView.setText(bottomText);
			imageView.setImageResource(imageRes);
		}
	}
	
	/**
	 * Serves pages from the shared fragment list in order. FragmentPagerAdapter keeps created
	 * pages in the fragment manager, so getItem is asked for a position only when that page is
	 * first needed.
	 */
	public static class SlidesPagerAdapter extends FragmentPagerAdapter {
		
		private List<Fragment> fragments;
		
		public SlidesPagerAdapter(final FragmentManager fragmentManager, final List<Fragment> fragments) {
			super(fragmentManager);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(final int position) {
			return fragments.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(final int position) {
			// Titles are zero-based: "Slide 0", "Slide 1" and so on.
			return "Slide " + position;
		}
		
	}
}
