/*
 * Runs a four-panel tutorial overlay over the camera screen, showing one panel at a time. The
 * constructor looks up the container and four panel views in the given parent and makes a tap on
 * any panel call advance. show starts at the first panel unless preferences mark the tutorial as
 * already shown. Each advance swaps the current panel for the next through steps 0 to 3, and the
 * tutorial is recorded as shown once the last panel appears.
 */
package com.alraro.lollicam.tutorial;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class CameraTutorial
{
	private static final String TAG = "a";

	/**
	 * Index of the panel currently visible: 0 filter swipe, 1 album swipe, 2 GIF, 3 sticker.
	 */
	private int step = 0;
	private FragmentActivity activity;

	private View cameraTutorialView;
	private View filterSwipeView;
	private View albumSwipeView;
	private View cameraGifView;
	private View cameraStickerView;

	public CameraTutorial(FragmentActivity activity, View parent)
	{
		this.activity = activity;

		cameraTutorialView = parent.findViewById(R.id.tutorial_camera);
		filterSwipeView = parent.findViewById(R.id.tutorial_filter_swipe);
		albumSwipeView = parent.findViewById(R.id.tutorial_album_swipe);
		cameraGifView = parent.findViewById(R.id.tutorial_camera_gif);
		cameraStickerView = parent.findViewById(R.id.tutorial_camera_sticker);

		filterSwipeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CameraTutorial.this.advance();
			}
		});

		albumSwipeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CameraTutorial.this.advance();
			}
		});

		cameraGifView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CameraTutorial.this.advance();
			}
		});

		cameraStickerView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CameraTutorial.this.advance();
			}
		});
	}

	public void show()
	{
		if (AppPreferences.getInstance(activity).isCameraTutorialShown())
		{
			if (SLConfig.isLoggingEnabled())
			{
				SLLog.logDebug(TAG, "skip camera tutorial");
			}

			return;
		}

		if (SLConfig.isLoggingEnabled())
		{
			SLLog.logDebug(TAG, "show camera tutorial");
		}

		// Resets the step so a repeated show restarts from the first panel.
		step = 0;

		cameraTutorialView.setVisibility(View.VISIBLE);
		filterSwipeView.setVisibility(View.VISIBLE);
	}

	public void advance()
	{
		if (cameraTutorialView != null)
		{
			// Example: after show, taps go 0→album, 1→GIF, 2→sticker, 3→all hidden; step keeps
			// growing after that, so later calls fall into the final branch again.
			if (step == 0)
			{
				filterSwipeView.setVisibility(View.GONE);
				albumSwipeView.setVisibility(View.VISIBLE);
			}
			else if (step == 1)
			{
				albumSwipeView.setVisibility(View.GONE);
				cameraGifView.setVisibility(View.VISIBLE);
			}
			else if (step == 2)
			{
				cameraGifView.setVisibility(View.GONE);
				cameraStickerView.setVisibility(View.VISIBLE);
				// Marked here as well as at close, so the tutorial is not shown again even if the
				// user leaves while the last panel is up.
				AppPreferences.getInstance(activity).setCameraTutorialShown(true);
			}
			else
			{
				cameraStickerView.setVisibility(View.GONE);
				cameraTutorialView.setVisibility(View.GONE);
				AppPreferences.getInstance(activity).setCameraTutorialShown(true);
			}

			++step;
		}
	}

	public boolean isShowing()
	{
		// Reflects only the container, so it stays true on every step until the final advance
		// hides it.
		return cameraTutorialView != null && cameraTutorialView.getVisibility() == View.VISIBLE;
	}
}
