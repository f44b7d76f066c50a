// Stand-in for PlayHaven's SDK: its error type.
package com.playhaven.android;

public class PlayHavenException extends Exception
{
	public PlayHavenException(String message)
	{
		super(message);
	}
}
