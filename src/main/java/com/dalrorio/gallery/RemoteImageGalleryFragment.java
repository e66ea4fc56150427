/*
 * Shows only the drone's photos, sorted by name in descending order. A tapped photo opens in
 * ImageActivity in remote mode, along with the full path list and its index. When that activity
 * returns result 1 with list_changed set, the list is fetched again.
 */
package com.dalrorio.gallery;

import android.content.Intent;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.drone.MediaList;
import com.dalrorio.gallery.details.ImageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemoteImageGalleryFragment extends RemoteGalleryBaseFragment {
    @Override
    protected void onItemOpened(int index, String path) {
        super.onItemOpened(index, path);
        if (this.getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.putExtra("image_address", imagePaths);
        intent.putExtra("position", index);
        intent.putExtra("mode", "remote");
        // Request code 2 is matched in onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    protected String[] filterMedia(String[] medias) {
        ArrayList<String> sources = new ArrayList<String>();
        for (String m : medias) {
            if (DeviceUtils.isPhoto(m)) {
                sources.add(m);
            }
        }

        // reverse order by its name
        Collections.sort(sources, new Comparator<String>() {
            // Descending comparison, e.g. b.jpg before a.jpg.
            public int compare(String m1, String m2) {
                return m2.compareTo(m1);
            }
        });

        return sources.toArray(new String[sources.size()]);
    }

    @Override
    protected int getMediaModel() {
        // Images only
        return MediaList.MODEL_IMAGE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only for request 2 with result 1; onPostLoad then re-requests the photo
        // list.
        if (requestCode == 2 && resultCode == 1) {
            boolean imageChanged = data.getBooleanExtra("list_changed", false);
            if (imageChanged) {
                onPostLoad();
            }
        }
    }
}
