/*
 * Holds one beacon scan record as eight String properties, each with a plain getter and setter.
 */
package com.evrovel.beacon.db;

/**
 * One row of DBHelper's table: a beacon's scan record, every column as text.
 */
public class BRTScanRecode {

    /**
     * No field is parsed, checked or defaulted: each getter returns exactly what its setter was
     * given, and null until it is set. Whatever fills a row therefore decides the format of the
     * times, distances and readings.
     */
    private String macAddr;
    private String startTime;
    private String endTime;
    private String useTime;
    private String distances;
    private String temperature;
    private String electricity;
    private String hardwareType;

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }

    public String getDistances() {
        return distances;
    }

    public void setDistances(String distances) {
        this.distances = distances;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getElectricity() {
        return electricity;
    }

    public void setElectricity(String electricity) {
        this.electricity = electricity;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }
}
