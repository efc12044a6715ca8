/*
 * Drives the camera and filter tutorial overlays in a Robolectric activity and checks how each is
 * shown, stepped through and dismissed against the shown flags kept in AppPreferences. The camera
 * tutorial is shown only after its flag is cleared, is walked through its four step views by
 * clicks, and is then shown again by a new instance to prove it stays hidden. The filter tutorial
 * is dismissed by a single tap on its overlay, which stores its flag.
 */
package com.alraro.lollicam.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

	@Test
	public void cameraTutorialWalksItsFourStepsOnce() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The main layout holds the tutorial step views, and the content frame is used as the
		// root, so every step id below resolves from it.
		activity.setContentView(R.layout.main);
		View root = activity.findViewById(android.R.id.content);
		CameraTutorial tutorial = new CameraTutorial(activity, root);
		// counted as shown until Settings' tutorial reset stores false
		tutorial.show();
		assertFalse(tutorial.isShowing());
		// Clearing the stored flag is what lets the next show() put the overlay on screen.
		AppPreferences.getInstance(activity).setCameraTutorialShown(false);

		tutorial.show();
		assertTrue(tutorial.isShowing());
		int[] steps = {R.id.tutorial_filter_swipe, R.id.tutorial_album_swipe, R.id.tutorial_camera_gif, R.id.tutorial_camera_sticker};
		for (int i = 0; i < steps.length; i++) {
			View step = root.findViewById(steps[i]);
			assertEquals(View.VISIBLE, step.getVisibility());
			// The flag reads false while steps one to three are visible and true once the fourth
			// appears, so it is stored when the last step is reached, before its click.
			assertEquals(i == 3, AppPreferences.getInstance(activity).isCameraTutorialShown());
			step.performClick();
			assertEquals(View.GONE, step.getVisibility());
		}
		assertFalse(tutorial.isShowing());

		// once marked shown it stays hidden
		new CameraTutorial(activity, root).show();
		// The check reads the container's visibility, because the new instance's own state is not
		// the point: the stored flag alone must keep it hidden.
		assertEquals(View.GONE, root.findViewById(R.id.tutorial_camera).getVisibility());
	}

	@Test
	public void filterTutorialIsDismissedByATap() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Inflated without a parent, so the overlay works on a detached view tree.
		View root = LayoutInflater.from(activity).inflate(R.layout.fragment_filter_slot, null);
		FilterTutorial tutorial = new FilterTutorial(activity, root);

		tutorial.show();
		assertTrue(tutorial.isShowing());
		root.findViewById(R.id.viewTutorialFilter).performClick();
		assertFalse(tutorial.isShowing());
		assertTrue(AppPreferences.getInstance(activity).isFilterTutorialShown());

		new FilterTutorial(activity, root).show();
		// A second instance sharing the same root finds the flag set, so the overlay the first
		// instance reports on stays hidden.
		assertFalse(tutorial.isShowing());
	}
}
