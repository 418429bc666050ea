package com.ixlavio.global.base;

import android.support.v4.app.Fragment;

import com.ixlavio.global.R;

/**
 * Base of the fragments shown over the live screen (OncamGoLive's gotoliveFrameLayout).
 * The host reads getEnterAnimation/getExitAnimation for its transactions and asks isClosable
 * on Back; the back hooks run in a chain (handleBackPressed, handleBackPress, onBackPressed,
 * onBackPressed2), so an override at any level can consume the press by returning false.
 */
public class BaseFragment extends Fragment {

	public int getEnterAnimation() {
		return R.anim.translate_fade_in;
	}

	public int getExitAnimation() {
		return R.anim.translate_fade_out;
	}

	/** true when the host may remove this fragment on Back. */
	public boolean isClosable() {
		return handleBackPressed();
	}

	public boolean handleBackPressed() {
		return handleBackPress();
	}

	public boolean handleBackPress() {
		return onBackPressed();
	}

	public boolean onBackPressed() {
		return onBackPressed2();
	}

	public boolean onBackPressed2() {
		return true;
	}
}
