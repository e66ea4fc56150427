/*
 * Local gallery page limited to photos, sorted in reverse name order; a tap starts ImageActivity
 * in local mode with the whole name array and the tapped position, and the empty view links to tab
 * 0.
 */
package com.dalrorio.gallery;

import android.content.Intent;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.gallery.details.ImageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalPicturesFragment extends MediaListFragment {

    @Override
    protected int getRemoteTabIndex() {
        return 0;
    }

    /**
     * imagePaths has the grid's order, so position indexes the same array the viewer receives.
     */
    @Override
    protected void onItemOpened(int position, String name) {
        super.onItemOpened(position, name);
        if(getActivity() == null){
            return;
        }
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.putExtra("image_address", imagePaths);
        intent.putExtra("position", position);
        intent.putExtra("mode", "local");
        startActivity(intent);

    }

    /**
     * Non-photos are dropped before sorting; an empty result makes loadItems show the empty state.
     */
    @Override
    protected String[] filterMedia(String[] names) {
        List<String> nameList = new ArrayList<String>();

        for(String name : names) {
            if(DeviceUtils.isPhoto(name)) {
                nameList.add(name);
            }
        }

        // Sorts in reverse String order, for example "b.jpg" before "a.jpg".
        Collections.sort(nameList, new Comparator<String>(){
            @Override
            public int compare(String s1, String s2) {
                return s2.compareTo(s1);
            }
        });

        return nameList.toArray(new String[nameList.size()]);
    }
}
