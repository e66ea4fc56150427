/*
 * Adapts an array of media file names to grid cells and keeps a parallel array of addresses the
 * thumbnails load from. In local mode each name is prefixed with the media directory and a
 * LocalImageLoader is used; in remote mode photo and video names become URLs from the device's
 * resolver and a RemoteImageLoader is used. getView recycles cells through a view holder, sets the
 * video or download overlay and asks the loader to display the resolved address, while names that
 * are neither photo nor video get an empty thumbnail.
 */
package com.dalrorio.gallery;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.efly.R;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.cache.ImageLoader;
import com.dalrorio.cache.LocalImageLoader;
import com.dalrorio.cache.RemoteImageLoader;
import com.dalrorio.storage.StoragePaths;
import com.dalrorio.drone.RecorderSet;

import java.io.File;

/**
 * Gallery view adapter
 */
public class GalleryAdapter extends BaseAdapter {

    private ImageLoader imageLoader;

    private Context context;

    /**
     * Fixed in the constructor; setPaths keeps the same mode.
     */
    private boolean isLocal;
    /**
     * Passed as the last displayImage argument; nothing in this class sets it to true.
     */
    private boolean fullQuality = false;
    /**
     * When false, getView hides each cell's check mark; BaseGalleryFragment sets it while the
     * action menu is expanded.
     */
    private boolean checkVisible = false;

    private String[] paths; //file name
    private String[] resolvedPaths; // address the image is loaded from


    /**
     * Supplies photo and video URLs in remote mode, taken from DeviceInfo when the adapter is
     * built.
     */
    private RecorderSet.UrlResolver urlResolver;

    /**
     * Holds a cell's child views in its tag so a recycled cell skips findViewById.
     */
    private class ItemViewHolder {
        TextView titleView;
        ImageView thumbnailView;
        ImageView videoIconView;
        ImageView downloadIconView;
    }

    /**
     * The name array is kept as given; resolvedPaths gets the same length so each index pairs a
     * name with its address.
     */
    GalleryAdapter(Context context, String[] imagePaths, boolean islocal) {
        this.context = context;
        urlResolver = DeviceInfo.getInstance(context).getUrlResolver();
        this.paths = imagePaths;
        this.resolvedPaths = new String[imagePaths.length];
        this.isLocal = islocal;

        if(islocal){
            resolveLocalPaths();
            imageLoader = new LocalImageLoader(context);
        }else {
            resolveRemotePaths();
            imageLoader = new RemoteImageLoader(context);
        }

    }

    /**
     * Called only for videos. A remote video not yet present in the local video directory shows
     * the download icon; one already stored, and any local video, shows the video icon.
     */
    private void updateMediaIcons(ItemViewHolder holder, String imagePath) {
        ImageView show;
        if (!isLocal) {
            if (!existsLocally(imagePath)) {
                holder.videoIconView.setVisibility(View.INVISIBLE);
                show = holder.downloadIconView;

            } else {
                holder.downloadIconView.setVisibility(View.INVISIBLE);
                show = holder.videoIconView;
            }

        } else {
            show = holder.videoIconView;
        }

        show.setVisibility(View.VISIBLE);

    }

    /**
     * Takes the part from the last '/' onward, or the whole name when there is none, and looks for
     * it inside the video directory; for "a/b.mp4" that is File(videoDir, "/b.mp4").
     */
    private boolean existsLocally(String filePath) {
        String dir = StoragePaths.getVideoDir();
        String fileName = null;
        int index = filePath.lastIndexOf('/');
        if (index != -1) {
            fileName = filePath.substring(index);
        } else {
            fileName = filePath;
        }
        File f = new File(dir, fileName);
        return f.exists();
    }

    /**
     * Names that are neither photo nor video keep a null address; getView returns before using it
     * for them.
     */
    private void resolveRemotePaths(){
        for(int i=0; i<paths.length; ++i){
            if(DeviceUtils.isPhoto(paths[i])){
                resolvedPaths[i] = urlResolver.getPhotoUrl(paths[i]);

            }else if (DeviceUtils.isVideo(paths[i])){
                resolvedPaths[i] = urlResolver.getVideoUrl(paths[i]);
            }
        }
    }

    /**
     * The name is appended directly to the media directory string with nothing added between them.
     */
    private void resolveLocalPaths(){
        for(int i=0; i<paths.length; ++i){
            resolvedPaths[i] = StoragePaths.getMediaDir() + paths[i];
        }
    }


    ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setCheckVisible(boolean visible) {
        checkVisible = visible;
    }

    /**
     * Re-resolves every address and creates a new loader of the same kind, so a loader fetched
     * earlier through getImageLoader is no longer the one in use.
     */
    public void setPaths(String[] imagePaths){
        this.paths = imagePaths;
        this.resolvedPaths = new String[imagePaths.length];

        if(isLocal){
            resolveLocalPaths();
            imageLoader = new LocalImageLoader(context);
        }else{
            resolveRemotePaths();
            imageLoader = new RemoteImageLoader(context);
        }

    }

    @Override
    public int getCount() {
        return paths.length;
    }

    /**
     * Returns the file name, not the resolved address; callers cast it to String.
     */
    @Override
    public Object getItem(int position) {
        return paths[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * New cells are CheckableGalleryItem views with wrap-content size and a holder stored in their
     * tag; recycled cells reuse that holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemViewHolder holder = null;

        if (convertView == null) {
            convertView = new CheckableGalleryItem(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

            holder = new ItemViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.item_text);
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.item_image);
            holder.videoIconView = (ImageView) convertView.findViewById(R.id.item_video);
            holder.downloadIconView = (ImageView) convertView.findViewById(R.id.item_download);
            convertView.setTag(holder);

        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        holder.thumbnailView.setTag(position);

        String path = null;
        String uri = null;

        if(position >= paths.length){
            Log.w("GalleryLoaderAdapter", "UI position > url arrays");

            path = paths[0];
            uri = resolvedPaths[0];
        }else{
            path = paths[position];
            uri = resolvedPaths[position];
        }

        // This only hides; the check mark is shown again by CheckableGalleryItem.setChecked when
        // the grid checks the cell.
        if (!checkVisible) {
            View checkView = convertView.findViewById(R.id.image_check);
            checkView.setVisibility(View.INVISIBLE);
        }
        // A recycled cell starts with no icon; the branches below show the ones that apply.
        holder.videoIconView.setVisibility(View.INVISIBLE);
        holder.downloadIconView.setVisibility(View.INVISIBLE);

        // Both branches do the same overlay work and differ only in the quality flag given to
        // displayImage; photos keep no overlay.
        if (!fullQuality) {
            if (DeviceUtils.isPhoto(path)) {
                holder.videoIconView.setVisibility(View.INVISIBLE);
            } else if (DeviceUtils.isVideo(path)) {
                updateMediaIcons(holder, path);
            } else {
                // Clearing the drawable keeps a recycled cell from showing an earlier item's
                // thumbnail.
                holder.thumbnailView.setImageDrawable(null);
                return convertView;
            }

            imageLoader.displayImage(uri, holder.thumbnailView, false);

        } else {

            if (DeviceUtils.isPhoto(path)) {
                holder.videoIconView.setVisibility(View.INVISIBLE);

            } else if (DeviceUtils.isVideo(path)) {
                updateMediaIcons(holder, path);

            } else {
                holder.thumbnailView.setImageDrawable(null);
                return convertView;
            }
            imageLoader.displayImage(uri, holder.thumbnailView, true);
        }

        return convertView;
    }
}
