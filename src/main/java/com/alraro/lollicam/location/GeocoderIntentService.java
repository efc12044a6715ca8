/*
 * Reverse-geocodes a Location to a country code on the IntentService worker thread and reports
 * back through a ResultReceiver supplied by the caller. onHandleIntent reads the receiver and
 * location extras, stores the receiver in a field, and queries the Geocoder. deliverResult then
 * sends code 1 with the upper-cased code, or code 0 with an empty string.
 */
package com.alraro.lollicam.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderIntentService extends IntentService
{
	private static final String TAG = "GeocoderIntentService";

	/**
	 * Set at the start of each onHandleIntent and read by deliverResult, so it must be assigned
	 * before any result is sent.
	 */
	protected ResultReceiver receiver;

	public GeocoderIntentService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// get the receiver
		receiver = intent.getParcelableExtra("geocoder_receiver");
		// Without a receiver there is nowhere to report, so the request ends with no reply at all;
		// a missing location below ends the same way.
		if (receiver == null)
		{
			if (SLConfig.isLoggingEnabled())
			{
				SLLog.logErrorMessage(TAG, "receiver is null.");
			}
			return;
		}

		// get the location object
		Location location = intent.getParcelableExtra("geo_location");
		if (location == null)
		{
			if (SLConfig.isLoggingEnabled())
			{
				SLLog.logErrorMessage(TAG, "location is null.");
			}
			return;
		}

		Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);

		try
		{
			// Asks for at most one match, and only its country code is used.
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			// A null list, an empty list, a null entry or a missing country code all count as no
			// result and produce code 0 with "".
			if (addresses == null || addresses.isEmpty() ||
					addresses.get(0) == null || addresses.get(0).getCountryCode() == null)
			{
				deliverResult(0, "");
			}
			else
			{
				deliverResult(1, addresses.get(0).getCountryCode().toUpperCase());
			}
		}
		catch (IOException ex)
		{
			if (SLConfig.isLoggingEnabled())
			{
				SLLog.logErrorMessage(TAG, "Geocoder: IOException: " + ex.getMessage());
			}
			// I/O failures and out-of-range coordinates are reported the same way as no match.
			deliverResult(0, "");
		}
		catch (IllegalArgumentException ex)
		{
			if (SLConfig.isLoggingEnabled())
			{
				SLLog.logErrorMessage(TAG, "Geocoder: IllegalArgumentException: " + ex.getMessage());
			}
			deliverResult(0, "");
		}
	}

	private void deliverResult(int resultCode, String msg)
	{
		if (SLConfig.isLoggingEnabled())
		{
			SLLog.logDebug(TAG, "geo-mode: deliverResultToReceiver: resultCode=" + resultCode + ", msg=" + msg);
		}
		Bundle bundle = new Bundle();
		// Receivers read the code under the "geocoder_result" key, which holds "" on failure.
		bundle.putString("geocoder_result", msg);
		receiver.send(resultCode, bundle);
	}
}
