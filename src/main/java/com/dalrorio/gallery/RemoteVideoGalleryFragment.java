/*
 * Shows only the drone's videos, sorted by name in descending order. Opening one plays a copy
 * already downloaded to the local video folder, matched by the part of the path after the last
 * slash. If no such file exists, a toast asks the user to download it first.
 */
package com.dalrorio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.drone.MediaList;
import com.dalrorio.efly.R;
import com.dalrorio.storage.StoragePaths;
import com.dalrorio.widget.LocalVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemoteVideoGalleryFragment extends RemoteGalleryBaseFragment {
    @Override
    protected void onItemOpened(int index, String path) {
        super.onItemOpened(index, path);
        if (this.getActivity() == null) {
            return;
        }

        String dir = StoragePaths.getVideoDir();
        // find lastIndex of "/"
        int pos = path.lastIndexOf('/');
        if (pos != -1) {
            // The kept part starts with the slash, e.g. /video/a.mp4 gives /a.mp4, which File(dir,
            // child) places inside dir.
            path = path.substring(pos);
        }

        File f = new File(dir, path);
        if (f.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The absolute path is parsed as the URI with no scheme and handed to
            // LocalVideoPlayerActivity.
            intent.setDataAndType(Uri.parse(f.getAbsolutePath()), "video/*");
            intent.putExtra("useProxy", false);
            intent.setClass(getActivity(), LocalVideoPlayerActivity.class);
            startActivity(intent);
        } else {
            DeviceUtils.showToast(getActivity(), R.string.gallery_hint_video_download_first);
        }
    }

    @Override
    protected String[] filterMedia(String[] medias) {
        ArrayList<String> sources = new ArrayList<String>();
        for (String m : medias) {
            if (DeviceUtils.isVideo(m)) {
                sources.add(m);
            }
        }

        // reverse order by its name
        Collections.sort(sources, new Comparator<String>() {
            public int compare(String m1, String m2) {
                // Descending comparison, e.g. b.mp4 before a.mp4.
                return m2.compareTo(m1);
            }
        });

        return sources.toArray(new String[sources.size()]);
    }

    @Override
    protected int getMediaModel() {
        // Video only
        return MediaList.MODEL_VIDEO;
    }
}
