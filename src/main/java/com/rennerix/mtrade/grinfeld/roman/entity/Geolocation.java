/*
 * Mutable holder for one recorded location fix. It is created empty, filled through setters and
 * read back through getters. It has no database or parcel code of its own.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

/**
 * Точка GPS трека (строка таблицы geolocations).
 */
public class Geolocation {
    private String provider;
    private long time;
    private double latitude;
    private double longitude;
    private float speed;
    private float accuracy;
    private boolean send;

    /**
     * Fields start as null, zero and false until set, so an unset send flag reads as false.
     */
    public Geolocation() {
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Plain flag; inside this class only setSend changes it.
     */
    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }
}
