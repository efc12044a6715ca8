/*
 * Runnable base that runs doWork between the listener's start and end callbacks, passing its name
 * and id. SLHandler.post and postDelayed install the handler's profiler as the listener.
 */
package com.alraro.lollicam.base;

public abstract class SLTask implements Runnable {

	public interface TaskListener {
		void onTaskStart(String tag, int code);
		void onTaskEnd();
	}

	/**
	 * A name of "decode" gives "SLRunnable:decode"; a null name keeps "SLRunnable".
	 */
	protected String name = "SLRunnable";
	/**
	 * Passed as the code to onTaskStart.
	 */
	private int taskId = -1;
	private TaskListener listener;

	public SLTask() {}

	public SLTask(String name) {
		if (name != null) {
			this.name += ":" + name;
		}
	}

	protected abstract void doWork();

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.onTaskStart(name, taskId);
		}

		// If doWork throws, onTaskEnd is never called.
		doWork();

		if (listener != null) {
			listener.onTaskEnd();
		}
	}
}
