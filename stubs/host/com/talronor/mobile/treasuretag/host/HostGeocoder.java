/*
 * Stand-in for Android's geocoding backend (the host's part): a Robolectric shadow of Geocoder
 * that answers from the places a run has named, the nearest one within a kilometre.
 */
package com.talronor.mobile.treasuretag.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class HostGeocoder {
	private static final List<Address> places = new ArrayList<>();

	/** Names the place at these coordinates. */
	public static void addPlace(double latitude, double longitude, String name) {
		Address address = new Address(Locale.getDefault());
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setAddressLine(0, name);
		places.add(address);
	}

	@Resetter
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> answer = new ArrayList<>();
		float nearest = 1000;
		for (Address place : places) {
			float[] distance = new float[1];
			Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
			// At most one address is returned, whatever maxResults is, where Android's Geocoder
			// can return up to maxResults.
			if (distance[0] <= nearest && maxResults > 0) {
				nearest = distance[0];
				answer.clear();
				answer.add(place);
			}
		}
		return answer;
	}
}
