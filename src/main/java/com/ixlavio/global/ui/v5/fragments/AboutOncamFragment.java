/*
 * Shows an about screen with the app version, a region label taken from UiUtils.getTimezone(), and
 * close, back and website actions. The view references are found in onViewCreated and used in
 * onActivityCreated, which relies on the fragment lifecycle running onViewCreated first. One
 * ButtonClickListener serves the close, back and website views and tells them apart by view id.
 * Repeated taps on the version label replace its text with the commit details from CommonUtils.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

public class AboutOncamFragment extends BaseFragment {

    private static final String logTag = AboutOncamFragment.class
            .getSimpleName();
    //@f:off
    private ImageView closeImageView;
    private TextView backTextView, versionTextView, regionTextView,
            websiteTextView;
    //@f:on
    private ButtonClickListener clickListener;
    private static final int requestCode = 1;

    /**
     * Counts taps on the version label. It is reset in onActivityCreated and after each time the
     * commit details are shown.
     */
    private int tapCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.TRACE(logTag, "");

        // Uses the view the base class returns if it gives one, and inflates the about layout only
        // when that is null.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container,
                savedInstanceState);
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.v5_about_oncam, null);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(logTag, "");

        clickListener = new ButtonClickListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(logTag, "");

        // These fields are non-null here only because onViewCreated has already assigned them.
        closeImageView.setOnClickListener(clickListener);
        backTextView.setOnClickListener(clickListener);
        websiteTextView.setOnClickListener(clickListener);

        // Prefixes the app version with "V", so a version string of 5.2 is shown as "V5.2".
        versionTextView.setText("V" + CommonUtils.getAppVersion(getActivity()));

        tapCount = 0;

        versionTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tapCount++;

                // The test is strictly greater than 5, so taps one to five do nothing and the
                // sixth shows the details. The count then returns to zero, so the next reveal
                // needs six more taps.
                if (tapCount > 5) {
                    System.out.println("GITLAB_B: android_sdk_version_3_r59_compressed_lmmd");
                    System.out.println("GITLAB_C: 82bd1be51_a8f95844");
                    versionTextView.setText(CommonUtils
                            .getCommitDetails(OncamApplication.getContext()));
                    tapCount = 0;
                }
            }
        });

        regionTextView.setText(UiUtils.getTimezone());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeImageView = (ImageView) view.findViewById(R.id.closeImageView);
        backTextView = (TextView) view.findViewById(R.id.backTextView);
        versionTextView = (TextView) view.findViewById(R.id.version_text_view);
        regionTextView = (TextView) view.findViewById(R.id.region_text_view);
        websiteTextView = (TextView) view.findViewById(R.id.website_text_view);
    }

    @Override
    public void onResume() {
        Log.TRACE(logTag, "");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.TRACE(logTag, "");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.TRACE(logTag, "");
        super.onDestroy();
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Stays null for the close and website cases, so only the back case reaches the
            // fragment transaction below.
            MyProfileFragment fragment = null;
            switch (v.getId()) {
            case R.id.closeImageView:
                // Close hands off to the activity's own back handling instead of building a
                // transaction.
                getActivity().onBackPressed();
                break;
            case R.id.backTextView:
                fragment = new MyProfileFragment();
                break;
            case R.id.website_text_view:
                Intent intent = new Intent();
                // ACTION_VIEW with the browsable category lets a browser-capable app open the
                // site.
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://www.vendor.example"));
                startActivity(intent);
                break;
            }

            if (fragment != null) {
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                // The animations are set before replace so that they apply to this transaction.
                transaction.setCustomAnimations(R.anim.fade_in,
                        R.anim.translate_fade_out);
                // Puts a new profile fragment in place of whatever fragment is in the shared
                // gotoliveFrameLayout container.
                transaction.replace(R.id.gotoliveFrameLayout, fragment);
                transaction.commit();
            }
        }
    }
}
