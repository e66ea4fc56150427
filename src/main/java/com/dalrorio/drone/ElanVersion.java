/*
 * Carries the drone's firmware version string and makes it Parcelable, so it can travel in an
 * Intent or Bundle by writing and reading back that one string.
 */
package com.dalrorio.drone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Firmware version reported by the drone (request 8).
 */
public class ElanVersion implements Parcelable {
    public String versionName;

    public ElanVersion(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        return versionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the same single string back, so any field added here must be
        // written and read in the same order.
        dest.writeString(versionName);
    }

    public static final Creator<ElanVersion> CREATOR = new Creator<ElanVersion>() {
        @Override
        public ElanVersion createFromParcel(Parcel in) {
            return new ElanVersion(in.readString());
        }

        @Override
        public ElanVersion[] newArray(int size) {
            return new ElanVersion[size];
        }
    };
}
