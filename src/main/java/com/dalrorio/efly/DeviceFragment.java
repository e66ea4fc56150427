/*
 * Shows the drone whose Wi-Fi the phone is on, or a hint that opens the Wi-Fi settings. Each
 * connection hook re-runs showDevice, which reads the inherited `connected` flag. The fly button
 * opens a bottom dialog whose two choices store the drone's name in the application, then start
 * the two-stick or one-hand flight screen.
 */
package com.dalrorio.efly;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.rc.AppResources;
import com.dalrorio.widget.BottomDialog;

/**
 * The Devices tab: the drone whose Wi-Fi the phone is on, with the way to the flight screens, or a
 * hint that opens the Wi-Fi settings to join one.
 */
public class DeviceFragment extends ConnectionFragment implements View.OnClickListener, BottomDialog.BottomDialogListener {

    private TextView hintView;
    private View deviceView;
    private ImageView imageView;
    private TextView nameView;
    private View flyButton;
    private DeviceInfo device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device, container, false);
        hintView = v.findViewById(R.id.device_hint);
        deviceView = v.findViewById(R.id.device_panel);
        imageView = v.findViewById(R.id.device_image);
        nameView = v.findViewById(R.id.device_name);
        flyButton = v.findViewById(R.id.device_fly);
        hintView.setOnClickListener(this);
        flyButton.setOnClickListener(this);
        // Fills the views from the state already known, because the service may have bound before
        // the view existed.
        showDevice();
        return v;
    }

    @Override
    protected void onConnectionEstablished() {
        // super runs first so `connected` is updated before showDevice reads it.
        super.onConnectionEstablished();
        showDevice();
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
        showDevice();
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        showDevice();
    }

    private void showDevice() {
        // The hooks can fire before onCreateView or after the fragment is detached; both cases
        // return here.
        if (hintView == null || getActivity() == null) {
            return;
        }
        // When connected, getInstance never gives null: an unrecognised SSID yields an
        // UnknownDevice, so the panel shows "Unknown" rather than the hint.
        device = connected ? DeviceInfo.getInstance(getActivity()) : null;
        hintView.setVisibility(device == null ? View.VISIBLE : View.GONE);
        deviceView.setVisibility(device == null ? View.GONE : View.VISIBLE);
        if (device != null) {
            nameView.setText(device.getDisplayName());
            // For ids with no picture this is 0, which leaves the view without an image.
            imageView.setImageResource(getPicture(device.getId()));
        }
    }

    /** The models' pictures; none for the others. */
    private static int getPicture(int model) {
        // Only ids 4 to 7 have pictures. The Cicada models (1 to 3) and unknown (0) fall to the
        // default.
        switch (model) {
            case 4:
                return AppResources.DrawableRes.img_airselfie2;
            case 5:
                return AppResources.DrawableRes.img_esmore;
            case 6:
                return AppResources.DrawableRes.img_esultra;
            case 7:
                return AppResources.DrawableRes.img_esfun;
            default:
                return 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == hintView) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (v == flyButton) {
            new BottomDialog(getActivity()).setListener(this);
        }
    }

    @Override
    public void onTitleClick(BottomDialog dialog) {
    }

    @Override
    public void onOneClick(BottomDialog dialog) {
        fly(dialog, DualHandsRCActivity.class);
    }

    @Override
    public void onTwoClick(BottomDialog dialog) {
        fly(dialog, SingleHandRCActivity.class);
    }

    private void fly(BottomDialog dialog, Class<?> screen) {
        dialog.dismissDialog();
        ((eFlyApplication) getActivity().getApplication()).setCurrentDevice(new DeviceInfo.Profile(device.getDisplayName()));
        startActivity(new Intent(getActivity(), screen));
    }
}
