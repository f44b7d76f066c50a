/*
 * Robolectric tests of session reporting. A local HTTP server from TestSupport stands in for the
 * reporting endpoint through the reporting_url setting. Its handler decodes the form-encoded body
 * into a table and keeps the table only while the status it answers with is 200. Tests make
 * game-reporting calls and move the activity through its lifecycle, then check the records
 * received or the reporting singleton's request queue. Other tests end sessions directly and read
 * the last queued record.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.TestSupport;
import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgReportingTest
{
	private HttpServer server;
	/**
	 * A Vector, which is synchronized, because the server thread adds records while the test
	 * thread polls and reads them.
	 */
	private final Vector<Hashtable<String, String>> received = new Vector<Hashtable<String, String>>();
	/**
	 * Volatile so that a status change made by the test is seen by the server's handler thread.
	 */
	private volatile int status = 200;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		TestSupport.setBaseContext(RuntimeEnvironment.getApplication());
		server = TestSupport.serve(exchange -> {
			Hashtable<String, String> fields = new Hashtable<String, String>();
			// Each pair is split at its first "=", so a value may contain "=". A pair with no "="
			// makes the [1] index throw inside the handler.
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&"))
				fields.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
			// A record answered with an error is not kept, so received holds only records the
			// server accepted.
			if (status == 200)
				received.add(fields);
			TestSupport.answer(exchange, status, new byte[0]);
		});
		// Every test sends its reports to this server's /report path.
		bfgSettings.set("reporting_url", TestSupport.url(server, "/report"));
	}

	@After
	public void tearDown()
	{
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void gameCallsFillTheSessionRecordSentWhenTheGamePauses() throws Exception
	{
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		bfgGameReporting.sharedInstance().logLevelStart("L1");
		bfgGameReporting.sharedInstance().logLevelFinished("L1");
		bfgGameReporting.sharedInstance().logAchievementEarned("A1");
		// Pausing the game is what triggers sending the session record, and the wait below expects
		// exactly one.
		game.pause();
		TestSupport.waitFor(() -> received.size() == 1, 10);

		Hashtable<String, String> record = received.get(0);
		// Expected values by numeric field key, compared as the decoded strings.
		String[][] expected = { { "3", "android" }, { "46", "L1" }, { "47", "1" }, { "48", "L1" }, { "49", "1" }, { "56", "A1" }, { "57", "1" }, { "2", "01000000" } };
		for (String[] field : expected)
			assertEquals(field[1], record.get(field[0]));
		// Field 10 must have the form yyyy-MM-dd HH:mm:ss, for example 2024-01-31 09:05:00.
		assertTrue(record.get("10").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(Double.parseDouble(record.get("68")) >= 0);
		assertEquals(bfgSettings.getString("session_id", null), record.get("13"));
		assertTrue(record.containsKey("5") && record.containsKey("6") && record.containsKey("7"));
		// After the server accepts the record it is expected to leave the request queue.
		TestSupport.waitFor(() -> bfgReporting.sharedInstance().mRequestQueue.getRecords().isEmpty(), 5);
	}

	@Test
	public void recordStaysQueuedWhileTheServerFailsAndGoesWithTheNextSession() throws Exception
	{
		// While the status is 500 the handler drops the record and answers with an error.
		status = 500;
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		bfgGameReporting.sharedInstance().logLevelStart("L1");
		game.pause();
		// Idle, a real-time sleep and idle again give the send time to fail and any work posted
		// afterwards time to run, before the queue is checked.
		TestSupport.idle(1000);
		Thread.sleep(300);
		TestSupport.idle(100);
		assertEquals(1, bfgReporting.sharedInstance().mRequestQueue.getRecords().size());

		status = 200;
		// On the next session, with the server now answering 200, the record queued earlier is
		// expected to be sent and then removed from the queue.
		game.resume();
		TestSupport.waitFor(() -> received.size() == 1, 10);
		assertEquals("L1", received.get(0).get("46"));
		TestSupport.waitFor(() -> bfgReporting.sharedInstance().mRequestQueue.getRecords().isEmpty(), 5);
	}

	private static void setNetwork(NetworkInfo info)
	{
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's shadow replaces the active network. Passing null leaves the device with no
		// active network.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static Hashtable<String, Object> endSession()
	{
		bfgReportingInternal reporting = (bfgReportingInternal)bfgReporting.sharedInstance();
		reporting.endLogSession();
		// lastElement throws NoSuchElementException if ending the session queued nothing.
		Vector<Hashtable<String, Object>> records = reporting.mRequestQueue.getRecords();
		return records.lastElement();
	}

	@Test
	public void recordFieldsFollowDashboardGdnAndReachability() throws Exception
	{
		Robolectric.buildActivity(GameActivity.class).setup();
		bfgReporting reporting = bfgReporting.sharedInstance();

		// Connected Wi-Fi. Field 67 must be absent, and fields 35 and 34 are "1".
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Hashtable<String, Object> record = endSession();
		assertFalse(record.containsKey("67"));
		assertEquals("1", record.get("35"));
		assertEquals("1", record.get("34"));

		// With no network, an active dashboard and the GDN flags set, the record is expected to
		// carry these values. Field 59 equals the tap count of 2.
		setNetwork(null);
		bfgSettings.set("dashboard_active", 1);
		reporting._dynamicGDNInProgress = true;
		reporting._gdnIconTapCount = 2;
		reporting._gdnNoInternet = true;
		record = endSession();
		assertEquals(Arrays.asList("0"), record.get("67"));
		assertEquals(new Vector<String>(), record.get("66"));
		assertEquals("2", record.get("59"));
		assertEquals("1", record.get("64"));
		assertEquals("0", record.get("35"));
		assertEquals("0", record.get("34"));

		// On a mobile connection, field 59 is "0" even though the tap count was 2 in the session
		// before, and field 35 is "0" while 34 is "1".
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		record = endSession();
		assertEquals(new Vector<String>(), record.get("67"));
		assertEquals("0", record.get("59"));
		assertEquals("0", record.get("35"));
		assertEquals("1", record.get("34"));
	}

	@Test
	public void singleFireEventIsLoggedOnceAcrossRestarts() throws Exception
	{
		bfgReporting.sharedInstance()._logSingleFireEvent("first_run");
		// A second call with the same name adds no duplicate to the stored list.
		bfgReporting.sharedInstance()._logSingleFireEvent("first_run");
		assertEquals(Arrays.asList("first_run"), bfgSettings.getStringVector("singlefireevents", null));

		// After the reset, "first_run" is still not duplicated and "second" is appended. The list
		// is therefore expected to outlast the reset.
		TestSupport.reset();
		TestSupport.setBaseContext(RuntimeEnvironment.getApplication());
		bfgReporting.sharedInstance()._logSingleFireEvent("first_run");
		bfgReporting.sharedInstance()._logSingleFireEvent("second");
		assertEquals(Arrays.asList("first_run", "second"), bfgSettings.getStringVector("singlefireevents", null));
	}
}
