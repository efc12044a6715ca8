package com.alraro.lollicam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.server.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the host's part for the app and prints what is on screen. Not a test of a job;
 * run it with `mvn test -Dtest=Launcher` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		// The app's content servers are the stand-in on localhost, serving -Dcontent.dir (none: an
		// empty folder), so the start sends nothing off this machine.
		String dir = System.getProperty("content.dir");
		ContentServer server = ContentServer.start(dir != null ? new File(dir) : Files.createTempDirectory("content").toFile(), 0);
		server.pointAppAt(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(3000);
		System.out.println("=== MainActivity, camera page " + (activity.isMainPageSelected() ? "(current)" : "(not current)") + " ===");
		print(activity.getWindow().getDecorView(), "");
		printFragments(activity);
		activity.scrollToPage(1, false);
		idle(1000);
		System.out.println("=== MainActivity, album page " + (activity.isGalleryPageSelected() ? "(current)" : "(not current)") + " ===");
		print(activity.getWindow().getDecorView(), "");
		server.stop();
	}

	/** Runs the main looper and lets background tasks (the load task) finish, as a device would. */
	private static void idle(long millis) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
	}

	private static void printFragments(MainActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.getView() != null) {
				System.out.println("fragment " + fragment.getClass().getSimpleName()
						+ (fragment.isVisible() ? " (shown)" : ""));
			}
		}
	}

	private static void print(View view, String indent) {
		// only what is on screen: the pager's other page lies outside it
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		String id = view.getId() > 0 ? " #" + safeName(view) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static String safeName(View view) {
		if ((view.getId() & 0xff000000) == 0) {
			return String.valueOf(view.getId()); // made by View.generateViewId, no resource
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return String.valueOf(view.getId());
		}
	}
}
