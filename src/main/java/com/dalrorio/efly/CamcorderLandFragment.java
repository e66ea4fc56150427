/*
 * Landscape camcorder controls: inflates the landscape layout and binds the snapshot, record
 * button and time label views that the base fragment requires.
 */
package com.dalrorio.efly;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CamcorderLandFragment extends CamcorderFragment {

    @Override
    protected View createLayout(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_camcorder_land, container, false);
        progressBar = rootView.findViewById(R.id.snapshot);
        recordToggle = rootView.findViewById(R.id.record_btn);
        timeLabel = rootView.findViewById(R.id.rec_time);
        return rootView;
    }
}
