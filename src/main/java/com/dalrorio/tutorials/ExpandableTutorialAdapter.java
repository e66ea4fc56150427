/*
 * Adapts two parallel lists for an expandable list, each question a group whose single child is
 * the answer at the same index. Both kinds of row reuse or inflate a platform layout whose root is
 * a TextView and set its text. The lists must be equal in length, since every question index is
 * also used to read the answers.
 */
package com.dalrorio.tutorials;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Questions that open to their answer.
 */
class ExpandableTutorialAdapter extends BaseExpandableListAdapter {
    private final ArrayList<String> questions;
    private final ArrayList<String> answers;

    ExpandableTutorialAdapter(ArrayList<String> questions, ArrayList<String> answers) {
        this.questions = questions;
        this.answers = answers;
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has exactly one child, its answer.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is always 0 here, so only the group index matters.
        return answers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0, since each group has one child.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private static TextView text(View convertView, ViewGroup parent, int layout, String text) {
        // The cast holds because both platform layouts used here have a TextView as their root.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        view.setText(text);
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The expandable-item layout leaves room for the group indicator.
        return text(convertView, parent, android.R.layout.simple_expandable_list_item_1, questions.get(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_list_item_1, answers.get(groupPosition));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers can be tapped.
        return true;
    }
}
