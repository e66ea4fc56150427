/*
 * Hosts a single settings sub-screen chosen by the "sub_fragment" intent extra. It sets the
 * toolbar title and a back arrow that finishes the activity, builds the matching fragment,
 * attaches optional arguments from "sub_extras", and places the fragment in the sub_fragment
 * container. Connection tracking is inherited from ConnectionBaseActivity.
 */
package com.dalrorio.efly;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dalrorio.device.DeviceUtils;

public class SubSettingsActivity extends ConnectionBaseActivity {

    private void showSubFragment() {

        Intent intent = getIntent();
        // The tag must be present, because a switch on a null String throws NullPointerException.
        String tag = intent.getStringExtra("sub_fragment");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // An unrecognized tag keeps the generic settings title.
        int titleId = R.string.title_settings;
        switch (tag) {
            case "mag_calibration_fragment":
                titleId = R.string.pref_mag_calibration;
                break;
            case "gyro_calibration_fragment":
                titleId = R.string.pref_gyro_calibration;
                break;
            case "about_drone_fragment":
                titleId = R.string.pref_about_drone;
                break;
            case "firmware_update_fragment":
                titleId = R.string.upd_version_title;
                break;

        }
        toolbar.setTitle(titleId);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // An unrecognized tag leaves this null, so no fragment is added and only the toolbar is
        // shown.
        Fragment fragment = null;

        switch (tag) {
            case "mag_calibration_fragment":
                fragment = new MagCalibrationFragment();
                break;
            case "gyro_calibration_fragment":
                fragment = new GyroCalibrationFragment();
                break;
            case "about_drone_fragment":
                fragment = new AboutDroneFragment();
                break;
            case "firmware_update_fragment":
                fragment = new FirmwareUpdateFragment();
                break;

        }

        if (fragment != null) {

            if ( intent.hasExtra("sub_extras") ){

                // inject the arguments to the fragment
                Bundle extras = intent.getBundleExtra("sub_extras");
                // Arguments must be set before the transaction commits, so the fragment can read
                // them when it is created.
                fragment.setArguments(extras);
            }

            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            // The tag is passed so the fragment can later be found by the same tag.
            fm.replace(R.id.sub_fragment, fragment, tag);
            fm.commit();
        }

    }

    @Override
    public void onConnectionEstablished() {
        super.onConnectionEstablished();
    }

    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configuration runs before the content view is set.
        DeviceUtils.configure(this);

        setContentView(R.layout.sub_settings_layout);

        // Must run after setContentView, because it looks up the toolbar in that layout.
        showSubFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
