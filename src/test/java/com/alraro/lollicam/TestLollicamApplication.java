package com.alraro.lollicam;

import android.content.ComponentName;
import android.provider.Settings;

import com.alraro.lollicam.database.DatabaseManager;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.server.ContentServer;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's part, as a device does it: the app's native library folder is where the build puts
 * the native stand-ins (java.library.path), so Fresco's SoLoader can start, the device has an
 * android id, and binding the location service hands over its binder. Its content URLs point at a
 * local content server (one per test run, serving an empty folder; a test that needs content points
 * the app at its own), so no request leaves the machine. Robolectric picks this class in place of
 * the manifest's application because of its name.
 */
public class TestLollicamApplication extends LollicamApplication {
	private static ContentServer contentServer;

	@Override
	public void onCreate() {
		try {
			if (contentServer == null) {
				contentServer = ContentServer.start(Files.createTempDirectory("content").toFile(), 0);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		contentServer.pointAppAt(this);
		// a new process: no database (geofences, check-ins, categories) kept open from an earlier test
		DatabaseManager database = ReflectionHelpers.getStaticField(DatabaseManager.class, "instance");
		if (database != null) {
			database.close();
			ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
		}
		getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		super.onCreate();
		// Play Services reads the manifest's gms version once per process, on whichever thread asks
		// first: read it here, while the application is whole, rather than from a background
		// connect that a test may end under.
		GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Robolectric runs no service on bindService and hands a null binder; a device creates the
		// service and hands its own. The service is created when its binder is first used.
		final ServiceController<LocationService> location = Robolectric.buildService(LocationService.class);
		Shadows.shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, LocationService.class),
				location.get().new LocationBinder() {
					private boolean created;

					@Override
					public LocationService getService() {
						if (!created) {
							created = true;
							location.create();
						}
						return super.getService();
					}
				});
	}
}
