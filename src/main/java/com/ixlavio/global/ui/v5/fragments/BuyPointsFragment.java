package com.ixlavio.global.ui.v5.fragments;

/**
 * The gift view's name for the buy-points screen: it is BuyGiftPointsFragment (setOrigin tells
 * where back returns to).
 */
public class BuyPointsFragment extends BuyGiftPointsFragment {
}
