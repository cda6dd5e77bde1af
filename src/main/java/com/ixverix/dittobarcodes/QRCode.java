/*
 * A Parcelable holder for a single raw string value, exposed read-only through getRawValue.
 */
package com.ixverix.dittobarcodes;

import android.os.Parcel;
import android.os.Parcelable;

public final class QRCode implements Parcelable {

    private String rawValue;

    /**
     * Zero tells Parcel that no special objects such as file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {

    }

    /**
     * Parcel looks up this public static field by the name CREATOR to rebuild instances and typed
     * arrays.
     */
    public static final Creator<QRCode> CREATOR = new Creator<QRCode>() {

        @Override
        public QRCode createFromParcel(Parcel src) {
            return new QRCode();
        }

        @Override
        public QRCode[] newArray(int size) {
            return new QRCode[size];
        }
    };

    public String getRawValue() {
        return rawValue;
    }
}
