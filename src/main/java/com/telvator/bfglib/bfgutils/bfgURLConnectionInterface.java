/*
 * A body setter and two ways to start; bfgReporting sets the body before start().
 */
package com.telvator.bfglib.bfgutils;

public interface bfgURLConnectionInterface
{
	void setHTTPBody(String body);

	void start();

	void startSynchronous();
}
