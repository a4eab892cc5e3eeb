/*
 * Checks the find-a-tag map for a lost Keys tag: a circle and marker at its last place, a second
 * marker that follows the phone's own position, a route from the directions service, and closing
 * once the tag reconnects. Before each test a local directions server starts, its URL is passed
 * through a system property, and both places get geocoder addresses. openMap drops the tag at
 * LOST_PLACE and waits for its address. It then opens the map through the tag's view and its
 * can't-connect dialog, leaving find and map set for the tests.
 */
package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.LostSensor;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.DirectionsServer;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.HostGeocoder;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 8: finding a lost tag on the map. */
public class MapTest extends AppRun {
	private static final LatLng LOST_PLACE = new LatLng(60.1699, 24.9384);
	private static final LatLng MY_PLACE = new LatLng(60.1720, 24.9410);

	private DirectionsServer directions;
	private StandInTag tag;
	private FindSensorActivity find;
	private GoogleMap map;

	@Before
	public void directionsService() throws Exception {
		directions = new DirectionsServer();
		System.setProperty(MapDirections.SERVICE_URL_PROPERTY, directions.getUrl());
		HostGeocoder.addPlace(LOST_PLACE.latitude, LOST_PLACE.longitude, "Market Square");
		HostGeocoder.addPlace(MY_PLACE.latitude, MY_PLACE.longitude, "Railway Square");
	}

	@After
	public void stopDirections() {
		directions.stop();
	}

	/** The tag drops at LOST_PLACE; its view's can't-connect dialog opens the map. */
	private Sensor openMap() {
		start();
		tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		tag.drop();
		Host.idle();
		Host.fix(LOST_PLACE.latitude, LOST_PLACE.longitude);
		LostSensor lost = Engine.getInstance().getLost(KEYS);
		// The tag's address must be known before the map opens, and it is looked up
		// asynchronously.
		assertTrue(Host.waitFor(() -> "Market Square".equals(lost.getNearbyAddress())));

		tapTile(0);
		assertTrue(nextStarted(SensorViewActivity.class));
		SensorViewActivity view = launch(SensorViewActivity.class);
		view.findViewById(R.id.openMapButton).performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(nextStarted(FindSensorActivity.class));
		find = launch(FindSensorActivity.class);
		map = ((SupportMapFragment) find.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		return sensor;
	}

	private static String text(android.view.View contents, int id) {
		return ((TextView) contents.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheTagsPlaceThenMineWithARouteAndClosesWhenItIsFound() {
		Sensor sensor = openMap();
		assertEquals(LOST_PLACE, map.getCircles().get(0).getCenter());
		// The tag's place is drawn as a circle of radius 40 centred on LOST_PLACE.
		assertEquals(40, map.getCircles().get(0).getRadius(), 0);
		Marker tagMarker = map.getMarkers().get(0);
		assertTrue(tagMarker.isInfoWindowShown());
		assertEquals("Keys", text(map.getInfoWindowContents(), R.id.sensorName));
		assertEquals("Market Square", text(map.getInfoWindowContents(), R.id.nearbyAddress));
		assertTrue(text(map.getInfoWindowContents(), R.id.lastSeen).startsWith("Today"));

		Host.fix(MY_PLACE.latitude, MY_PLACE.longitude);
		// My marker is the second one, and it takes my address as its title once the lookup
		// completes.
		assertTrue(Host.waitFor(() -> map.getMarkers().size() == 2 && "Railway Square".equals(map.getMarkers().get(1).getTitle())));
		assertEquals(MY_PLACE, map.getMarkers().get(1).getPosition());

		shadowOf(find).clickMenuItem(R.id.action_directions);
		assertTrue(Host.waitFor(() -> map.getPolylines().size() == 1));
		// The route is one polyline that starts at my place; its point at index 2 carries the
		// tag's longitude.
		assertEquals(MY_PLACE.latitude, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-5);
		assertEquals(LOST_PLACE.longitude, map.getPolylines().get(0).getPoints().get(2).longitude, 1e-5);

		Engine.getInstance().startScanning();
		tag.comeBack();
		assertTrue(Host.waitFor(sensor::isConnected));
		// Reconnection must close the map within 10 seconds.
		assertTrue(Host.waitFor(find::isFinishing, 10000));
	}

	@Test
	public void aRouteAskedForBeforeMyAddressArrivesIsDrawn() {
		openMap();
		List<Runnable> addressLookups = new ArrayList<>();
		// Queued address lookups never run, so my address never arrives; the route and my marker
		// must still appear.
		ShadowPausedAsyncTask.overrideExecutor(addressLookups::add);
		Host.fix(MY_PLACE.latitude, MY_PLACE.longitude);
		shadowOf(find).clickMenuItem(R.id.action_directions);
		assertTrue(Host.waitFor(() -> map.getPolylines().size() == 1));
		assertEquals(MY_PLACE, map.getMarkers().get(1).getPosition());
	}

	@Test
	public void backOnTheMapMyPlaceIsFollowedAgain() {
		openMap();
		Host.fix(MY_PLACE.latitude, MY_PLACE.longitude);
		assertTrue(Host.waitFor(() -> map.getMarkers().size() == 2));
		// A full stop and restart must subscribe to position updates again: the next position
		// moves my marker to LOST_PLACE.
		launched.pause().stop().restart().start().resume();
		Host.idle();
		Host.fix(LOST_PLACE.latitude, LOST_PLACE.longitude);
		assertTrue(Host.waitFor(() -> LOST_PLACE.equals(map.getMarkers().get(1).getPosition())));
	}

	@Test
	public void noRouteWithoutAFixOfMyOwn() throws Exception {
		openMap();
		shadowOf(find).clickMenuItem(R.id.action_directions);
		// The sleep and idle give any request time to reach the server; with no position of my
		// own, none may be sent.
		Thread.sleep(300);
		Host.idle();
		assertEquals(0, directions.getRequests());
		assertTrue(map.getPolylines().isEmpty());
	}

	@Test
	public void aFailedDirectionsRequestDrawsNothing() throws Exception {
		openMap();
		Host.fix(MY_PLACE.latitude, MY_PLACE.longitude);
		assertTrue(Host.waitFor(() -> map.getMarkers().size() == 2));
		// With the server stopped the request fails, and no polyline may be drawn.
		directions.stop();
		shadowOf(find).clickMenuItem(R.id.action_directions);
		Thread.sleep(500);
		Host.idle();
		assertTrue(map.getPolylines().isEmpty());
	}
}
