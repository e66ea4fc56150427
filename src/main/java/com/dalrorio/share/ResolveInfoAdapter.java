/*
 * Shows a list of ResolveInfo entries as centered text labels, each with its app's icon above it.
 * The list is held by reference, so getCount reflects its current size.
 */
package com.dalrorio.share;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ResolveInfoAdapter extends BaseAdapter {

    private List<ResolveInfo> resolveInfos;

    public ResolveInfoAdapter(List<ResolveInfo> resolveInfos) {
        this.resolveInfos = resolveInfos;
    }

    @Override
    public int getCount() {
        return resolveInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return resolveInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        PackageManager pm = viewGroup.getContext().getPackageManager();
        ResolveInfo resolveInfo = resolveInfos.get(position);
        TextView tv = null;
        // A new TextView gets its gravity and 10sp size once. A recycled view keeps those settings
        // and only has its label replaced.
        if (view == null) {
            tv = new TextView(viewGroup.getContext());
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText(resolveInfo.loadLabel(pm));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            tv = (TextView) view;
            tv.setText(resolveInfo.loadLabel(pm));
        }
        // The icon goes in the top compound slot at its intrinsic size. It is set on every bind,
        // so a recycled view never shows the previous row's icon.
        tv.setCompoundDrawablesWithIntrinsicBounds(null, resolveInfo.loadIcon(pm), null, null);
        return tv;
    }
}
