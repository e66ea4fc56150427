/*
 * Hosts four gallery pages behind a fixed TabLayout and swaps the matching child fragment into the
 * content container when a tab is selected. Tabs are matched by their visible text against string
 * resources; the new position is then stored and broadcast as a page change, which the gallery
 * pages use to collapse their action menus. A tab-switch broadcast received between onResume and
 * onPause selects a tab by position, and the selected position is saved and reselected after the
 * view is recreated.
 */
package com.dalrorio.gallery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.efly.ConnectionFragment;
import com.dalrorio.efly.PageBroadcaster;
import com.dalrorio.efly.R;
import com.dalrorio.cache.download.PlaybackState;

/**
 * Selector for remote/local videos/pictures page
 * Auto selector between remote/local gallery base on conneciton status
 */
public class GalleryTabFragment extends ConnectionFragment {
    private TabLayout tabLayout;

    /**
     * Position of the last selected tab, saved under "current_gallery".
     */
    private int selectedTab;
    /**
     * Set when the view is rebuilt from saved state, which keeps onServiceBound from changing the
     * tab.
     */
    private boolean restoring = false;
    private PageBroadcaster pageBroadcaster = new PageBroadcaster();

    /** An empty phone tab asks, by broadcast, for the drone's tab. */
    private PageBroadcaster.TabSwitchListener tabSwitchListener = new PageBroadcaster.TabSwitchListener() {
        @Override
        public void onTabSwitched(int position) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
    };


    /**
     * Reuses a child fragment already registered under the tag, otherwise creates the one for that
     * tag, then replaces the content container with it. The tags are the four fixed strings used
     * by the tab listener and onCreateView.
     */
    private void showGallery(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if ("remote_videos".equals(tag)) {
                fragment = new RemoteVideoGalleryFragment();

            } else if ("remote_pictures".equals(tag)) {
                fragment = new RemoteImageGalleryFragment();

            } else if ("local_videos".equals(tag)){
                fragment = new LocalVideosFragment();

            }else if("local_pictures".equals(tag)){
                fragment = new LocalPicturesFragment();

            }
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment, tag);
        transaction.commit();
    }

    /**
     * On a fresh start with no connection, selects the tab at index 2, moving away from the remote
     * pictures page that onCreateView shows first.
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        if (!restoring) {
            if (!connected) {
                tabLayout.getTabAt(2).select();
            }
            restoring = false;
        }
    }

    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        // Because tabs are resolved by title, the layout's tab texts must equal these four
        // strings; a tab with other text still updates selectedTab and broadcasts.
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (getActivity() == null) {
                return;
            }

            if (getActivity().getResources().getString(R.string.gallery_title_remote_pictures).equals(
                    tab.getText())) {
                showGallery("remote_pictures");

            } else if (getActivity().getResources().getString(R.string.gallery_title_remote_videos).equals(
                    tab.getText())) {
                showGallery("remote_videos");


            }else if(getActivity().getResources().getString(R.string.gallery_title_local_pictures).equals(
                    tab.getText())){
                showGallery("local_pictures");

            }else  if(getActivity().getResources().getString(R.string.gallery_title_local_videos).equals(
                    tab.getText())){
                showGallery("local_videos");

            }
            selectedTab = tab.getPosition();
            PageBroadcaster.sendPageChanged(getActivity(), selectedTab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery, container, false);

        tabLayout = (TabLayout) v.findViewById(R.id.gallery_tab);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addOnTabSelectedListener(tabListener);

        // Restores the saved position, 0 when the key is missing, and marks the fragment as
        // restoring so onServiceBound leaves the choice alone.
        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt("current_gallery", 0);
            tabLayout.getTabAt(position).select();
            restoring = true;
        } else {
            showGallery("remote_pictures");
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PlaybackState.disconnect(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        pageBroadcaster.unregisterTabSwitch(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        pageBroadcaster.registerTabSwitch(getActivity(), tabSwitchListener);
    }

    /**
     * selectedTab changes only in onTabSelected, so before any selection this saves 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_gallery", selectedTab);
    }


}
