/*
 * Covers bfgWebp decoding WebP data into a Bitmap, and bfgURLConnection talking to a local
 * HttpServer from TestSupport. The connection reports through bfgURLConnectionListener callbacks,
 * which Listener records in arrival order. The test waits for "finished" and then inspects the
 * status, body and headers.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgWebpAndURLConnectionTest
{
	@Test
	public void webpDecodesToItsSizeAndColours() throws Exception
	{
		// The resource is copied to a temp file because decodeWebPFromFile takes a path.
		InputStream in = getClass().getResourceAsStream("check.webp");
		byte[] data = in.readAllBytes();
		File file = File.createTempFile("check", ".webp");
		new FileOutputStream(file).write(data);

		Bitmap bitmap = bfgWebp.decodeWebPFromFile(file.getPath());
		assertEquals(2, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		// Each of the four pixels is checked separately, one of them with partial alpha, so both
		// channel order and alpha handling are covered.
		assertEquals(0xFFFF0000, bitmap.getPixel(0, 0));
		assertEquals(0xFF00FF00, bitmap.getPixel(1, 0));
		assertEquals(0xFF0000FF, bitmap.getPixel(0, 1));
		assertEquals(0x80FFFFFF, bitmap.getPixel(1, 1));
		// Bytes that aren't WebP give null rather than an exception.
		assertNull(bfgWebp.decodeWebPFromData("not webp".getBytes(), 1.0f));
	}

	private static class Listener implements bfgURLConnectionListener
	{
		/**
		 * Holds, in order, the status code, the body text (null when no data came), and "finished"
		 * or "error".
		 */
		final Vector<Object> events = new Vector<Object>();

		public void connection(bfgURLConnectionInterface connection, int statusCode) { events.add(statusCode); }
		public void connection(bfgURLConnectionInterface connection, byte[] data) { events.add((data != null) ? new String(data) : null); }
		public void connectionDidFinishLoading(bfgURLConnectionInterface connection) { events.add("finished"); }
		public void connection(bfgURLConnectionInterface connection, String error) { events.add("error"); }
	}

	@Test
	public void formPostSendsItsBodyAndHeadReadsHeaders() throws Exception
	{
		Vector<String> bodies = new Vector<String>();
		HttpServer server = TestSupport.serve(exchange -> {
			// Logs the method and body of each request; every reply carries an X-Check header and
			// the body "ok".
			bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.getResponseHeaders().add("X-Check", "yes");
			TestSupport.answer(exchange, 200, "ok".getBytes());
		});
		try
		{
			Listener post = new Listener();
			bfgURLConnection connection = new bfgURLConnection(TestSupport.url(server, "/post"), post);
			// Setting a body makes the request a POST, and the space is sent form-encoded as a
			// plus.
			connection.setHTTPBody("a=b c&d=e");
			connection.start();
			// Callbacks arrive off the test thread, so the test polls until "finished" is
			// recorded.
			TestSupport.waitFor(() -> post.events.contains("finished"), 10);
			assertEquals("POST a=b+c&d=e", bodies.get(0));
			assertEquals(200, post.events.get(0));
			assertEquals("ok", post.events.get(1));

			Listener head = new Listener();
			bfgURLConnection headConnection = new bfgURLConnection(TestSupport.url(server, "/head"), head);
			headConnection.setHEADOnly();
			headConnection.start();
			TestSupport.waitFor(() -> head.events.contains("finished"), 10);
			// After a HEAD-only request the headers are still read and found despite the different
			// letter case, and the data callback receives null.
			assertEquals("yes", headConnection.getHeaders().get("X-check"));
			assertNull(head.events.get(1));
		}
		finally
		{
			server.stop(0);
		}
	}
}
