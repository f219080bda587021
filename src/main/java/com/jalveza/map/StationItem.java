/*
 * Plain mutable holder for one station: its name, snow level, resort id, coordinates and weather
 * id, set in the constructor and read or changed through getters and setters.
 */
package com.jalveza.map;

public class StationItem {

    private String	stationName;
    private String  snowLevel;
    /**
     * The numeric fields are protected while the two strings are private, so subclasses and
     * classes in this package can change these without the setters.
     */
    protected int  	resortId;

    protected double lattiude;
    protected double longitude;
    protected int 	 weatherId;


    /**
     * Values are stored as given, with no null or coordinate range checks.
     */
    public StationItem(String station_name, String snow_level, int resort_id, double lattiude, double longitude, int weatherId)
    {
        this.stationName = station_name;
        this.snowLevel = snow_level;
        this.resortId = resort_id;
        this.lattiude = lattiude;
        this.longitude = longitude;
        this.weatherId = weatherId;
    }

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getSnowLevel() {
		return snowLevel;
	}

	public void setSnowLevel(String snowLevel) {
		this.snowLevel = snowLevel;
	}

	public int getResortId() {
		return resortId;
	}

	public void setResortId(int resortId) {
		this.resortId = resortId;
	}

	public double getLattiude() {
		return lattiude;
	}

	public void setLattiude(double lattiude) {
		this.lattiude = lattiude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getWeatherId() {
		return weatherId;
	}

	public void setWeatherId(int weatherId) {
		this.weatherId = weatherId;
	}

};
