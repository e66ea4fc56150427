/*
 * Provides the shared grid screen for gallery pages: subclasses supply names through loadItems,
 * which ends in showImages or showEmptyState, and a menu resource whose items become floating
 * buttons. A long press fades in and expands the floating action menu, and the menu's expand and
 * collapse callbacks switch the grid between plain item clicks and multiple choice, so a selection
 * exists only while the menu is open. The fragment registers as a back entry with a host activity
 * that accepts it, lets a back press collapse the menu first, and collapses the menu on each
 * page-change broadcast received between onResume and onPause.
 */
package com.dalrorio.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrorio.efly.BackStack;
import com.dalrorio.efly.ConnectionFragment;
import com.dalrorio.efly.PageBroadcaster;
import com.dalrorio.efly.R;
import com.dalrorio.cache.ImageLoader;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

/**
 * Display pictures (remote and local)
 */
public abstract class BaseGalleryFragment extends ConnectionFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        BackStack.BackEntry {
    /**
     * Set in onCreateView; the casts below assume its adapter is a GalleryAdapter, as installed by
     * showImages, and the adapter stays null until the first showImages call.
     */
    protected GridView gridView;
    /**
     * Copy of the names last passed to showImages, in grid order; subclasses hand it to detail
     * screens together with a clicked position, so it must stay aligned with the adapter.
     */
    protected String[] imagePaths;

    /**
     * Activity that accepted this fragment as a back entry in onAttach, kept so onDetach removes
     * the same entry; null when the activity does not implement the listener.
     */
    private BackStack.BackStackListener fragmentHost;

    private FloatingActionsMenu actionMenu;
    private TextView noPicturesView;
    private ProgressBar progressBar;

    /**
     * Page-change registration handle: registered in onResume and unregistered in onPause.
     */
    private PageBroadcaster pageBroadcaster = new PageBroadcaster();

    /**
     * Grid position of the long-pressed item, or -1; onMenuExpanded reads it to pre-check that
     * item, and onMenuCollapsed resets it.
     */
    private int selectedPosition = -1; //long selected item

