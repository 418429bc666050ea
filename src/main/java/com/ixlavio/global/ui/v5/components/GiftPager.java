/*
 * Turns every page change into an immediate jump by forcing smooth scrolling off in both
 * setCurrentItem overloads.
 */
package com.ixlavio.global.ui.v5.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GiftPager extends ViewPager {

    public GiftPager(Context context) {
        super(context);
    }

    public GiftPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }

    /**
     * The smoothScroll argument is ignored, so calls that ask for an animation also jump straight
     * to the page.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, false);
    }
}
