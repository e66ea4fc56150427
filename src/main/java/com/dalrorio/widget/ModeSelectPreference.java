/*
 * A preference that, when clicked, opens a full-screen ModeSelectFragment for choosing between
 * modes numbered 0 and 1. attachFragment must be called first with the host; it is held weakly,
 * and a click does nothing if it was never set or has been collected. The fragment receives its title
 * and current mode as arguments and shows a toggle with a demo image. Every toggle change is
 * reported through ModeListener, which passes the mode to setMode and then to callChangeListener.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.dalrorio.efly.R;

import java.lang.ref.WeakReference;

public class ModeSelectPreference extends Preference {

    /**
     * Each reported mode goes to callChangeListener first and is stored through setMode only when
     * accepted.
     */
    private ModeSelectFragment.ModeListener modeListener = new ModeSelectFragment.ModeListener() {
        @Override
        public void onModeSelected(int mode) {
            if (callChangeListener(mode)) {
                setMode(mode);
            }
        }
    };
    /**
     * A weak reference keeps this preference from holding the host alive after it is gone.
     */
    private WeakReference<PreferenceFragmentCompat> fragmentRef;

    public ModeSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachFragment(PreferenceFragmentCompat fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public void setMode(int mode) {
        persistInt(mode);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Either missing reference makes the call a silent no-op, so no fragment is opened.
        if (fragmentRef == null) return;

        PreferenceFragmentCompat fragment = fragmentRef.get();
        if (fragment == null) return;

        // The title names the toolbar and the persisted value is the starting mode.
        ModeSelectFragment modeSelectFragment = ModeSelectFragment.newInstance(getTitle(),
                getPersistedInt(0));
        // The listener is set directly rather than stored in the arguments. A fragment the system
        // recreates therefore has no listener, and onCheckedChanged only changes the image.
        modeSelectFragment.setListener(modeListener);

        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(android.R.id.content, modeSelectFragment);
        ft.addToBackStack("ModeSelectFragment");
        ft.commit();
    }

    public static class ModeSelectFragment extends Fragment
            implements CompoundButton.OnCheckedChangeListener {

        private ToggleButton modeToggle;
        private ImageView demoImage;
        private ModeListener listener;

        interface ModeListener {
            void onModeSelected(int mode);
        }

        /**
         * Title and mode go into the arguments bundle, so onCreateView can read them even after
         * the fragment is recreated.
         */
        public static ModeSelectFragment newInstance(CharSequence title, int mode) {
            ModeSelectFragment fragment = new ModeSelectFragment();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("title", title);
            bundle.putInt("mode", mode);

            fragment.setArguments(bundle);
            return fragment;
        }

        public void setListener(ModeListener listener) {
            this.listener = listener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Without arguments, the title is null and the mode defaults to 0.
            CharSequence title = null;
            int mode = 0;

            Bundle bundle = getArguments();
            if (bundle != null) {
                title = bundle.getCharSequence("title");
                mode = bundle.getInt("mode");
            }

            View view = inflater.inflate(R.layout.fragment_mode_select, container, false);

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setTitle(title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            modeToggle = (ToggleButton) view.findViewById(R.id.mode1_select_button);
            demoImage = (ImageView) view.findViewById(R.id.mode_demo);

            // Only 0 counts as the first mode; any other value, for example 5, shows the toggle
            // checked with the second image.
            if (mode == 0) { // Mode 1
                modeToggle.setChecked(false);
                demoImage.setImageResource(R.drawable.mode_select_mode1);
            } else { // Mode 2
                modeToggle.setChecked(true);
                demoImage.setImageResource(R.drawable.mode_select_mode2);
            }

            // The listener is attached after the initial setChecked, so restoring the state does
            // not report a selection.
            modeToggle.setOnCheckedChangeListener(this);

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the mode toggle is handled; any other button passed in is ignored.
            if (modeToggle.equals(buttonView)) {
                // Checked maps to mode 1 and unchecked to mode 0, matching the mapping in
                // onCreateView. The image updates even when no listener is set.
                if (isChecked) {
                    demoImage.setImageResource(R.drawable.mode_select_mode2);
                    if (listener == null) return;
                    listener.onModeSelected(1);
                } else {
                    demoImage.setImageResource(R.drawable.mode_select_mode1);
                    if (listener == null) return;
                    listener.onModeSelected(0);
                }
            }
        }
    }

}
