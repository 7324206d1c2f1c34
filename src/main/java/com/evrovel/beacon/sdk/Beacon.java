/*
 * Carries what one scan learned about a beacon, filled in by Utils.beaconFromLeScan through its
 * protected fields, and passes between processes as a Parcelable or as a Serializable. Identity
 * comes only from uuid, major, minor and MAC address. Because of that, equals and hashCode agree,
 * and a later sighting with a new RSSI matches the earlier one.
 */
package com.evrovel.beacon.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrovel.beacon.sdk.internal.Objects;

import java.io.Serializable;

/**
 * A beacon heard in a scan. Two beacons are equal when uuid, major, minor and MAC address are:
 * the RSSI of a new sighting does not make it another beacon.
 */
public class Beacon implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected so code in this package, such as Utils.beaconFromLeScan, can set them directly; a
     * Beacon built with the public constructor has null strings, zero numbers and false.
     */
    protected String name;
    protected String uuid;
    protected int major;
    protected int minor;
    protected String macAddress;
    protected int measuredPower;
    protected int led;
    protected int light;
    protected int battery;
    protected int temperature;
    protected int rssi;
    protected int hardwareType;
    protected int firmwareNum;
    protected boolean brightBeacon;

    public Beacon() {
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getLed() {
        return led;
    }

    public int getLight() {
        return light;
    }

    public int getBattery() {
        return battery;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * rssi is outside equals and hashCode, so updating it leaves the beacon's place in a HashSet
     * or HashMap unchanged.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getHardwareType() {
        return hardwareType;
    }

    public int getFirmwareNum() {
        return firmwareNum;
    }

    public boolean isBrightBeacon() {
        return brightBeacon;
    }

    public void setBrightBeacon(boolean brightBeacon) {
        this.brightBeacon = brightBeacon;
    }

    @Override
    public String toString() {
        // Leaves out led, light, battery and temperature.
        return Objects.toStringHelper(this).add("name", name).add("uuid", uuid).add("major", major)
                .add("minor", minor).add("macAddress", macAddress).add("measuredPower", measuredPower)
                .add("rssi", rssi).add("hardwareType", hardwareType).add("firmwareNum", firmwareNum)
                .add("brightBeacon", brightBeacon).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon beacon = (Beacon) o;
        // Objects.equals lets a null uuid or MAC address match only another null.
        return major == beacon.major && minor == beacon.minor
                && java.util.Objects.equals(uuid, beacon.uuid)
                && java.util.Objects.equals(macAddress, beacon.macAddress);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps equal beacons in one
        // bucket.
        return java.util.Objects.hash(uuid, major, minor, macAddress);
    }

    /**
     * Android looks up this field by name to rebuild Beacons from a Parcel; it calls the private
     * constructor.
     */
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel source) {
            return new Beacon(source);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must be added
     * at the same position in both.
     */
    private Beacon(Parcel parcel) {
        name = parcel.readString();
        uuid = parcel.readString();
        major = parcel.readInt();
        minor = parcel.readInt();
        macAddress = parcel.readString();
        measuredPower = parcel.readInt();
        led = parcel.readInt();
        light = parcel.readInt();
        battery = parcel.readInt();
        temperature = parcel.readInt();
        rssi = parcel.readInt();
        hardwareType = parcel.readInt();
        firmwareNum = parcel.readInt();
        // The boolean travels as an int: 1 for true, 0 for false.
        brightBeacon = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(uuid);
        parcel.writeInt(major);
        parcel.writeInt(minor);
        parcel.writeString(macAddress);
        parcel.writeInt(measuredPower);
        parcel.writeInt(led);
        parcel.writeInt(light);
        parcel.writeInt(battery);
        parcel.writeInt(temperature);
        parcel.writeInt(rssi);
        parcel.writeInt(hardwareType);
        parcel.writeInt(firmwareNum);
        parcel.writeInt(brightBeacon ? 1 : 0);
    }
}
