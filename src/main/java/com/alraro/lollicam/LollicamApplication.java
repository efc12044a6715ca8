package com.alraro.lollicam;

import android.app.Application;
import android.content.Context;

import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLConfig;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.branch.referral.Branch;
import io.realm.Realm;

/**
 * The manifest's Application: runs, once per process, what the screens expect to have run before
 * them (app info and device info, logging with its crash handler, analytics, the item store, Fresco,
 * Branch).
 */
public class LollicamApplication extends Application {

	private static LollicamApplication instance;

	public static LollicamApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		init(this);
	}

	/**
	 * SLConfig.init also initialises DeviceInfo and starts SLLog.
	 */
	public static void init(Context context) {
		Context appContext = context.getApplicationContext();
		SLConfig.init(appContext);
		Analytics.init((Application) appContext, appContext);
		Realm.init(appContext);
		DatabaseManager.getInstance().configure();
		Fresco.initialize(appContext);
		Branch.getAutoInstance(appContext);
	}
}
