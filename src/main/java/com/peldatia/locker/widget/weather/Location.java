/*
 * A Jackson-mapped bean for a geocoded place: an address string, coordinates and a list of
 * `Address` parts, with unknown JSON properties ignored. `getDisplayAddress` builds a short label
 * from the last two parts.
 */
package com.peldatia.locker.widget.weather;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {
	String address;
	double logitude;
	double latitude;
	List<Address> nameList;
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLogitude() {
		return logitude;
	}

	public void setLogitude(double logitude) {
		this.logitude = logitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public List<Address> getNameList() {
		return nameList;
	}

	public void setNameList(List<Address> nameList) {
		this.nameList = nameList;
	}

	public String getDisplayAddress() {
		String rtnAddress = null;
		try {
			StringBuffer add = new StringBuffer();

			// The last entry comes first. For parts A, B, C the result is "C, B". With a null list
			// or fewer than two entries, a lookup throws, the catch swallows it, and null is
			// returned.
			String first = getNameList().get(getNameList().size() - 1).getLongName();
			String second = getNameList().get(getNameList().size() - 2).getLongName();
			
			add.append(first);
			add.append(", ");
			add.append(second);
			rtnAddress = add.toString();
		} catch (Exception e) {
		}
		return rtnAddress;
	}
}
