package com.ixlavio.global.base.fragments;

/**
 * Base of the sign-in fragments that are hosted by the Oncam sign-in activities.
 */
public class OncamBaseFragment extends BaseFragment {
}
