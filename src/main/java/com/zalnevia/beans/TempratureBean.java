/*
 * Holds a minimum as text and a maximum as an Integer, each null until its setter runs.
 */
package com.zalnevia.beans;

public class TempratureBean {
	private String minimum;
	private Integer maximum;

	public String getMinimum() {
		return minimum;
	}

	public void setMinimum(String minimum) {
		this.minimum = minimum;
	}

	public Integer getMaximum() {
		return maximum;
	}

	public void setMaximum(Integer maximum) {
		this.maximum = maximum;
	}
}
