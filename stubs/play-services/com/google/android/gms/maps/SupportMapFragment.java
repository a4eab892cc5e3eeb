/*
 * Stand-in for the Google Maps Android API (a renderer, not served by any registry here): the fragment that
 * holds a map. Its view is empty; getMap gives its GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * This method always returns the same map, whereas the library can return null when no map is
	 * available.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
