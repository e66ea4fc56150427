/*
 * Hosts the tutorial tabs in a ViewPager linked to a TabLayout. A boolean resource chooses between
 * three tabs (videos, manuals, FAQ) and a single FAQ tab. getItem, getCount and getPageTitle all
 * branch on that flag, so they must change together. Child fragments are looked up by tag in the
 * child fragment manager before new ones are created.
 */
package com.dalrorio.tutorials;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.efly.ConnectionFragment;
import com.dalrorio.efly.R;
import com.dalrorio.widget.TabPagerAdapter;

public class TutorialTabsFragment extends ConnectionFragment {
    /**
     * Overwritten from R.bool.show_tutorial in onCreateView, before the adapter is built.
     */
    private boolean showTutorialTabs = true;

    private Fragment getTabFragment(String tag) {
        Fragment fragment;

        // A fragment the child fragment manager already holds under this tag is returned as it is.
        // A new one is created only when none exists, and an unknown tag returns null.
        fragment = this.getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if ("tutorial_videos".equals(tag)) {
                fragment = new VideoFragment();
            } else if ("tutorial_manuals".equals(tag)) {
                fragment = new ManualFragment();
            } else if ("tutorial_faq".equals(tag)) {
                fragment = new FaqFragment();
            }
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        TabLayout layout = (TabLayout) view.findViewById(R.id.tutorial_tab);
        ViewPager pager = (ViewPager) view.findViewById(R.id.tutorial_pager);

        showTutorialTabs = getResources().getBoolean(R.bool.show_tutorial);

        TabPagerAdapter adapter = new TabPagerAdapter(this.getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                String tag = null;

                if (showTutorialTabs) {
                    if (position == 0) {
                        tag = "tutorial_videos";
                    } else if (position == 1) {
                        tag = "tutorial_manuals";
                    } else if (position == 2) {
                        tag = "tutorial_faq";
                    } else {
                        // Positions past 2 have no tab and return null. getCount keeps the pager
                        // below that.
                        return null;
                    }
                } else {
                    // With the tabs hidden, every position maps to FAQ, and getCount reports a
                    // single page.
                    tag = "tutorial_faq";
                }

                return getTabFragment(tag);
            }

            @Override
            public int getCount() {
                if (showTutorialTabs) {
                    return 3;
                } else {
                    return 1;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (showTutorialTabs) {
                    if (position == 0) {
                        return getString(R.string.tutorials_title_videos);
                    } else if (position == 1) {
                        return getString(R.string.tutorials_title_manuals);
                    } else if (position == 2) {
                        return getString(R.string.tutorials_title_faq);
                    } else {
                        return null;
                    }
                } else {
                    return getString(R.string.tutorials_title_faq);
                }
           }
        };
        pager.setAdapter(adapter);

        layout.setupWithViewPager(pager);
        // Three tabs use fixed mode, which shows them all at once. A lone FAQ tab uses scrollable
        // mode.
        if (adapter.getCount() > 1) {
            layout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            layout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        return view;
    }
}
