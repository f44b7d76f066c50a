/*
 * Collects one session's reporting fields in sessionEventData, keyed by the decimal text of each
 * numeric key, with values kept as text, Integer counts or Vector lists, and passes named events
 * straight to Flurry. sendLogSessionData posts the records held in mRequestQueue. mSending marks
 * each record that has a request in flight, so a second call skips it. A record leaves the queue
 * only on a 200 answer and otherwise waits for a later call. sharedInstance creates the one
 * bfgReportingInternal on first use.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The session record that the game's calls fill, numbered fields sent to the reporting server, and
 * events sent to Flurry.
 */
public abstract class bfgReporting
{
	private static final String TAG = "bfgReporting";

	private static bfgReporting z_sharedInstance = null;

	protected Hashtable<String, Object> sessionEventData = new Hashtable<String, Object>();
	protected bfgRequestQueue mRequestQueue = new bfgRequestQueue();
	/**
	 * Tracked by identity rather than equals, so two records with the same fields count separately
	 * and a record stays findable while its fields change.
	 */
	private final Set<Hashtable<String, Object>> mSending = Collections.newSetFromMap(new IdentityHashMap<Hashtable<String, Object>, Boolean>());

	protected boolean _dynamicGDNInProgress;
	protected boolean _staticGDNInProgress;
	protected Vector<String> _gdnDynamicResponseCode = new Vector<String>();
	protected Vector<String> _gdnStaticResponseCode = new Vector<String>();
	protected int _gdnTabTapCount;
	protected int _gdnIconTapCount;
	protected int _gdnFeatureTapCount;
	protected boolean _gdnStaticShown;
	protected boolean _gdnDynamicShown;
	protected boolean _gdnNotShown;
	protected boolean _gdnNoInternet;

	public static synchronized bfgReporting sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgReportingInternal();
		return z_sharedInstance;
	}

	public void logData(int key, String value)
	{
		sessionEventData.put(Integer.toString(key), value);
	}

	public synchronized void logDataIncrement(int key)
	{
		Object count = sessionEventData.get(Integer.toString(key));
		// A count stored as anything but an Integer, such as text put there by logData, restarts
		// at 1.
		sessionEventData.put(Integer.toString(key), (count instanceof Integer) ? (Integer)count + 1 : 1);
	}

	public synchronized void logDataAppend(int key, String value)
	{
		Object list = sessionEventData.get(Integer.toString(key));
		// A missing value, or one that is not a list, is replaced by a new list before the append.
		if (!(list instanceof Vector))
		{
			list = new Vector<String>();
			sessionEventData.put(Integer.toString(key), list);
		}
		((Vector<String>)list).add(value);
	}

	public void logDataArray(int key, Vector<String> values)
	{
		// Copied, so later changes to the caller's vector do not reach the record.
		sessionEventData.put(Integer.toString(key), new Vector<String>(values));
	}

	public void logEvent(String name)
	{
		FlurryAgent.logEvent(name);
	}

	public void logEvent(String name, Hashtable<String, String> params)
	{
		FlurryAgent.logEvent(name, params);
	}

	/**
	 * Sign-in is not part of this library; the id comes from the "rave_id" setting.
	 */
	public String getRaveId()
	{
		return bfgSettings.getString("rave_id", null);
	}

	public void resetGDNCounters()
	{
		_dynamicGDNInProgress = false;
		_staticGDNInProgress = false;
		// Fresh vectors rather than clear(), so lists read before the reset keep their codes.
		_gdnDynamicResponseCode = new Vector<String>();
		_gdnStaticResponseCode = new Vector<String>();
		_gdnTabTapCount = 0;
		_gdnIconTapCount = 0;
		_gdnFeatureTapCount = 0;
		_gdnStaticShown = false;
		_gdnDynamicShown = false;
		_gdnNotShown = false;
		_gdnNoInternet = false;
	}

	/**
	 * Posts each queued record to the "reporting_url" server as form fields (lists joined by
	 * commas). A record leaves the queue when the server answers 200.
	 */
	public void sendLogSessionData()
	{
		String url = bfgSettings.getString("reporting_url", null);
		if (url == null)
			return;

		// getRecords returns a copy, so records removed by the callbacks cannot disturb this loop.
		for (final Hashtable<String, Object> record : mRequestQueue.getRecords())
		{
			// add returns false when an earlier call already has a request in flight for this
			// record.
			if (!mSending.add(record))
				continue;

			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Object> field : record.entrySet())
			{
				Object value = field.getValue();
				if (body.length() > 0)
					body.append('&');
				// Hashtable holds no nulls, so every value has text. A record with 46 = "level_1"
				// and 52 = ["a","b"] gives "46=level_1&52=a,b", in the table's iteration order.
				body.append(field.getKey()).append('=').append((value instanceof Vector) ? android.text.TextUtils.join(",", (Vector)value) : value.toString());
			}

			bfgURLConnection connection = new bfgURLConnection(url, new bfgURLConnectionListener()
			{
				// Stays 0 when no status arrives, which keeps the record queued.
				private int mStatusCode;

				public void connection(bfgURLConnectionInterface connection, int statusCode)
				{
					mStatusCode = statusCode;
				}

				public void connection(bfgURLConnectionInterface connection, byte[] data)
				{
				}

				public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
				{
					// Freed whatever the status, so a record answered with another code is sent
					// again on the next call.
					mSending.remove(record);
					if (mStatusCode == 200)
						mRequestQueue.removeFromQueue(record);
				}

				public void connection(bfgURLConnectionInterface connection, String error)
				{
					Log.d(TAG, "session record kept: " + error);
					// The record stays queued and, freed from mSending, goes out again on the next
					// call.
					mSending.remove(record);
				}
			});
			connection.setHTTPBody(body.toString());
			connection.start();
		}
	}

	public abstract void _logSingleFireEvent(String event);

	public abstract void _logError(String errorID, String message, Exception exception);

	public abstract void _logError(String errorID, String message, String errorClass);
}
