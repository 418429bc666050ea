/*
 * Header bar with a back button and a caption, each configured through protected hooks that
 * subclasses override. By default it sets no click listener, keeps the button invisible and shows
 * the oncam_title string.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.global.R;

public class HeaderFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three hooks are called while the view is built, so values an override depends on
        // must be ready by onCreateView.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.v4_oncam_header_fragment, null);

        Button backButton = (Button) view.findViewById(R.id.oncam_header_back_button);
        backButton.setVisibility(getBackButtonVisibility());
        backButton.setOnClickListener(createBackListener());

        TextView caption = (TextView) view.findViewById(R.id.oncam_header_caption);
        caption.setText(getCaption());

        return view;
    }


    protected View.OnClickListener createBackListener() {
        return null;
    }

    protected int getBackButtonVisibility() {
        // INVISIBLE rather than GONE, so the hidden button still takes its layout space.
        return View.INVISIBLE;
    }

    protected String getCaption() {
        return this.getString(R.string.oncam_title);
    }

}
