/*
 * Wraps an Android Handler bound either to the main looper or to a dedicated HandlerThread. Both
 * posting and message dispatch are gated by a running flag. The constructor picks the thread,
 * start creates the Handler and must precede any post, and stop clears the flag and swaps in a
 * fresh unstarted worker thread so that start can run again. Messages go to the user callback
 * first, then to onMessage. SLTask posts report their timing into an inner Profiler, which tracks
 * queue depth, dispatch rate and per-message duration.
 */
package com.alraro.lollicam.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class SLHandler {
	private String name;
	private Handler handler;
	private HandlerThread workThread;
	/**
	 * Volatile because posting threads and the looper thread read it without holding the lock.
	 */
	private volatile boolean running;
	private Handler.Callback userCallback;
	private Profiler profiler = new Profiler();

	public enum Type { MAIN, WORK }

	public SLHandler() {
		this(Type.MAIN, "SLHandler", null);
	}

	public SLHandler(Type type, String name) {
		this(type, name, null);
	}

	/**
	 * MAIN names the handler after the constructing thread, such as "Cam@main". WORK creates its
	 * thread unstarted and appends the thread id, so "Cam" with id 42 becomes "Cam-42".
	 */
	public SLHandler(Type type, String name, Handler.Callback callback) {
		userCallback = callback;

		switch (type) {
			case MAIN:
				this.name = name + "@" + Thread.currentThread().getName();
				break;
			case WORK:
				workThread = new HandlerThread(name);
				this.name = name + "-" + workThread.getId();
				workThread.setName(this.name);
				break;
		}
	}

	/**
	 * MAIN always binds to the main looper, whichever thread calls this. For WORK, getLooper
	 * blocks until the new thread has prepared its looper. A HandlerThread can be started only
	 * once, so each start must be separated by a stop.
	 */
	public synchronized void start() {
		if (workThread == null) {
			handler = new Handler(Looper.getMainLooper(), messageCallback);
		}
		else {
			workThread.start();
			handler = new Handler(workThread.getLooper(), messageCallback);
		}

		running = true;
		profiler.markStart();
	}

	public synchronized void stop() {
		running = false;

		if (workThread != null) {
			if (!workThread.quit()) {
				SLLog.logWarning("SLHandler", name + " failed to quit");
			}

			// Gives the next start an unstarted thread. Until then, handler still points at the
			// old looper, but posts are refused because running is false.
			workThread = new HandlerThread(name);
		}

		profiler.logProfile();
	}

	public boolean isRunning() {
		return running;
	}

	protected void onMessage(Message msg) {}

	/**
	 * Always returns true, so the Handler's own handleMessage never runs. Messages that arrive
	 * after stop are consumed without being handled.
	 */
	private Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (running) {
				profiler.beginDispatch(msg);
				// Without a user callback every message goes to onMessage
				boolean handled = (userCallback != null) ? userCallback.handleMessage(msg) : false;

				if (!handled) {
					onMessage(msg);
				}

				profiler.endDispatch();
			}

			return true;
		}
	};

	/**
	 * Refuses posts when not running, which also keeps the null handler from before start out of
	 * reach. Delayed posts skip onEnqueue, so the queue count covers only immediate posts.
	 */
	private boolean postRunnable(Runnable r, long delayMillis) {
		if (running) {
			if (0 < delayMillis) {
				return handler.postDelayed(r, delayMillis);
			}

			profiler.onEnqueue();
			return handler.post(r);
		}

		return false;
	}

	/**
	 * Attaching the profiler makes the task report its start and end around doWork.
	 */
	public boolean post(SLTask r) {
		r.setListener(profiler);

		return postRunnable(r, 0);
	}

	public boolean postDelayed(SLTask r, long delayMillis) {
		r.setListener(profiler);

		return postRunnable(r, delayMillis);
	}

	public void removeCallbacks(Runnable r) {
		if (handler != null) {
			handler.removeCallbacks(r);
		}
	}

	public String getProfile() {
		return profiler.describe();
	}

	/**
	 * Shared by posting threads and the looper thread. The count-changing onEnqueue and
	 * dispatchMessage are synchronized.
	 */
	private class Profiler implements SLTask.TaskListener {
		long startTime;
		long count;
		volatile int queued;
		long maxQueued;
		/**
		 * The queue and frequency limits double each time they are exceeded, and reset to 500 once
		 * load falls below 250.
		 */
		long queueLimit = 500;
		double frequencyLimit = 500.0;
		Message lastMessage = null;
		Message slowestMessage = null;
		long dispatchTime;
		long totalInterval;
		long maxInterval = Long.MIN_VALUE;
		long minInterval = Long.MAX_VALUE;

		void markStart() {
			startTime = System.currentTimeMillis();
		}

		void logProfile() {
			if (SLConfig.isLoggingEnabled() && (0 < startTime)) {
				SLLog.logDebug("SLHandler", describe());
			}
		}

		@Override
		public void onTaskStart(String tag, int code) {
			enqueue(tag, code);
		}

		@Override
		public void onTaskEnd() {
			endDispatch();
		}

		/**
		 * Example: a 501st pending post sets a new maximum above 500, so the limit becomes 1000
		 * and one overflow is logged; the next warning needs 1001. Because maxQueued never falls,
		 * warnings fire only on new records.
		 */
		synchronized void onEnqueue() {
			queued++;

			if (maxQueued < queued) {
				maxQueued = queued;

				if ( queueLimit < maxQueued) {
					queueLimit *= 2;

					if (SLConfig.isLoggingEnabled()) {
						SLLog.logErrorMessage("SLHandler", "message overflow " + getProfile());
					}
				}
			}
			else if (queued < 250) {
				queueLimit = 500;
			}
		}

		void beginDispatch(Message msg) {
			dispatchMessage(msg, null, 0);
		}

		void enqueue(String tag, int code) {
			dispatchMessage(null, tag, code);
		}

		/**
		 * The pending count is floored at zero. A Message is copied because the Looper recycles
		 * the original after dispatch. Tasks get a synthetic message with what set to code and obj
		 * set to the task name.
		 */
		synchronized void dispatchMessage(Message msg, String tag, int code) {
			if (0 < queued) {
				queued--;
			}

			dispatchTime = System.currentTimeMillis();

			if (msg == null) {
				lastMessage = Message.obtain(null, code, tag);
			}
			else {
				lastMessage = Message.obtain(msg);
			}
		}

		/**
		 * Example: 3000 dispatches within 2000 ms is 1500 msg/s. That exceeds 500 after the first
		 * second, so the limit becomes 1000 and one warning is logged.
		 */
		void endDispatch() {
			long endTime = System.currentTimeMillis();
			long interval = endTime - dispatchTime;

			count++;
			totalInterval += interval;

			if (maxInterval < interval) {
				maxInterval = interval;
				slowestMessage = Message.obtain(lastMessage);
			}

			if (interval < minInterval) {
				minInterval = interval;
			}

			long elapsedTime = endTime - startTime;
			double frequency = frequency(elapsedTime);

			// Rates are not checked within the first second, when a handful of messages gives huge
			// rates; for example, 5 messages in 5 ms is 1000 msg/s.
			if ( (frequencyLimit < frequency) && (1000 < elapsedTime) ) {
				frequencyLimit *= 2;

				if (SLConfig.isLoggingEnabled()) {
					SLLog.logErrorMessage("SLHandler", "frequency overflow " + getProfile());
				}
			}
			else if (frequency < 250.0) {
				frequencyLimit = 500.0;
			}
		}

		/**
		 * Returns 0 when no time has elapsed, which avoids dividing by zero.
		 */
		double frequency(long elapsedTime) {
			if (0 < elapsedTime) {
				return (double)count * 1000.0 / (double)elapsedTime;
			}

			return 0;
		}

		/**
		 * Prints only the header until something has been dispatched. Elapsed time is shown in
		 * whole seconds, using integer division.
		 */
		String describe() {
			String msg = name + " PROFILE:";

			if (0 < count) {
				long elapsedTime = System.currentTimeMillis() - startTime;
				double frequency = frequency(elapsedTime);
				long ave = totalInterval / count;

				msg += " freq: " + String.format("%.1f", frequency) + " msg/s (" + count + "/" + elapsedTime / 1000 + ")"
						+ " buf=" + maxQueued
						+ " intv: ave=" + ave + " min=" + minInterval + " max=" + maxInterval + " " + slowestMessage
						+ " last: " + lastMessage;
			}

			return msg;
		}
	}
}
