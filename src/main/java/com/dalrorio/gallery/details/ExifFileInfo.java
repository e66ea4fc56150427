/*
 * Adds EXIF tags read from a local image to the basic file info.
 */
package com.dalrorio.gallery.details;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifFileInfo extends FileInfo {

	/*
	 * Photo info
	 */
	public String fNumber;
	public int isoSpeed;
	public String exposureTime;
	public double focalLength;
	public int whiteBalance;
	public int orientation;
	public String dateTime;
	public String make;
	public String model;
	public int flash;
	public int imageWidth;
	public int imageLength;
	public String gpsLatitude;
	public String gpsLatitudeRef;
	public String gpsLongitude;
	public String gpsLongitudeRef;
	public String gpsAltitude;
	public String gpsAltitudeRef;

	public ExifFileInfo(String file) {
		super(file);
	}

	/**
	 * Runs from the FileInfo constructor, before this class's field initializers, so these fields
	 * must stay without initializers or they would overwrite the values loaded here.
	 */
	@Override
	public void loadFile(String path) {
		super.loadFile(path);
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
			// Integer and double tags fall back to 0 when absent, and string tags come back null.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
			make = exif.getAttribute(ExifInterface.TAG_MAKE);
			model = exif.getAttribute(ExifInterface.TAG_MODEL);
			flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, 0);
			imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			imageLength = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
			fNumber = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
			isoSpeed = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS,
					0);
			focalLength = exif.getAttributeDouble(
					ExifInterface.TAG_FOCAL_LENGTH, 0);
			whiteBalance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE,
					0);
			// GPS values are kept as the raw tag strings, with their reference tags stored
			// separately.
			gpsLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			gpsLatitudeRef = exif
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			gpsLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			gpsLongitudeRef = exif
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			gpsAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
			gpsAltitudeRef = exif
					.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
		} catch (IOException e) {
			// On an IOException, fields read before the failure keep their values and the rest
			// stay at defaults.
			Log.e("ImageAttribute", "## e: " + e.getMessage());
		}
	}
}
