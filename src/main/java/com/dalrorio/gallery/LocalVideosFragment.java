/*
 * Local gallery page limited to videos, sorted in reverse name order; a tap plays the file in
 * LocalVideoPlayerActivity and the empty view links to tab 1.
 */
package com.dalrorio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.storage.StoragePaths;
import com.dalrorio.widget.LocalVideoPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalVideosFragment extends MediaListFragment {

    /**
     * Builds a VIEW intent whose data is the video directory plus the name with a video MIME type,
     * then setClass makes it explicit, so the in-app player handles it instead of a system
     * chooser; useProxy is false for local files.
     */
    @Override
    protected void onItemOpened(int position, String name) {
        super.onItemOpened(position, name);
        if(getActivity() == null){
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(StoragePaths.getVideoDir() + name), "video/*");
        intent.putExtra("useProxy", false);
        intent.setClass(getActivity(), LocalVideoPlayerActivity.class);
        startActivity(intent);

    }

    /**
     * The incoming names are already limited to photos and videos by loadItems; this keeps only
     * the videos.
     */
    @Override
    protected String[] filterMedia(String[] names) {
        List<String> nameList = new ArrayList<String>();

        for(String name : names) {
            if(DeviceUtils.isVideo(name)) {
                nameList.add(name);
            }
        }

        // Sorts in reverse String order, for example "b.mp4" before "a.mp4".
        Collections.sort(nameList, new Comparator<String>(){
            @Override
            public int compare(String s1, String s2) {
                return s2.compareTo(s1);
            }

        });

        return nameList.toArray(new String[nameList.size()]);
    }

    @Override
    protected int getRemoteTabIndex() {
        return 1;
    }

}
