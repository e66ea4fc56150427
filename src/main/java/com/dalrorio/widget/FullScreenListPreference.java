/*
 * Replaces the usual ListPreference dialog with a full-screen fragment that lists the entries as
 * separate preferences. A click swaps the chooser into the container given to attachTo and
 * adds it to the back stack. Picking an item reports its title back through a ChoiceListener,
 * which maps it to the matching entry value, stores it and notifies change listeners. The chooser
 * then pops itself off the back stack.
 */
package com.dalrorio.widget;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalrorio.efly.R;
import com.dalrorio.device.DisplayUtils;

import java.lang.ref.WeakReference;

public class FullScreenListPreference extends ListPreference
{
    /**
     * Held weakly so the preference does not keep the hosting fragment alive; onClick does nothing
     * before attachTo or once the fragment has been collected.
     */
    private WeakReference<PreferenceFragment> fragmentRef;
    /**
     * View id of the container that the chooser fragment replaces; set together with fragmentRef.
     */
    private int containerId;

    public FullScreenListPreference(Context context) {
        super(context);
    }

    public FullScreenListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(PreferenceFragment fragment, int containerId) {
        fragmentRef = new WeakReference<>(fragment);
        this.containerId = containerId;
    }

    private FullScreenListChooserFragment.ChoiceListener chooserListener
            = new FullScreenListChooserFragment.ChoiceListener()
    {
        // Maps a displayed title back to its value by index, using the first equal entry. Example:
        // with entries {"Low", "High"} and values {"1", "2"}, the title "High" stops at i = 1 and
        // returns "2", while an unknown title runs i to the length and returns null.
        private CharSequence findEntryValue(CharSequence title) {
            int i = 0;
            CharSequence[] entries = getEntries();
            for (; i < entries.length; i++) {
                if (entries[i].equals(title)) break;
            }
            if (i >= entries.length)
                return null;
            else
                return getEntryValues()[i];
        }

        @Override
        public void onChoose(Preference pref) {
            CharSequence value = findEntryValue(pref.getTitle());
            // A title with no matching entry changes nothing. Otherwise the change listener is
            // asked, and only a value it accepts is persisted and shown.
            if (value != null && callChangeListener(value)) {
                setValue(value.toString());
                notifyChanged();
            }
        }
    };

    @Override
    protected void onClick() {
        if (fragmentRef == null)
            return;
        PreferenceFragment fragment = fragmentRef.get();
        if (fragment == null)
            return;

        FullScreenListChooserFragment newFragment
                = FullScreenListChooserFragment.newInstance(this.getEntries());
        newFragment.setListener(chooserListener);
        // A chooser made again by the system finds this preference through these two.
        newFragment.setTargetFragment(fragment, 0);
        newFragment.getArguments().putString("key", getKey());

        FragmentManager mgr = fragment.getFragmentManager();
        FragmentTransaction t = mgr.beginTransaction();

        // The four animators are used, in order, for enter, exit, back-stack pop enter and pop
        // exit.
        t.setCustomAnimations(R.animator.animator_pop_in, R.animator.animator_fade_out,
                R.animator.animator_push_in, R.animator.animator_fade_out);
        t.replace(containerId, newFragment);
        // Adding to the back stack lets onPreferenceClick, or the Back key, return to the fragment
        // that was replaced.
        t.addToBackStack("Chooser");
        t.commit();
    }

    public static class FullScreenListChooserFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener
    {
        interface ChoiceListener {
            void onChoose(Preference pref);
        }

        /**
         * When null, as in a chooser made again by the system, the preference that opened it is
         * looked up in the target fragment by its key.
         */
        private ChoiceListener listener;

        public static FullScreenListChooserFragment newInstance(CharSequence[] entries)
        {
            FullScreenListChooserFragment fragment = new FullScreenListChooserFragment();
            Bundle args = new Bundle();
            args.putCharSequenceArray("entries", entries);
            fragment.setArguments(args);
            return fragment;
        }

        public void setListener(ChoiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The screen comes from an XML resource and is then filled in code with one clickable
            // Preference per entry title.
            addPreferencesFromResource(R.xml.pref_empty);
            PreferenceScreen screen = getPreferenceScreen();

            Bundle bundle = getArguments();
            CharSequence[] children = bundle.getCharSequenceArray("entries");
            // Fails fast when the fragment was created without the entries argument that
            // newInstance supplies.
            if (children == null)
                throw new NullPointerException("entries must be assigned");
            for (CharSequence child : children) {
                Preference pref = new Preference(getActivity());
                pref.setLayoutResource(R.layout.pref_item_camera_tone_chooser_layout);
                pref.setTitle(child);
                screen.addPreference(pref);
                pref.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.fragment_camera_tone, container, false);
        }

        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if (listener == null && getTargetFragment() instanceof PreferenceFragment) {
                Preference owner = ((PreferenceFragment) getTargetFragment())
                        .findPreference(getArguments().getString("key"));
                if (owner instanceof FullScreenListPreference)
                    listener = ((FullScreenListPreference) owner).chooserListener;
            }
            if (listener != null)
                listener.onChoose(preference);
            // Pops synchronously, right after the listener has stored the value, returning to the
            // fragment that onClick replaced.
            getFragmentManager().popBackStackImmediate();
            return true;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            // android.R.id.list is the ListView a PreferenceFragment's layout must contain; its
            // divider is restyled to 1 dp.
            ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setDivider(getResources().getDrawable(R.drawable.pref_camera_tone_list_divider));
            list.setDividerHeight(DisplayUtils.dpToPx(getActivity(), 1.0f));
        }
    }
}
