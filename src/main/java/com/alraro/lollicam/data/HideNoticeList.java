/*
 * Keeps the notices a user has hidden, each stamped with its creation time and a priority.
 * dismissNotices drops entries for which DateUtils.isWithinPeriod no longer holds, writes the
 * pruned list back through AppPreferences, and reports whether the given id is still hidden.
 */
package com.alraro.lollicam.data;

import android.content.Context;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HideNoticeList {
	private List<Notice> notices;

	public HideNoticeList() {
		notices = new ArrayList<>();
	}

	/**
	 * The entry's time is taken now; this method does not persist the list.
	 */
	public void addNotice(String noticeId, int priority) {
		notices.add(new Notice(noticeId, new Date(), priority));
	}

	public boolean dismissNotices(Context context, String noticeId) {
		boolean save = false;
		boolean dismissed = false;

		List<Notice> toRemove = new ArrayList<>();
		for (Notice notice : notices) {
			// Duplicates of one id are each checked; any entry still in its period makes the
			// result true.
			if (DateUtils.isWithinPeriod(notice.getCreatedAt(), notice.getPriority())) {
				if(noticeId.equals(notice.getNoticeId())) {
					dismissed = true;
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("HideNoticeList", "need to hide notice (" + notice.getCreatedAt().toString() + ")");
					}
				}
			} else {
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logDebug("HideNoticeList", "need to show notice (" + notice.getCreatedAt().toString() + ")");
				}
				save = true;
				toRemove.add(notice);
			}
		}

		// Preferences are written only when at least one entry was dropped.
		if(save) {
			notices.removeAll(toRemove);
			AppPreferences.getInstance(context).setHideWebNotice(this);
		}

		return dismissed;
	}

	private class Notice {
		private String noticeId;
		private Date createdAt;
		private int priority;

		public Notice(String id, Date createdAt, int priority) {
			this.noticeId = id;
			this.createdAt = createdAt;
			this.priority = priority;
		}

		public String getNoticeId() {
			return noticeId;
		}

		public Date getCreatedAt() {
			return createdAt;
		}

		public int getPriority() {
			return priority;
		}
	}
}
