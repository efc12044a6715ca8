/*
 * Lazily supplies a shared background executor, AsyncTask's thread pool, and a Handler on the main
 * looper. Both are created under one lock, so concurrent first calls share a single instance.
 */
package com.alraro.lollicam.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class ThreadUtils {

	/**
	 * Both fields are public. The getters fill them only when they are null, so a value assigned
	 * from outside is returned as it is.
	 */
	public static Handler mainHandler;
	public static Executor executor;
	private static final Object lock = new Object();

	public static void execute2(Runnable runnable) {
		Executor executor = getExecutor();
		executor.execute(runnable);
	}

	public static Executor getExecutor() {
		synchronized (lock) {
			if (executor == null) {
				executor = AsyncTask.THREAD_POOL_EXECUTOR;
			}
			return executor;
		}
	}

	public static Handler getMainHandler() {
		synchronized (lock) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
			return mainHandler;
		}
	}

}
