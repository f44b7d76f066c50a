package com.telvator.bfglib;

import android.app.AlertDialog;

/**
 * Asks the tester what to do with a placement instead of showing PlayHaven's content.
 */
public class bfgPlacementsDebugUI
{
	public static void requestPlacementHandlingUserInput(String placement)
	{
		new AlertDialog.Builder(bfgManager.sharedInstance().getTopMostViewController())
			.setTitle("Placement")
			.setMessage(placement)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
