/*
 * Tests the ads feature: bfgadPackage reading a package folder, bfgPackageManager downloading and
 * unpacking package zips for bfgAdManager, and bfgAdsController placing bfgadsView ads in a
 * GameActivity window. Packages are built by the test itself. adsZip makes a zip that a local
 * HttpServer serves, and writeAdsPackage writes ads.json and PNG images straight into
 * bfgAdManager's package path. setUp starts a fresh game for every test and tearDown stops any
 * server. Controller tests locate the ad view by walking the window's view tree, and one steps the
 * controller's private timer method through reflection.
 */
package com.telvator.bfglib.bfgads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.TestSupport;
import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.TestSupport.Recorder;
import com.telvator.bfglib.ZipLoaderVM;
import com.telvator.bfglib.bfgPackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class bfgAdsTest
{
	/**
	 * Three ads with weights 3, 1 and 5, where "ios" is of the apple type. The short display
	 * length and zero gaps let the controller rotate ads without waiting.
	 */
	private static final String ADS_JSON = "{\"display_length\": 1, \"time_between_ads\": 0, \"transition_time\": 0, \"ads\": {"
			+ "\"big\": {\"weight\": 3, \"type\": \"android\", \"appstore_url\": \"market://details?id=big\", \"images\": {\"en\": \"big.png\"}},"
			+ "\"small\": {\"weight\": 1, \"type\": \"android\", \"images\": {\"en\": \"small.png\"}},"
			+ "\"ios\": {\"weight\": 5, \"type\": \"apple\", \"images\": {\"en\": \"ios.png\"}}}}";

	private ActivityController<GameActivity> game;
	private HttpServer server;
	/**
	 * The query string of every request in order, used to count retries and spot the full_package
	 * flag.
	 */
	private final Vector<String> requests = new Vector<String>();

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		game = Robolectric.buildActivity(GameActivity.class).setup();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	private static byte[] png() throws Exception
	{
		// Every ad image is this same 8 by 4 PNG; the tests only need it to decode.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	/** A zip of ads.json with the given images. */
	private static byte[] adsZip(String json, String... images) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// ads.json comes first, followed by one entry per image name, all with the same PNG bytes.
		zip.putNextEntry(new ZipEntry("ads.json"));
		zip.write(json.getBytes("UTF-8"));
		for (String image : images)
		{
			zip.putNextEntry(new ZipEntry(image));
			zip.write(png());
		}
		zip.close();
		return bytes.toByteArray();
	}

	private void serve(final int status, final byte[] body) throws Exception
	{
		// Answers every request with the fixed status and body; keeping the server in the field
		// lets tearDown stop it.
		server = TestSupport.serve(exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			TestSupport.answer(exchange, status, body);
		});
	}

	private static File adsFolder()
	{
		// The folder bfgAdManager reads from, created if absent so files can be written before any
		// download.
		File folder = new File(bfgAdManager.sharedInstance().getPackagePath());
		folder.mkdirs();
		return folder;
	}

	/**
	 * Writes a package in place without downloading, so a new bfgadPackage reads it directly.
	 */
	private static void writeAdsPackage(String json, String... images) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(adsFolder(), "ads.json"));
		out.write(json.getBytes("UTF-8"));
		out.close();
		for (String image : images)
		{
			out = new FileOutputStream(new File(adsFolder(), image));
			out.write(png());
			out.close();
		}
	}

	private static bfgadsView findAdView(View view)
	{
		// Depth-first search that returns the first bfgadsView found, or null when no ad is
		// attached.
		if (view instanceof bfgadsView)
			return (bfgadsView)view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				bfgadsView found = findAdView(((ViewGroup)view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static bfgadsView adViewOf(Activity activity)
	{
		return findAdView(activity.getWindow().getDecorView());
	}

	@Test
	public void defaultAdsShowFromTheStartWithTheBundledImage() throws Exception
	{
		// Frames then run only as the test's clock moves, so the slide is seen under way.
		ShadowChoreographer.setPaused(true);
		bfgAdsController controller = new bfgAdsController();
		controller.initWithActivity(game.get(), 0, 0);
		controller.start();
		// The view is attached asynchronously, so the test polls for it.
		TestSupport.waitFor(() -> adViewOf(game.get()) != null, 20);
		bfgadsView view = adViewOf(game.get());
		// The first ad slides in from below the window's edge.
		assertTrue(view.getTranslationY() > 0);

		ZipLoaderVM bundle = new ZipLoaderVM();
		// No package was written, so the image must come from the bundled zip. Exactly one of its
		// two images must match the shown bitmap pixel for pixel.
		assertTrue(bundle.initFromZipFile("bfgads_bundlepackage.zip"));
		Bitmap shown = ((BitmapDrawable)view.getDrawable()).getBitmap();
		int matches = 0;
		for (String image : new String[] { "ad_one.png", "ad_two.png" })
		{
			Bitmap bundled = BitmapFactory.decodeByteArray(bundle.fileAsData(image), 0, bundle.fileAsData(image).length);
			if (bundled.sameAs(shown))
				matches++;
		}
		assertEquals(1, matches);
		controller.destroy();
	}

	@Test
	public void downloadUnzipsPrunesAndReloadsTheAds() throws Exception
	{
		serve(200, adsZip(ADS_JSON, "big.png", "small.png", "ios.png"));
		File stale = new File(adsFolder(), "stale.png");
		// A file the new package doesn't name, which the unpack must remove.
		stale.createNewFile();
		bfgadPackage adPackage = new bfgadPackage();
		// Before the download the same package object holds two ads; after the update notification
		// it has reloaded the three in ADS_JSON.
		assertEquals(2, adPackage.getads().size());
		Recorder recorder = new Recorder().listen(bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED);

		bfgPackageManager.sharedInstance().addPackage(TestSupport.url(server, "/ads.zip?v=1"), bfgAdManager.sharedInstance());
		// The update notification is sent only after download, unzip and cleanup are done.
		TestSupport.waitFor(() -> recorder.heard.size() == 1, 20);

		assertTrue(new File(adsFolder(), "big.png").exists());
		assertTrue(new File(adsFolder(), "ads.json").exists());
		assertFalse(stale.exists());
		// The downloaded zip is deleted once unpacked.
		assertFalse(new File(adsFolder(), "package.zip").exists());
		assertEquals(3, adPackage.getads().size());
		assertEquals("market://details?id=big", adPackage.getads().get("big").getappstoreUrl());
	}

	@Test
	public void failedDownloadIsRetriedThenAskedInFullThenDropped() throws Exception
	{
		serve(404, new byte[0]);
		bfgPackageManager.sharedInstance().addPackage(TestSupport.url(server, "/ads.zip?v=1"), bfgAdManager.sharedInstance());
		TestSupport.waitFor(() -> bfgPackageManager.sharedInstance().getpackages().isEmpty(), 20);

		// A 404 is retried once with the same query, then asked once more with full_package=true
		// appended, and then the package is dropped.
		assertEquals(3, requests.size());
		assertEquals("v=1", requests.get(0));
		assertEquals("v=1", requests.get(1));
		assertEquals("v=1&full_package=true", requests.get(2));

		// A download whose file can't be opened is dropped the same way, without a request.
		File target = new File(adsFolder(), "package.zip");
		target.delete();
		// A directory in place of package.zip is what makes the download file impossible to open.
		target.mkdir();
		bfgPackageManager.sharedInstance().addPackage(TestSupport.url(server, "/ads.zip?v=2"), bfgAdManager.sharedInstance());
		TestSupport.waitFor(() -> bfgPackageManager.sharedInstance().getpackages().isEmpty(), 10);
		assertEquals(3, requests.size());
	}

	@Test
	public void cleanupKeepsWebpTwinsAndRequeuesWhenAnActiveFileIsMissing() throws Exception
	{
		// small.png is absent but its .webp twin is cached: the package is accepted and the twin kept.
		new File(adsFolder(), "small.webp").createNewFile();
		serve(200, adsZip(ADS_JSON, "big.png", "ios.png"));
		Recorder recorder = new Recorder().listen(bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED);
		bfgPackageManager.sharedInstance().addPackage(TestSupport.url(server, "/ads.zip?v=1"), bfgAdManager.sharedInstance());
		TestSupport.waitFor(() -> recorder.heard.size() == 1, 20);
		assertTrue(new File(adsFolder(), "small.webp").exists());
		// One request suffices because the .webp twin stands in for the absent PNG.
		assertEquals(1, requests.size());

		// Without small.webp the package is asked for in full until the retries run out.
		new File(adsFolder(), "small.webp").delete();
		bfgPackageManager.sharedInstance().addPackage(TestSupport.url(server, "/ads.zip?v=2"), bfgAdManager.sharedInstance());
		TestSupport.waitFor(() -> bfgPackageManager.sharedInstance().getpackages().isEmpty() && requests.size() == 4, 20);
		// The first try fails the active-file check, so the full package is requested twice more
		// before the retries run out.
		assertEquals("v=2", requests.get(1));
		assertEquals("v=2&full_package=true", requests.get(2));
		assertEquals("v=2&full_package=true", requests.get(3));
	}

	@Test
	public void weightListSkipsAppleAndOutOfDateAdsAndChoiceAvoidsRepeats() throws Exception
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// An hour either side of now, so "expired" has already ended and "early" has not yet
		// started.
		String past = df.format(new Date(System.currentTimeMillis() - 3600000));
		String future = df.format(new Date(System.currentTimeMillis() + 3600000));
		writeAdsPackage("{\"ads\": {"
				+ "\"a\": {\"weight\": 3, \"type\": \"android\", \"images\": {\"en\": \"a.png\"}},"
				+ "\"b\": {\"weight\": 1, \"type\": \"android\", \"images\": {\"en\": \"b.png\"}},"
				+ "\"expired\": {\"weight\": 9, \"type\": \"android\", \"end_datetime\": \"" + past + "\", \"images\": {\"en\": \"a.png\"}},"
				+ "\"early\": {\"weight\": 9, \"type\": \"android\", \"start_datetime\": \"" + future + "\", \"images\": {\"en\": \"a.png\"}},"
				+ "\"apple\": {\"weight\": 9, \"type\": \"apple\", \"images\": {\"en\": \"a.png\"}}}}");
		bfgadPackage adPackage = new bfgadPackage();

		// chooseAd never returns the same ad twice running. With only a and b eligible, the picks
		// must alternate.
		bfgad previous = adPackage.chooseAd();
		for (int i = 0; i < 30; i++)
		{
			bfgad ad = adPackage.chooseAd();
			assertTrue(ad == adPackage.getads().get("a") || ad == adPackage.getads().get("b"));
			assertNotSame(previous, ad);
			previous = ad;
		}
	}

	@Test
	public void controllerShowsAnAdThenRotatesAndFollowsPauseAndResume() throws Exception
	{
		writeAdsPackage(ADS_JSON, "big.png", "small.png", "ios.png");
		bfgAdsController controller = new bfgAdsController();
		controller.initWithActivity(game.get(), 0, 0);
		controller.start();

		TestSupport.waitFor(() -> adViewOf(game.get()) != null, 20);
		bfgadsView first = adViewOf(game.get());
		// The first view has loaded its image; the test then waits for rotation to put a different
		// view in its place.
		assertTrue(first.isLoaded());
		TestSupport.waitFor(() -> adViewOf(game.get()) != null && adViewOf(game.get()) != first, 20);

		game.pause();
		// Pausing the game clears the controller's timer, and resuming creates a new one.
		assertNull(controller.getfireTimer());
		game.resume();
		assertNotNull(controller.getfireTimer());
		controller.destroy();
	}

	@Test
	public void controllerStatesWithoutOnEffectAndWithAdsHidden() throws Exception
	{
		// A single ad that has only an "off" effect and no "on" effect.
		writeAdsPackage("{\"time_between_ads\": 0, \"ads\": {\"only\": {\"type\": \"android\", \"appstore_url\": \"market://details?id=only\", \"effect\": {\"off\": \"slide\"}, \"images\": {\"en\": \"only.png\"}}}}", "only.png");
		bfgAdsController controller = new bfgAdsController();
		controller.initWithActivity(game.get(), 0, 1);
		// The private tick method and state field are reached by reflection so the state machine
		// can be stepped without real time passing.
		Method tick = bfgAdsController.class.getDeclaredMethod("timerCheckNextState");
		tick.setAccessible(true);
		Field state = bfgAdsController.class.getDeclaredField("myState");
		state.setAccessible(true);
		controller.setfireTimer(new Timer());
		controller.skip();

		for (int i = 0; i < 3; i++)
			tick.invoke(controller);
		// Three ticks reach WAITING with the ad attached; clicking it starts the ad's
		// appstore_url.
		assertEquals(bfgAdsController.BFGADS_CONTROLLER_STATE_WAITING, state.getInt(controller));
		adViewOf(game.get()).performClick();
		assertEquals("market://details?id=only", shadowOf(game.get()).getNextStartedActivity().getDataString());

		controller.hideAds();
		// hideAds removes the view at once, and further ticks park in WAITINGFORTIMEOUT without
		// adding it back.
		assertNull(adViewOf(game.get()));
		for (int i = 0; i < 3; i++)
			tick.invoke(controller);
		assertEquals(bfgAdsController.BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT, state.getInt(controller));
		assertNull(adViewOf(game.get()));

		controller.showAds();
		for (int i = 0; i < 2; i++)
			tick.invoke(controller);
		// After showAds, two ticks are enough to attach an ad view again.
		assertNotNull(adViewOf(game.get()));
		controller.destroy();
	}
}
