/*
 * Supplies a fragment whose view is only the inflated canvas layout, with no fields, listeners or
 * data of its own.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.global.R;

public class OncamCanvasFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v4_oncam_canvas_fragment, null);

        return v;
    }

}
