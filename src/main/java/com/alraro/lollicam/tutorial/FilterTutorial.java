/*
 * Shows a one-panel filter tutorial over the camera screen and hides it on tap. The constructor
 * also enlarges a filter list placeholder so it fills at least the screen space left below a
 * full-width 3:4 preview. show respects the shown flag in preferences, and dismiss sets it.
 */
package com.alraro.lollicam.tutorial;

import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class FilterTutorial
{
	private FragmentActivity activity;

	private View filterView;
	private View filterTutorialView;

	public FilterTutorial(FragmentActivity activity, View parent)
	{
		this.activity = activity;

		filterView = parent.findViewById(R.id.tutorial_filter);
		filterTutorialView = parent.findViewById(R.id.viewTutorialFilter);

		filterTutorialView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FilterTutorial.this.dismiss();
			}
		});

		// make the filter list dummy at least as tall as the space below a 3:4 preview
		View filterListDummyView = parent.findViewById(R.id.viewFilterListDummy);

		Point screenSize = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

		// Example on 1080x1920: the preview height is 1080*4/3=1440, leaving 480; the floor is
		// 1080/6=180, so 480 is used. On 1080x1440 the gap is 0 and the floor of 180 applies.
		int minHeight = screenSize.y - screenSize.x * 4 / 3;
		if (minHeight < screenSize.x / 6) minHeight = screenSize.x / 6;

		ViewGroup.LayoutParams layoutParams = filterListDummyView.getLayoutParams();

		// Only raises the height and keeps a larger existing one; the change is made on the view's
		// existing params object.
		if (layoutParams.height < minHeight)
		{
			layoutParams.height = minHeight;
		}
	}

	public void show()
	{
		if (AppPreferences.getInstance(activity).isFilterTutorialShown())
		{
			if (SLConfig.isLoggingEnabled())
			{
				SLLog.logDebug("FilterSlotTutorialManager", "skip filter tutorial");
			}

			return;
		}

		filterView.setVisibility(View.VISIBLE);
	}

	public void dismiss()
	{
		if (filterView != null)
		{
			filterView.setVisibility(View.GONE);
			// Once this flag is recorded, show skips the tutorial from then on.
			AppPreferences.getInstance(activity).setFilterTutorialShown(true);
		}
	}

	public boolean isShowing()
	{
		return filterView != null && filterView.getVisibility() == View.VISIBLE;
	}
}
