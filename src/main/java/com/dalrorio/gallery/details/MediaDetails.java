/*
 * Extends FileInfo with media metadata read through MediaMetadataRetriever. It keeps MIME type,
 * video width and height, duration, bitrate and rotation, each as the string the retriever
 * returns.
 */
package com.dalrorio.gallery.details;

import android.media.MediaMetadataRetriever;

public class MediaDetails extends FileInfo {
    public String mimeType;
    public String width;
    public String height;
    public String duration;
    public String bitrate;
    public String rotation;

    public MediaDetails(String filePath) {
        super(filePath);
    }

    /**
     * Runs the base loading first, then the media fields. extractMetadata returns null for a key
     * the file lacks, so an audio file leaves width, height and rotation null.
     */
    @Override
    public void loadFile(String filePath) {
        super.loadFile(filePath);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Like the base, a missing or unreadable file leaves the fields unset.
        try {
            retriever.setDataSource(filePath);
        } catch (RuntimeException e) {
            return;
        }
        this.mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        this.width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        this.height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        this.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        this.bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        this.rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    }
}
