/*
 * bfgReporting saves the status code from the int callback and acts on it in
 * connectionDidFinishLoading; the String callback carries an error message.
 */
package com.telvator.bfglib.bfgutils;

/**
 * Callbacks of one bfgURLConnection request.
 */
public interface bfgURLConnectionListener
{
	void connection(bfgURLConnectionInterface connection, int statusCode);

	void connection(bfgURLConnectionInterface connection, byte[] data);

	void connectionDidFinishLoading(bfgURLConnectionInterface connection);

	void connection(bfgURLConnectionInterface connection, String error);
}
