/*
 * Holds the two durations of a scan cycle and passes them between processes as a Parcelable of two
 * longs.
 */
package com.evrovel.beacon.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrovel.beacon.sdk.internal.Objects;

/**
 * One scan cycle: scan for scanPeriodMillis, then wait waitTimeMillis.
 */
public final class ScanPeriodData implements Parcelable {

    public final long scanPeriodMillis;
    public final long waitTimeMillis;

    public ScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.waitTimeMillis = waitTimeMillis;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("scanPeriodMillis", scanPeriodMillis)
                .add("waitTimeMillis", waitTimeMillis).toString();
    }

    public static final Parcelable.Creator<ScanPeriodData> CREATOR = new Parcelable.Creator<ScanPeriodData>() {
        public ScanPeriodData createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first long read becomes
            // scanPeriodMillis, matching the write order below; swapping the writes would swap the
            // two durations.
            return new ScanPeriodData(source.readLong(), source.readLong());
        }

        public ScanPeriodData[] newArray(int size) {
            return new ScanPeriodData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order fixes the parcel layout that createFromParcel reads back.
        parcel.writeLong(scanPeriodMillis);
        parcel.writeLong(waitTimeMillis);
    }
}