    /**
     * Switches the grid into multi-selection while the action menu is expanded
     * and back to plain item clicks once it collapses.
     */
    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener actionMenuListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
        @Override
        public void onMenuExpanded() {
            // Until the first showImages there is no adapter, so the check marks are only switched
            // when one exists.
            GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.setCheckVisible(true);
            }
            // Multiple choice lets taps check items; clearing both listeners keeps a tap from
            // opening the item while the user is selecting.
            gridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            gridView.setOnItemClickListener(null);
            gridView.setOnItemLongClickListener(null);
            // For example, a long press on position 3 expands the menu and item 3 starts out
            // checked as the first selection.
            if (selectedPosition != -1) {
                gridView.setItemChecked(selectedPosition, true);
            }
        }

        @Override
        public void onMenuCollapsed() {
            // Selection is cleared while multiple choice is still active, so the next expand
            // starts with only the long-pressed item checked.
            setAllItemsChecked(false);
            GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.setCheckVisible(false);
            }
            gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            gridView.setOnItemClickListener(BaseGalleryFragment.this);
            gridView.setOnItemLongClickListener(BaseGalleryFragment.this);
            selectedPosition = -1;

            // The menu stays hidden after the fade until the next long press fades it back in.
            fadeOutActionMenu();
        }

    };


    /**
     * Checks or unchecks each adapter position in turn, doing nothing without an adapter. The grid
     * ignores setItemChecked in choice mode none, so this only has effect while the menu is
     * expanded.
     */
    protected void setAllItemsChecked(boolean checked) {
        final ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            gridView.setItemChecked(i, checked);
        }
    }

    /**
     * Makes the grid the visible part and hides the empty text, progress bar and menu. The first
     * call creates the adapter and passes checkVisible to GalleryAdapter's third constructor
     * parameter, which selects local or remote path resolution and loader; later calls only swap
     * the paths, so the flag matters only on that first call. Returns early when the fragment has
     * no activity.
     */
    protected void showImages(final String[] files, boolean checkVisible) {
        if (getActivity() == null) {
            return;
        }
        noPicturesView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        actionMenu.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.VISIBLE);

        // A copy, so later changes to the caller's array do not alter what the grid and detail
        // screens see.
        imagePaths = files.clone();

        ListAdapter listAdapter = gridView.getAdapter();

        if (listAdapter == null) {
            GalleryAdapter adapter = new GalleryAdapter(getActivity(), imagePaths, checkVisible);
            gridView.setAdapter(adapter);
        }else{
            GalleryAdapter adapter = (GalleryAdapter) listAdapter;
            adapter.setPaths(imagePaths);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Returns true without touching the menu when the fragment is not visible or is not the
     * user-visible page.
     */
    @Override
    public boolean isReady() {
        if (!isVisible() || !getUserVisibleHint()) {
            return true;
        }

        // Otherwise the menu's expanded state decides whether it is collapsed and the press is
        // reported as handled.
        if (actionMenu.isExpanded()) {
            actionMenu.collapse();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Fades alpha from 1 to 0 over 300 ms; at the end the view is hidden and alpha set back to 1,
     * so the next time it is made visible it is not stuck transparent.
     */
    private void fadeOutActionMenu() {
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(actionMenu, "alpha", 1f, 0f)
                .setDuration(300);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                actionMenu.setAlpha(1f);
                actionMenu.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
    }

    /**
     * Counterpart of fadeOutActionMenu: on start alpha is forced to 0 before the view is made
     * visible, so the menu appears from transparent and ramps to 1 over 300 ms.
     */
    private void fadeInActionMenu() {
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(actionMenu, "alpha", 0f, 1f)
                .setDuration(300);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                actionMenu.setAlpha(0f);
                actionMenu.setVisibility(View.VISIBLE);
            }

        });
        anim.start();
    }

    /**
     * Hook run by showEmptyState before the empty text is shown, letting a subclass set its text
     * and icon.
     */
    protected void updateEmptyView(TextView emptyView) {
    }

    /**
     * Hook for taps on the empty-state text, routed through onClick.
     */
    protected void onNoPicturesClicked() {
    }

    /**
     * Subclasses fill the grid here, ending in showImages or showEmptyState; it runs on each
     * onResume.
     */
    protected abstract void loadItems();

    protected void onPostLoad() {

    }

    /**
     * Menu resource whose items addActionMenuItems turns into floating buttons, read once per
     * onCreateView.
     */
    protected abstract int getMenuResId();

    /**
     * The subclass fills the empty view first; it then becomes the only visible part, with grid,
     * progress bar and menu hidden.
     */
    protected void showEmptyState() {
        updateEmptyView(noPicturesView);
        actionMenu.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
        noPicturesView.setVisibility(View.VISIBLE);
    }

    /**
     * Only shows the bar; showImages and showEmptyState hide it again.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the MenuItem behind the floating button that was tapped; subclasses switch on its
     * id.
     */
    protected void onMenuItemSelected(MenuItem item) {

    }

    protected void collapseActionMenu() {
        actionMenu.collapse();
    }

    /**
     * Walks the grid's checked-position map and returns the name at every position whose value is
     * true, in key order; unchecked items can remain as false entries, hence the test. Callers
     * need the menu expanded, since in choice mode none the grid returns no map.
     */
    protected ArrayList<String> getSelectedPaths() {
        SparseBooleanArray items = gridView.getCheckedItemPositions();
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            int key = items.keyAt(i);
            boolean checked = items.valueAt(i);
            if (checked) {
                paths.add((String) gridView.getItemAtPosition(key));
            }
        }
        return paths;
    }

    /**
     * Needs an adapter from a prior showImages; setPaths replaces the loader on every reload, so a
     * stored reference can go stale.
     */
    protected ImageLoader getImageLoader() {
        return ((GalleryAdapter) gridView.getAdapter()).getImageLoader();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof BackStack.BackStackListener) {
            BackStack.BackStackListener backStack = (BackStack.BackStackListener) activity;
            backStack.addBackEntry(this);
            fragmentHost = backStack;

        }
    }

    /**
     * Only the empty-state view has this fragment as its click listener.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(noPicturesView)) {
            onNoPicturesClicked();
        }
    }

    /**
     * Caches the child views, starts in plain-click mode with no choice, and builds the floating
     * buttons; from then on the menu listener switches modes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_global_gallery, container, false);

        gridView = (GridView) v.findViewById(R.id.gridView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        noPicturesView = (TextView) v.findViewById(R.id.no_pictures_action_view);
        actionMenu = (FloatingActionsMenu) v.findViewById(R.id.action_button);

        noPicturesView.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        actionMenu.setOnFloatingActionsMenuUpdateListener(actionMenuListener);

        addActionMenuItems();

        return v;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (fragmentHost != null) {
            fragmentHost.removeBackEntry(this);
        }
        fragmentHost = null;
    }

    /**
     * Reached only while the menu is collapsed, since expanding removes this listener; hands on
     * the name at the tapped position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long idNumber) {
        onItemOpened(position, (String) parent.getItemAtPosition(position));
    }


    /**
     * Stores the position for the multiple choice handler, fades the menu in and expands it only
     * when it is not expanded yet. Returning true keeps the long press from also being delivered as a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() == null) {
            return false;
        }

        selectedPosition = position;

        fadeInActionMenu();

        if (!actionMenu.isExpanded()) {
            actionMenu.expand();
        }
        return true;
    }

    /**
     * Hook for opening a tapped item; the base does nothing.
     */
    protected void onItemOpened(int position, String name) {
    }


    @Override
    public void onPause() {
        super.onPause();
        pageBroadcaster.unregisterPageChange(getActivity());
    }

    /**
     * Reloads on each resume so files changed elsewhere appear, then listens for page changes
     * until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadItems();
        pageBroadcaster.registerPageChange(getActivity(), pageChangeListener);
    }

    /**
     * Inflates the menu resource into a PopupMenu only to read its items, then adds one floating
     * button per item with that item's icon and theme colours. Each click listener captures its
     * own final item, so onMenuItemSelected receives the MenuItem matching the tapped button.
     */
    private void addActionMenuItems() {
        if (getActivity() == null) {
            return;
        }

        int resId = getMenuResId();
        PopupMenu menu = new PopupMenu(getActivity(), actionMenu);
        menu.inflate(resId);
        final Menu actions = menu.getMenu();

        for (int i = 0; i < actions.size(); i++) {
            com.getbase.floatingactionbutton.FloatingActionButton fab = new com.getbase.floatingactionbutton.FloatingActionButton(getActivity());
            fab.setColorNormalResId(R.color.colorPrimary);
            fab.setColorPressedResId(R.color.colorPrimaryDark);
            final MenuItem item = actions.getItem(i);
            fab.setIconDrawable(item.getIcon());
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onMenuItemSelected(item);
                }

            });

            actionMenu.addButton(fab);
        }

    }

    /**
     * A page change collapses the menu, which through onMenuCollapsed clears the selection and
     * fades the menu out.
     */
    private PageBroadcaster.PageChangeListener pageChangeListener = new PageBroadcaster.PageChangeListener() {

        @Override
        public void onPageChanged(int pageId) {
            collapseActionMenu();
        }

    };

}
