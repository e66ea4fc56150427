/*
 * Shows the tutorial list as groups, each of which expands to one child. The constructor sets
 * expandable, so the base class calls setupListView from onCreateView and populateListView from
 * showContent instead of parsing title,url rows itself. Each manifest line is split on @@@ into a
 * group title and its child content. These go into two parallel lists that are rebuilt on every
 * load.
 */
package com.dalrorio.tutorials;

import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 使用ExpandableListView 实现分组的tutorial列表
 *
 * 当前只在FAQ中使用。
 *
 */


public abstract class ExpandableTutorialFragment extends BaseTutorialFragment {
    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<String> childUrls = new ArrayList<String>();

    public ExpandableTutorialFragment() {
        super();
        expandable = true;
    }
    @Override
    protected void setupListView(ExpandableListView listView) {
        super.setupListView(listView);
        // Tapping a child collapses its group again.
        listView.setOnChildClickListener(childClickListener);
    }

    @Override
    protected void populateListView(ExpandableListView listView, File file) {
        super.populateListView(listView, file);
        // Both lists are cleared first, so a reload replaces the previous groups instead of
        // appending to them.
        titles.clear();
        childUrls.clear();
        loadGroups(file);

        listView.setAdapter(new ExpandableTutorialAdapter(titles, childUrls));
    }

    // each line is "group title@@@child content"
    protected void loadGroups(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                String[] values = strLine.split("@@@");
                // Lines without exactly one separator are skipped. Q@@@A gives one group, while Q,
                // Q@@@ and Q@@@A@@@B give none.
                if (values.length == 2) {
                    titles.add(values[0]);
                    childUrls.add(values[1]);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) { }
            }
        }

        if (titles.size() != childUrls.size()) {
            Log.e("OnlineEpdistFragment", "group size not match with children " + titles.size() + "," + childUrls.size());
            titles.clear();
            childUrls.clear();
            titles.add("Match Error");
            childUrls.add("Match Error");
        }
    }

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Returning false leaves the click unconsumed after the collapse.
            parent.collapseGroup(groupPosition);
            return false;
        }
    };
}
