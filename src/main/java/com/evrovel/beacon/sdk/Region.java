package com.evrovel.beacon.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrovel.beacon.sdk.internal.Objects;
import com.evrovel.beacon.sdk.internal.Preconditions;

/**
 * 区域
 */
public class Region implements Parcelable {

  public static enum State {
    INSIDE, OUTSIDE;
  }

  private final String identifier;

  /**
   * 这个 proximity UUID 在本区域
   */
  private final String uuid;


  /**
   * 这个 mac地址  在本区域（eddstone,acceleratorbeacon）
   */
  private final String macAddress;


  /**
   * major 筛选
   * 只显示beacon的major
   */
  private final Integer major;

  /**
   * minor 筛选
   * 只显示beacon的minor
   */
  private final Integer minor;

  /**
   * 创建
   * @param identifier 用以识别的区域的索引(rid)
   * @param uuid 区域特定的代表的UUID,ex. (uuid, major, minor)
   * @param macAddress mac地址筛选
   * @param major major筛选
   * @param minor minor筛选
   */
  public Region(String identifier, String uuid,String macAddress, Integer major, Integer minor) {
    this.identifier = Preconditions.checkNotNull(identifier);
    this.uuid = uuid!=null?Utils.normalizeProximityUUID(uuid):uuid;
    this.macAddress = macAddress!=null?macAddress.replaceAll(":", "").toLowerCase():null;
    this.major = major;
    this.minor = minor;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  /**
   * Returns proximity UUID attached to this region.
   *
   * @return Proximity UUID of this region.
   */
  public String getUuid() {
    return this.uuid;
  }

  /**
   * Returns major value attached to this region.
   *
   * @return Major value of this region.
   */
  public Integer getMajor() {
    return this.major;
  }

  /**
   * Returns minor value attached to this region.
   *
   * @return Minor value of this region.
   */
  public Integer getMinor() {
    return this.minor;
  }
  
  /**
   * Returns Mac address attached to this region.
   *
   * @return Mac address of this region.
   */
  public String getMacAddress() {
	    return this.macAddress;
  }
  
  

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("identifier", identifier).add("uuid", uuid).add("macAddress", macAddress).add("major", major)
        .add("minor", minor).toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Region region = (Region) o;

    if (identifier != null ? !identifier.equals(region.identifier) : region.identifier != null) {
      return false;
    }
    if (major != null ? !major.equals(region.major) : region.major != null) {
      return false;
    }
    if (minor != null ? !minor.equals(region.minor) : region.minor != null) {
      return false;
    }
    if (uuid != null ? !uuid.equals(region.uuid) : region.uuid != null) {
      return false;
    }
    if (macAddress != null ? !macAddress.equals(region.macAddress) : region.macAddress != null) {
        return false;
      }

    return true;
  }

  @Override
  public int hashCode() {
    int hash = (uuid != null ? uuid.hashCode() : 0);
    hash += (identifier != null ? identifier.hashCode() : 0);
    hash += (macAddress != null ? macAddress.hashCode() : 0);
    hash = 31 * hash + (major != null ? major.hashCode() : 0);
    hash = 31 * hash + (minor != null ? minor.hashCode() : 0);
    return hash;
  }

  /* Serialization */

  /**
   * Parcelable creator.
   */
  public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
    public Region createFromParcel(Parcel source) {
      return new Region(source);
    }

    public Region[] newArray(int size) {
      return new Region[size];
    }
  };

  private Region(Parcel parcel) {
    this.identifier = parcel.readString();
    this.uuid = parcel.readString();
    this.macAddress = parcel.readString();

    Integer mj = parcel.readInt();
    this.major = mj == -1 ? null : mj;

    Integer mr = parcel.readInt();
    this.minor = mr == -1 ? null : mr;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(identifier);
    parcel.writeString(uuid);
    parcel.writeString(macAddress);

    parcel.writeInt(major != null ? major : -1);
    parcel.writeInt(minor != null ? minor : -1);
  }
}
