/*
 * GameActivity starts the library the way a game would, and Recorder keeps every NSNotification
 * posted under the names it listens for. reset wipes the static fields of the listed classes
 * between tests. setBaseContext lets a test write settings before any activity exists. waitFor and
 * idle drive the main looper, while serve, url and answer give requests a local HTTP server to
 * reach.
 */
package com.telvator.bfglib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helpers: a game activity that starts the library, an observer that records what it hears,
 * a reset of the library's static state (Robolectric keeps one class loader for every test) and a
 * wait that runs the main looper.
 */
public class TestSupport
{
	public static class GameActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			bfgManager.initializeWithActivity(this);
		}
	}

	public static class Recorder
	{
		public final Vector<NSNotification> heard = new Vector<NSNotification>();

		public void record(NSNotification notification)
		{
			heard.add(notification);
		}

		public Recorder listen(String... names)
		{
			for (String name : names)
				NSNotificationCenter.defaultCenter().addObserver(this, "record", name, null);
			return this;
		}

		public Vector<String> names()
		{
			Vector<String> names = new Vector<String>();
			for (NSNotification n : heard)
				names.add(n.getName());
			return names;
		}
	}

	/**
	 * Fully qualified names, so Class.forName can load each class.
	 */
	private static final String[] STATEFUL = {
		"com.telvator.bfglib.NSNotificationCenter", "com.telvator.bfglib.bfgSettings", "com.telvator.bfglib.bfgManager",
		"com.telvator.bfglib.bfgNotificationUI", "com.telvator.bfglib.bfgPlacements", "com.telvator.bfglib.bfgPlacementActivity",
		"com.telvator.bfglib.bfgPackageManager", "com.telvator.bfglib.bfgPackageConsumer", "com.telvator.bfglib.bfgWebBrowser",
		"com.telvator.bfglib.bfgTimeManager", "com.telvator.bfglib.bfgads.bfgAdManager", "com.telvator.bfglib.bfgpurchase.bfgPurchase",
		"com.telvator.bfglib.bfgreporting.bfgReporting", "com.telvator.bfglib.bfgreporting.bfgGameReporting",
		"com.telvator.bfglib.bfgreporting.bfgHasOffers", "com.telvator.bfglib.bfgreporting.bfgKochava",
		"com.telvator.bfglib.bfgreporting.bfgKontagent", "com.playhaven.android.PlayHaven", "com.mobileapptracker.MobileAppTracker" };

	public static void reset() throws Exception
	{
		for (String name : STATEFUL)
		{
			for (Field field : Class.forName(name).getDeclaredFields())
			{
				int mod = field.getModifiers();
				// Only static fields are touched, and synthetic ones are skipped.
				if (!Modifier.isStatic(mod) || field.isSynthetic())
					continue;
				field.setAccessible(true);
				// Final fields cannot be reassigned, so a final collection is emptied in place.
				// Otherwise booleans become false, a LinkedBlockingQueue field gets a fresh queue
				// and other references become null, while int and other non-boolean primitives
				// keep their values.
				if (Modifier.isFinal(mod))
				{
					if (field.get(null) instanceof Collection)
						((Collection)field.get(null)).clear();
				}
				else if (field.getType() == boolean.class)
					field.setBoolean(null, false);
				else if (field.getType() == LinkedBlockingQueue.class)
					field.set(null, new LinkedBlockingQueue());
				else if (!field.getType().isPrimitive())
					field.set(null, null);
			}
		}
	}

	/** Lets settings be made before the library starts, as an earlier run would have left them. */
	public static void setBaseContext(android.content.Context context)
	{
		// Writes bfgManager's static context field directly, using the application context so that
		// no activity is held.
		bfgManager.z_baseContext = context.getApplicationContext();
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in " + seconds + " s");
			// Each round lets 50 ms of looper time pass and sleeps 20 ms of real time, so posts
			// queued on the main thread run and other threads, such as the HTTP server's, get to
			// work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** A local HTTP server; the handler answers every path. */
	public static HttpServer serve(HttpHandler handler) throws Exception
	{
		// Port 0 lets the system pick a free port; url reads the real one back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException
	{
		// -1 tells HttpServer there is no body, so an empty answer sends no content.
		exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
		if (body.length > 0)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** An Amazon product as the appstore would describe it. */
	public static Product product(String sku, String price)
	{
		// Built with the IAP library's own ProductBuilder; only the SKU and price vary between
		// calls.
		return new ProductBuilder().setSku(sku).setProductType(ProductType.CONSUMABLE).setPrice(price).setTitle("Title").setDescription("Description")
				.setSmallIconUrl("https://example.com/icon.png").build();
	}

	public static void idle(long millis)
	{
		// Advances the main looper's clock without real waiting, running whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
