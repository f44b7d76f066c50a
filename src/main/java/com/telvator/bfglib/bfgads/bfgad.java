/*
 * Holds one ad parsed from its dictionary in the rules JSON: identifier, weight, type, begin and
 * end dates, store URL, the "effect" map of animation names, and the image file for the user's
 * language. loadRules fills the fields, bfgadPackage uses the weight, dates and type to build its
 * weighted list, and the controller reads the animations. loadImage fetches the bitmap through the
 * shared bfgAdManager, which must be initialized first.
 */
package com.telvator.bfglib.bfgads;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;

public class bfgad 
{
	private static final String TAG = "bfgad";

	private String adtype;
	private Hashtable<String, Object> animations;
	private String appstoreUrl;
	private Date beginDate;
	private String bundleIdentifier;
	private Date endDate;
	private String imageFileName;
	private int transitionTime;
	private int weight;

	public void destroy()
	{
		bundleIdentifier = null;
		appstoreUrl = null;
		adtype = null;
		imageFileName = null;
		
		// animations is the same map object taken from the rules dictionary, so clearing it also
		// empties the "effect" entry there.
		if (animations != null)
		{
			animations.clear();
			animations = null;
		}
		
		beginDate = null;
		endDate = null;
	}
	
	public String getadtype()
	{
		return adtype;
	}

	public Hashtable<String, Object> getanimations()
	{
		return animations;
	}

	public String getappstoreUrl()
	{
		return appstoreUrl;
	}

	public Date getbeginDate()
	{
		return beginDate;
	}

	public String getbundleIdentifier()
	{
		return bundleIdentifier;
	}

	public Date getendDate()
	{
		return endDate;
	}

	public String getimageFileName()
	{
		return imageFileName;
	}

	public int gettransitionTime()
	{
		return transitionTime;
	}

	public int getweight()
	{
		return weight;
	}

	public bfgad initWithDictionary(Hashtable<String, Object> dictionary)
	{
		loadRules(dictionary);
		
		return this;
	}

	public Bitmap loadImage()
	{
		// Null when neither the user's language nor "en" had an image.
		if (imageFileName == null)
			return null;
		
		return bfgAdManager.sharedInstance().loadImage(imageFileName);
	}

	public void loadRules(Hashtable<String, Object> dictionary)
	{
		bundleIdentifier = (String)dictionary.get("identifier");
		
		// A missing weight defaults to 1 and an explicit 0 is turned into 1. A negative weight is
		// kept and gives the ad no entries in the weight list.
		weight = bfgUtils.readIntFromDictionary(dictionary, "weight", 1);
		if (weight == 0)
			weight = 1;
		
		// bfgadPackage writes its own transition_time into the dictionary before this runs, so
		// this value is the package one.
		transitionTime = bfgUtils.readIntFromDictionary(dictionary, "transition_time", 1);
		
		adtype = (String)dictionary.get("type");
		
		try
		{
			// A date that fails to parse is ignored and leaves the field as it was, which is null
			// on a new ad; bfgadPackage treats a null date as no limit.
			Object dateObj = dictionary.get("start_datetime");
			if (dateObj != null)
			{
				beginDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(dateObj.toString());
			}
		}
		catch (Exception e) {}
		
		try
		{
			Object dateObj = dictionary.get("end_datetime");
			if (dateObj != null)
			{
				endDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(dateObj.toString());
			}
		}
		catch (Exception e) {}
		
		appstoreUrl = (String)dictionary.get("appstore_url");
		animations = (Hashtable<String, Object>)dictionary.get("effect");
		
		// Resolve the image name for the user's language, falling back to English.
		Hashtable<String, Object> imagesDict = (Hashtable<String, Object>)dictionary.get("images");
		// When there is no key for the user's preferred language, for example when images holds
		// only "en", the "en" file is used.
		imageFileName = (String)imagesDict.get(bfgUtils.userPreferredLanguage());
		if (imageFileName == null)
		{
			imageFileName = (String)imagesDict.get("en");
		}
	}

	public void setadtype(String newAdType)
	{
		adtype = newAdType;
	}

	public void setanimations(Hashtable<String, Object> newAnimations)
	{
		animations = newAnimations;
	}

	public void setappstoreUrl(String newAppstoreUrl)
	{
		appstoreUrl = newAppstoreUrl;
	}

	public void setbeginDate(Date newBeginDate)
	{
		beginDate = newBeginDate;
	}

	public void setbundleIdentifier(String newBundleIdentifier)
	{
		bundleIdentifier = newBundleIdentifier;
	}

	public void setendDate(Date newEndDate)
	{
		endDate = newEndDate;
	}

	public void setimageFileName(String newImageFileName)
	{
		imageFileName = newImageFileName;
	}

	public void settransitionTime(int newTransitionTime)
	{
		transitionTime = newTransitionTime;
	}

	public void setweight(int newWeight)
	{
		weight = newWeight;
	}

}
