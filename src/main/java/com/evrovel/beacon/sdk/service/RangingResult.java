/*
 * Carries the beacons matched to one region between processes as a Parcelable, writing the region
 * and then the beacon list, and reading them back in that same order through CREATOR.
 */
package com.evrovel.beacon.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.Region;
import com.evrovel.beacon.sdk.internal.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The beacons of one ranged region found in a scan cycle, strongest signal first.
 */
public final class RangingResult implements Parcelable {

    public final Region region;
    public final List<Beacon> beacons;

    public RangingResult(Region region, Collection<Beacon> beacons) {
        this.region = region;
        // The beacons are copied into a new list, so later changes to the caller's collection
        // don't show in this result.
        this.beacons = new ArrayList<>(beacons);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("region", region).add("beacons", beacons).toString();
    }

    public static final Parcelable.Creator<RangingResult> CREATOR = new Parcelable.Creator<RangingResult>() {
        public RangingResult createFromParcel(Parcel source) {
            // Reads must follow writeToParcel's order, region before beacons, or the parcel's
            // bytes are misread; the class loader lets the parcel build the Region.
            Region region = source.readParcelable(Region.class.getClassLoader());
            List<Beacon> beacons = new ArrayList<>();
            // The list is filled using Beacon.CREATOR, matching writeTypedList on the writing
            // side.
            source.readTypedList(beacons, Beacon.CREATOR);
            return new RangingResult(region, beacons);
        }

        public RangingResult[] newArray(int size) {
            return new RangingResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(region, flags);
        parcel.writeTypedList(beacons);
    }
}
