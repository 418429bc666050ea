package com.ixlavio.global.ui.v4.fragments;

/**
 * Base of the v4 fragments. Same back/animation hooks as the app's base fragment.
 */
public class BaseFragment extends com.ixlavio.global.base.BaseFragment {
}
