/*
 * Manages the ad rules file and its images as a package consumer, kept as one shared instance that
 * initialize creates, sharedInstance returns and destroy drops. getActiveFiles reads the rules
 * JSON and lists it together with every image it names. getPackagePath places those files in a
 * ".ads" subdirectory. updated posts the ads-updated notification that bfgadPackage observes in
 * order to reload its ads.
 */
package com.telvator.bfglib.bfgads;

import android.graphics.Bitmap;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPackageConsumer;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class bfgAdManager extends bfgPackageConsumer
{
	public static final String BFGADS_FILENAME_RULES_JSON = "ads.json";
	public static final String BFG_NOTIFICATION_ADS_UPDATED = "BFG_NOTIFICATION_ADS_UPDATED";
	
	/**
	 * Stays null until initialize runs and again after destroy, so sharedInstance returns null at
	 * those times.
	 */
	private static bfgAdManager z_sharedInstance = null;
	
	public static void destroy()
	{
		z_sharedInstance = null;
	}
	
	public static void initialize()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgAdManager();
	}
	
	public static bfgAdManager sharedInstance()
	{
		return z_sharedInstance;
	}
	
	/**
	 * Get a list of all files associated with this manager.
	 * @return A vector of file names as strings.
	 */
	@Override
	public Vector<String> getActiveFiles()
	{
		Vector<String> theFiles = null;
		// When this yields null the method returns null rather than an empty list.
		Hashtable<String, Object> masterJSON = loadJSONUseDefaultOnException(BFGADS_FILENAME_RULES_JSON);
		
		if (masterJSON != null)
		{
			theFiles = new Vector<String>();
			theFiles.add(BFGADS_FILENAME_RULES_JSON);

			// Now, list all of the images.
			Hashtable<String, Object> adsDictionary = (Hashtable<String, Object>)masterJSON.get("ads");
			// Each ad entry adds every value of its "images" map. For example, one ad with images
			// {en: "a_en.png", fr: "a_fr.png"} gives ["ads.json", "a_en.png", "a_fr.png"], and an
			// image shared by two ads is listed twice.
			for (String theKey : adsDictionary.keySet())
			{
				Hashtable<String, Object> adDictionary = (Hashtable<String, Object>)adsDictionary.get(theKey);
				Hashtable<String, Object> imageDictionary = (Hashtable<String, Object>)adDictionary.get("images");
				
				for (String imageKey : imageDictionary.keySet())
				{
					String imageName = imageDictionary.get(imageKey).toString();
					theFiles.add(imageName);
				}
			}
		}
		return theFiles;
	}

	/**
	 * Get the path for the "hidden" .ads directory.
	 * @return The path for the .ads directory
	 */
	@Override
	public String getPackagePath()
	{
		String theString = super.getPackagePath();
		if (theString != null)
		{
			// For example, a base path "/data/pkg" becomes "/data/pkg/.ads"; a null base stays
			// null.
			File theFile = new File(theString, ".ads");
			theString = theFile.toString();
		}
		return theString;
	}
	
	@Override
	public Bitmap loadImage(String imageFileName)
	{
		return super.loadImage(imageFileName);
	}
	
	/**
	 * Send the notification update to observers.
	 */
	@Override
	public void updated()
	{
        NSNotificationCenter defaultCenter = NSNotificationCenter.defaultCenter();
        if (defaultCenter != null)
        	defaultCenter.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ADS_UPDATED, null), 0);
	}
}
