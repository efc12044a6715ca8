/*
 * Drives LocationService under Robolectric by pushing fixes through the shadow LocationManager and
 * idling the main looper after each, so every effect can be checked right after deliver returns.
 * Fences are parsed with Gson and GeofenceDeserializer and stored in GeofenceTable. The effects
 * checked are rows counted in geo_check_in, posted notifications, the started popup activity and
 * exit callbacks. Each test calls startService before delivering any fix. The fix helper advances
 * one shared clock, so consecutive fixes are ten minutes apart unless a test overrides the time.
 * setUp and tearDown reset the executor, both manager singletons and both tables, so no state
 * carries between tests.
 */
package com.alraro.lollicam.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.database.DatabaseManager;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.utils.LocationUtils;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * LocationService on Robolectric's LocationManager (the fused client fails without Play services,
 * so the service's own fallback delivers the fixes), the geofences stored as the content sync
 * stores them, and the geocoder.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	/**
	 * A display schedule covering every weekday and the whole day, from 2000 to 2100.
	 */
	private static final String ALWAYS = "{\"start_date\":\"2000-01-01T00:00:00.000Z\",\"expire_date\":\"2100-01-01T00:00:00.000Z\","
			+ "\"start_time\":\"00:00\",\"end_time\":\"23:59\",\"day_of_week\":[\"sun\",\"mon\",\"tue\",\"wed\",\"thu\",\"fri\",\"sat\"]}";
	/**
	 * The same schedule ending in 2001, so any current clock falls after its period.
	 */
	private static final String EXPIRED = ALWAYS.replace("2100-01-01", "2001-01-01");

	private Application app;
	private LocationManager locationManager;
	private LocationService service;
	/**
	 * Starts an hour in the past; fix() adds ten minutes per call, so the timestamps strictly
	 * increase.
	 */
	private long time = System.currentTimeMillis() - 3600000L;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// the app is in the background (no foreground process), where check-ins notify
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		// Runnable::run executes each task submitted through ThreadUtils.executor inline on the
		// calling thread, so its writes are done before the assertions run.
		ThreadUtils.executor = Runnable::run;
		// Clears the static instance field so the managers are rebuilt for this test's application
		// instead of an earlier one.
		resetSingleton(GeolocationManager.class);
		resetSingleton(GeofenceManager.class);
		AppPreferences.getInstance(app).setNotificationUse(true);
		AppPreferences.getInstance(app).setGeoModePolicy(true);
		// Both tables start empty, so checkIns counts only rows written by this test.
		clearTables();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() throws Exception {
		// tearDown undoes every setUp change so nothing leaks into the next test.
		ThreadUtils.executor = null;
		resetSingleton(GeolocationManager.class);
		resetSingleton(GeofenceManager.class);
		clearTables();
	}

	@Test
	public void fixesReachTheCallbacksThroughTheLocationManagerFallback() {
		final List<Location> received = startService();
		// With the fused client not connected, the one received fix can only have come through the
		// LocationManager listener.
		assertFalse(service.isGoogleApiConnected());

		deliver(fix(37.5, 127.0, 5));

		assertEquals(1, received.size());
		// Compared by distance rather than equality because the callback gets a filtered position,
		// as the next test shows.
		assertTrue(LocationUtils.distanceMeters(received.get(0), fix(37.5, 127.0, 5)) < 5);
	}

	@Test
	public void invalidFixesAreDroppedAndAnInaccurateOutlierBarelyMovesTheFilteredPosition() {
		final List<Location> received = startService();
		Location start = fix(37.5, 127.0, 5);
		deliver(start);

		Location jump = fix(37.55, 127.0, 5);           // 5.5 km in 90 s: faster than 100 km/h
		// Overrides the ten-minute step: 0.05° of latitude is about 5.56 km, and over 90 s that is
		// about 62 m/s, or roughly 222 km/h.
		jump.setTime(start.getTime() + 90000L);
		// Kept in step with the time, as fix() does.
		jump.setElapsedRealtimeNanos(jump.getTime() * 1000000L);
		deliver(jump);
		deliver(fix(0, 0, 5));                          // zero coordinates
		Location still = fix(37.5, 127.0, 5);            // moved less than a metre
		deliver(still);
		// Only the first fix got through; the jump, the zero fix and the tiny move all reached no
		// callback.
		assertEquals(1, received.size());

		deliver(fix(37.52, 127.0, 5000));               // 2.2 km off, but accurate only to 5 km
		assertEquals(2, received.size());
		// The raw fix is 2.2 km away, yet the reported position stays within 50 m of the start,
		// because the 5000 m accuracy gives it little weight against earlier 5 m fixes.
		assertTrue(LocationUtils.distanceMeters(received.get(1), start) < 50);
	}

	@Test
	public void enteringFencesChecksInNotifiesAndOpensThePopupAndLeavingReportsTheExit() {
		storeFences();
		startService();
		final List<String> exits = new ArrayList<>();
		// Only exits are recorded; the other events are ignored.
		service.addGeofenceListener(new LocationService.GeofenceListener() {
			@Override public void onGeofenceSetup() { }
			@Override public void onGeofenceEnter(String geofenceId) { }
			@Override public void onGeofenceDwell(String geofenceId) { }
			@Override public void onGeofenceExit(String geofenceId) { exits.add(geofenceId); }
		});

		// inside circle A (800 m around 37.5,127.0); banners allowed: a heads-up notification only
		deliver(fix(37.503, 127.0, 5));
		// 37.503 is 0.003° north of A's centre, about 334 m, well inside its 800 m.
		assertEquals(1, checkIns("A"));
		assertEquals(1, notifications().size());
		Notification a = notifications().get(0);
		assertEquals("fcm_notice_channel_id", a.getChannelId());
		// Tapping the notification opens MainActivity with A's id in KeyDisplayGeofence.
		Intent tap = shadowOf(a.contentIntent).getSavedIntent();
		assertEquals("com.alraro.lollicam.activity.MainActivity", tap.getComponent().getClassName());
		assertEquals("A", tap.getStringExtra("KeyDisplayGeofence"));
		// With notifications enabled no activity is started, so no popup opens.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse("notification postponed", GeofenceTable.getGeofence(app, "A").isStarted());

		// staying inside A is no new enter
		deliver(fix(37.5035, 127.0, 5));
		// 0.0035° north is about 389 m from the centre, still inside A, so no second row is
		// written.
		assertEquals(1, checkIns("A"));

		// into polygon B (1000 m around its first vertex 37.53,127.0) with banners off: the popup opens
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		// 0.005° north of B's first vertex is about 556 m, inside its 1000 m.
		deliver(fix(37.535, 127.0, 5));
		assertEquals(1, checkIns("B"));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals("com.alraro.lollicam.activity.GeoPopupActivity", popup.getComponent().getClassName());
		// The message is the "Welcome to " + id text that fence() writes into geo_message.
		assertEquals("Welcome to B", popup.getStringExtra("KeyMessage"));
		assertEquals("B", popup.getStringExtra("KeyGeofence"));

		// out of every fence
		deliver(fix(37.545, 127.0, 5));
		// 37.545 is 0.015° north of B's first vertex, about 1.67 km, past its 1000 m, so B reports
		// its exit.
		assertEquals(Collections.singletonList("B"), exits);
	}

	@Test
	public void circleAndPolygonBoundsPostponeAndScheduleDecideTheCheckIns() {
		storeFences();
		startService();

		deliver(fix(37.5, 127.0095, 5));     // 840 m east of A's centre: outside its 800 m
		deliver(fix(37.53, 127.0105, 5));    // 925 m east of B's first vertex: inside its 1000 m
		assertEquals(0, checkIns("A"));
		assertEquals(1, checkIns("B"));
		// The single notification comes from B's check-in, since A was never entered.
		assertEquals(1, notifications().size());

		// leaving and entering B again checks in, but the notification stays postponed for 7 days
		deliver(fix(37.5, 127.03, 5));
		deliver(fix(37.53, 127.0, 5));
		assertEquals(2, checkIns("B"));
		assertEquals(1, notifications().size());

		// C's display period is over: never a check-in
		deliver(fix(37.47, 127.0, 5));
		assertEquals(0, checkIns("C"));

		// the debug map draws a fence's circle in the app's colours
		CircleOptions circle = GeofenceTable.getGeofence(app, "A").toCircleOptions(app);
		assertEquals(app.getResources().getColor(R.color.lollicam_red_color), circle.getFillColor());
		assertEquals(app.getResources().getColor(R.color.lollicam_key_color), circle.getStrokeColor());
	}

	@Test
	public void geocoderAnswersThroughTheReceiver() {
		final List<String> answers = new ArrayList<>();
		// A receiver with a main-looper handler posts its results, so nothing arrives until the
		// looper is idled below.
		ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				answers.add(code + ":" + data.getString("geocoder_result"));
			}
		};
		GeocoderIntentService geocoder = Robolectric.setupService(GeocoderIntentService.class);

		// Robolectric's geocoder knows no address: code 0 and an empty country
		geocoder.onHandleIntent(new Intent().putExtra("geocoder_receiver", receiver).putExtra("geo_location", fix(37.5, 127.0, 5)));
		// no location: no answer
		geocoder.onHandleIntent(new Intent().putExtra("geocoder_receiver", receiver));
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one answer is expected: the call without a location sends none.
		assertEquals(Collections.singletonList("0:"), answers);
	}

	/**
	 * Polls up to 100 times, idling the main looper and sleeping 20 ms each round, about 2 s in
	 * all, because the fallback listener is not registered as soon as setupService returns.
	 */
	private List<Location> startService() {
		final List<Location> received = new ArrayList<>();
		service = Robolectric.setupService(LocationService.class);
		for (int i = 0; i < 100 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		// Fails here if no listener was registered within the polling window.
		assertFalse("fallback registered", shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// The callback is added only after the listener exists; the returned list then collects
		// every location the service passes on.
		service.addLocationCallback(new LocationService.LocationCallback() {
			@Override
			public void onLocationUpdate(Location location) {
				received.add(location);
			}
		});
		return received;
	}

	/** Fence A: a circle; B: a polygon (its first pair is the centre); C: out of its display period. */
	private void storeFences() {
		// Coordinates are in longitude, latitude order, so A's pair [127.0,37.5] means latitude
		// 37.5, longitude 127.0.
		String json = "[" + fence("A", "Point", "[127.0,37.5]", 800, ALWAYS)
				+ "," + fence("B", "Polygon", "[[127.0,37.53],[127.01,37.53],[127.01,37.54],[127.0,37.53]]", 1000, ALWAYS)
				+ "," + fence("C", "Point", "[127.0,37.47]", 800, EXPIRED) + "]";
		// The date format matches the ISO timestamps in ALWAYS, and the custom deserializer reads
		// the geometry object.
		List<GeofenceModel> fences = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				.registerTypeAdapter(GeofenceModel.Geometry.class, new GeofenceDeserializer()).create()
				.fromJson(json, new TypeToken<List<GeofenceModel>>() {}.getType());
		GeofenceTable.updateGeofences(app, fences);
	}

	/**
	 * Title and message are built from the id, so the popup test can expect "Welcome to B".
	 */
	private static String fence(String id, String type, String coordinates, int radius, String displayTime) {
		return "{\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates + "},\"properties\":{\"geo_id\":\"" + id
				+ "\",\"geo_title\":\"" + id + "\",\"radius\":" + radius + ",\"geo_message\":\"Welcome to " + id
				+ "\",\"geo_version\":1,\"geo_isValid\":true,\"items\":[],\"watermarks\":[],\"geo_display_time\":" + displayTime + "}}";
	}

	/** A fix ten minutes after the previous one. */
	private Location fix(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		// Advancing the shared clock also sets the speed between fixes: 5.5 km over the usual 600
		// s is about 33 km/h, well under the 100 km/h the jump test exceeds.
		time += 10 * 60000L;
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000L); // the LocationManager passes on one fix per interval

		return location;
	}

	private void deliver(Location location) {
		// The shadow passes the fix to the registered listeners, and idling then runs whatever
		// they posted to the main looper.
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long checkIns(String geofenceId) {
		// Counts the geo_check_in rows whose geofence_id matches.
		return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance(app).getReadable(), "geo_check_in",
				"geofence_id=?", new String[]{geofenceId});
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void clearTables() {
		SQLiteDatabase db = DatabaseManager.getInstance(app).getWritable();
		db.delete("geofence", null, null);
		db.delete("geo_check_in", null, null);
	}

	/**
	 * Uses reflection to set the class's static field named instance to null.
	 */
	private static void resetSingleton(Class<?> type) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}
}
