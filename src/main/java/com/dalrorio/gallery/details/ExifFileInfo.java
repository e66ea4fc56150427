package com.dalrorio.gallery.details;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Adds EXIF tags of a local image. loadFile runs inside the FileInfo constructor, before this
 * class's field initializers, so giving these fields initial values would overwrite what is read
 * here.
 */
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

	@Override
	public void loadFile(String path) {
		super.loadFile(path);
		ExifInterface eI = null;
		try {
			// Absent numeric tags read as 0 and absent string tags as null. On an IOException,
			// tags read before the failure keep their values and the rest stay unset.
			eI = new ExifInterface(path);
			orientation = eI.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			dateTime = eI.getAttribute(ExifInterface.TAG_DATETIME);
			make = eI.getAttribute(ExifInterface.TAG_MAKE);
			model = eI.getAttribute(ExifInterface.TAG_MODEL);
			flash = eI.getAttributeInt(ExifInterface.TAG_FLASH, 0);
			imageWidth = eI.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			imageLength = eI.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			exposureTime = eI.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
			fNumber = eI.getAttribute(ExifInterface.TAG_F_NUMBER);
			isoSpeed = eI.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS,
					0);
			focalLength = eI.getAttributeDouble(
					ExifInterface.TAG_FOCAL_LENGTH, 0);
			whiteBalance = eI.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE,
					0);
			gpsLatitude = eI.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			gpsLatitudeRef = eI
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			gpsLongitude = eI.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			gpsLongitudeRef = eI
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			gpsAltitude = eI.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
			gpsAltitudeRef = eI
					.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
		} catch (IOException e) {
			Log.e("ImageAttribute", "## e: " + e.getMessage());
		}
	}
}
