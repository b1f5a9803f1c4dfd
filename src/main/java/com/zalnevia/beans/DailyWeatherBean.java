/*
 * Mutable holder for one day's weather: a date string plus a WeatherBean and a TempratureBean,
 * each set and read through plain getters and setters with no checks or defaults.
 */
package com.zalnevia.beans;

public class DailyWeatherBean {
	private String date;
	private WeatherBean weatherBean;
	private TempratureBean tempratureBean;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public WeatherBean getWeatherBean() {
		return weatherBean;
	}

	public void setWeatherBean(WeatherBean weatherBean) {
		this.weatherBean = weatherBean;
	}

	public TempratureBean getTempratureBean() {
		return tempratureBean;
	}

	public void setTempratureBean(TempratureBean tempratureBean) {
		this.tempratureBean = tempratureBean;
	}
}
