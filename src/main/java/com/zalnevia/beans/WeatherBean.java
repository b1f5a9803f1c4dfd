/*
 * Holds an Integer icon and a text main value, both null until set.
 */
package com.zalnevia.beans;

public class WeatherBean {
	private Integer icon;
	private String main;

	public Integer getIcon() {
		return icon;
	}

	public void setIcon(Integer icon) {
		this.icon = icon;
	}

	public void setMain(String main) {
		this.main = main;
	}
}
