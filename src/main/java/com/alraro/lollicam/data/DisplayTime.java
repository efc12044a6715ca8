/*
 * Holds a Gson-parsed display schedule and decides whether now falls inside it. isWithinSchedule
 * checks the date range, the weekday and the time of day in turn, and logs the check that failed
 * when logging is on.
 */
package com.alraro.lollicam.data;

import com.google.gson.annotations.SerializedName;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DisplayTime {

	@SerializedName("start_date")
	private Date startDate;

	@SerializedName("expire_date")
	private Date expireDate;

	@SerializedName("start_time")
	private String startTime;

	@SerializedName("end_time")
	private String endTime;

	@SerializedName("day_of_week")
	private List<String> daysOfWeek;

	@Override
	public String toString() {
		return "[start_date: " + startDate + ", expire_date: " + expireDate +
			   ", start_time: " + startTime + "end_time: " + endTime +
			   ", day_of_week: " + daysOfWeek + "]";
	}

	public boolean isWithinSchedule() {
		final Calendar calendar = Calendar.getInstance();
		Date now = new Date();

		// The date bounds are inclusive: before and after are strict, so a moment equal to
		// startDate or expireDate passes.
		if(now.before(startDate) || now.after(expireDate)) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("DisplayTime", "geo-mode: display period do not match. start=" + startDate + ", end=" + expireDate);
			}
			return false;
		}

		boolean invalidDay = true;
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// The loop does not stop on a match; any listed day equal to today's Calendar day clears
		// invalidDay.
		for (String day : daysOfWeek) {
			if (dayOfWeek == DateUtils.toCalendarDayOfWeek(day)) {
				invalidDay = false;
			}
		}

		if(invalidDay) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("DisplayTime", "geo-mode: display day of the week do not match. dayOfWeek=" + daysOfWeek);
			}
			return false;
		}

		String[] start = startTime.split(":");
		String[] end = endTime.split(":");

		int startHour = Integer.valueOf(start[0]);
		int startMin = Integer.valueOf(start[1]);
		int endHour = Integer.valueOf(end[0]);
		int endMin = Integer.valueOf(end[1]);

		// Times compare as minutes since midnight, inclusive at both ends: "09:30" to "18:00"
		// gives 570 to 1080, so 18:00 passes and 18:01 (1081) fails. Start must not be after end
		// for any minute to match.
		int nowMin = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
		if(nowMin >= ((startHour * 60) + startMin) && nowMin <= ((endHour * 60) + endMin)) {
			// success
		} else {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("DisplayTime", "geo-mode: display time do not match. start=" + startTime + ", end=" + endTime);
			}
			return false;
		}

		return true;
	}
}
