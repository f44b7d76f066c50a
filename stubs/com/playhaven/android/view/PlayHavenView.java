// Stand-in for PlayHaven's SDK: how its content was closed.
package com.playhaven.android.view;

public class PlayHavenView
{
	public enum DismissType { Close }
}
