/*
 * Holds one location name entry: Jackson fills longName and ignores any other JSON keys, such as
 * types.
 */
package com.peldatia.locker.widget.weather;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {
	String longName;

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}
}
