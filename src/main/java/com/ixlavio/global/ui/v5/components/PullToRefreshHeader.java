/*
 * Header view for a pull-to-refresh list: it inflates the refreshheader layout into itself and
 * shows a label, an optional sub-label, a rotating arrow and a progress bar. The owner moves it
 * through three states: pull shows the arrow, release turns the arrow 180 degrees and holds it
 * there, refreshing swaps the arrow for the progress bar, and resetArrow turns it back. Labels are
 * chosen from the scroll mode, can be replaced through setters, and are rendered through
 * Html.fromHtml each time a state is shown.
 */
package com.ixlavio.global.ui.v5.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlavio.global.R;

public class PullToRefreshHeader extends FrameLayout {

	// ===========================================================
	// Constants
	// ===========================================================

	static final int ROTATION_DURATION = 150;

	// Label to show when the user can pull to refresh
	private String pullLabel;

	// Label to show when the user must release to refresh
	private String releaseLabel;

	// Label to show when the list is refreshing
	private String refreshingLabel;

	private final ImageView arrowImage;
	private final ProgressBar progressBar;

	private final TextView pullText;
	private final TextView subText;
	private final Animation releaseAnimation;
	private final Animation resetAnimation;

	/**
	 * attrs must be non-null, since hasValue is called on it without a check; the header starts in
	 * the pull state.
	 */
	public PullToRefreshHeader(Context context, PullToRefreshBase.a scrollMode, TypedArray attrs) {
		super(context);

		// Need to inflate the View, using the Current Context so that we get
		// any Theme stuff
		final ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.refreshheader, this);

		// Get Views
		pullText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		subText = (TextView) header.findViewById(R.id.pull_to_refresh_sub_text);
		arrowImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);

		// Setup Animations
		LinearInterpolator interpolator = new LinearInterpolator();

		// The arrow rotates about its own centre (0.5, 0.5 relative to itself); fillAfter keeps it
		// turned once the animation ends instead of snapping back.
		releaseAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		releaseAnimation.setInterpolator(interpolator);
		releaseAnimation.setDuration(ROTATION_DURATION);
		releaseAnimation.setFillAfter(true);

		// Mirror of releaseAnimation: it starts from the turned position and ends at the original
		// one.
		resetAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		resetAnimation.setInterpolator(interpolator);
		resetAnimation.setDuration(ROTATION_DURATION);
		resetAnimation.setFillAfter(true);

		// PULL_UP_TO_REFRESH takes the from_bottom strings; every other mode takes the default
		// set.
		switch (scrollMode) {
			case PULL_UP_TO_REFRESH:
				pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
				refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
				releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
				break;

			default:
				pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
				refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
				releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
				break;
		}

		// Attribute index 2 colours both texts and falls back to black if it resolves to null;
		// index 3 is applied afterwards, so it overrides the sub-text colour.
		if (attrs.hasValue(2)) {
			ColorStateList colors = attrs.getColorStateList(2);
			if (null == colors) {
				colors = ColorStateList.valueOf(Color.BLACK);
			}
			setTextColor(colors);
		}

		if (attrs.hasValue(3)) {
			ColorStateList colors = attrs.getColorStateList(3);
			if (null == colors) {
				colors = ColorStateList.valueOf(Color.BLACK);
			}
			setSubTextColor(colors);
		}

		// A background at index 1 is applied only when it resolves to a non-null drawable.
		if (attrs.hasValue(1)) {
			Drawable background = attrs.getDrawable(1);
			if (null != background) {
				setBackgroundDrawable(background);
			}
		}

		// Show Views as default
		showPullState();
	}

	/**
	 * The sub-label reappears only if it still holds text, because showRefreshingState hides it
	 * unconditionally.
	 */
	public void showPullState() {
		pullText.setText(Html.fromHtml(pullLabel));

		arrowImage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		if (TextUtils.isEmpty(subText.getText())) {
			subText.setVisibility(View.GONE);
		} else {
			subText.setVisibility(View.VISIBLE);
		}
	}

	public void showReleaseState() {
		pullText.setText(Html.fromHtml(releaseLabel));

		// Clearing first stops a rotation that is still running, so the new one starts from a
		// known state.
		arrowImage.clearAnimation();
		arrowImage.startAnimation(releaseAnimation);
	}

	public void showRefreshingState() {
		pullText.setText(Html.fromHtml(refreshingLabel));

		arrowImage.clearAnimation();
		// INVISIBLE keeps the arrow's space, so the label does not shift while the progress bar
		// shows.
		arrowImage.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		// Hide Sub Header Text
		subText.setVisibility(View.GONE);
	}

	/**
	 * The label setters only store text; it is displayed at the next state method call.
	 */
	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	public void resetArrow() {
		pullText.setText(Html.fromHtml(pullLabel));

		arrowImage.clearAnimation();
		arrowImage.startAnimation(resetAnimation);
	}

	/**
	 * Sets both texts; call setSubTextColor afterwards to give the sub-label its own colour.
	 */
	public void setTextColor(ColorStateList color) {
		pullText.setTextColor(color);
		subText.setTextColor(color);
	}

	public void setSubTextColor(ColorStateList color) {
		subText.setTextColor(color);
	}

	public void setTextColor(int color) {
		setTextColor(ColorStateList.valueOf(color));
	}

	public void setSubTextColor(int color) {
		setSubTextColor(ColorStateList.valueOf(color));
	}

	/**
	 * An empty or null label hides the sub-label but leaves its previous text in place.
	 */
	public void setSubHeaderText(CharSequence label) {
		if (TextUtils.isEmpty(label)) {
			subText.setVisibility(View.GONE);
		} else {
			subText.setText(label);
			subText.setVisibility(View.VISIBLE);
		}
	}

}
