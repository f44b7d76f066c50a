/*
 * Holds the ad rotation settings and the ads loaded from the rules JSON, and picks which ad to
 * show next. The constructor subscribes to the ads-updated notification and loads at once. update
 * rebuilds the ads map with loadRules and then the weighted name list with createWeightList, and
 * chooseAd draws from that list. bfgAdsController reads displayLength and timeBetweenAds as
 * seconds and calls chooseAd each time it shows an ad.
 */
package com.telvator.bfglib.bfgads;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class bfgadPackage
{
	private static final String TAG = "bfgadPackage";

	private Hashtable<String, bfgad> ads;
	private int displayLength;
	private String lastad;
	private Random random;
	private Vector<String> tags;
	private int timeBetweenAds;
	private int transitionTime;
	/**
	 * Ad keys repeated once per unit of weight, so a uniform draw from this list is a weighted
	 * draw.
	 */
	private Vector<String> weightlist;

	public bfgadPackage()
	{
		random = new Random();
		
        // The observer calls update by name each time bfgAdManager.updated posts this
        // notification; destroy removes it.
        NSNotificationCenter.defaultCenter().addObserver(this, "update", bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED, null);

		update(null);
	}

	public bfgad chooseAd()
	{
		if ((weightlist == null) ||
				(weightlist.size() == 0))
		{
			lastad = null;

			return null;
		}
		
		// For example, weights a=3 and b=1 give a list holding a three times and b once, so a is
		// drawn with chance 3/4.
		String anAdName = weightlist.elementAt(random.nextInt(weightlist.size()));
		
		// Logic of choosing a new ad: choose randomly, based on weight.
		// If there is more than one advertisement available, we *try* to ensure that we pick a different one
		// than the last time to add some much needed variety.
		
		if ((weightlist.size() != 1) &&
				(lastad != null) &&
				(Collections.frequency(weightlist, lastad) != weightlist.size()))
		{
			// Ends because the frequency check above guarantees at least one other name in the
			// list. With lastad a, the list [a, a, a, b] is redrawn until b comes up.
			while (anAdName.compareTo(lastad) == 0)
			{
				anAdName = weightlist.elementAt(random.nextInt(weightlist.size()));
			}
		}
		
		lastad = anAdName;
		return ads.get(lastad);
	}

	public void createWeightList()
	{
		Date d = new Date();
		weightlist = new Vector<String>();

		List<String> keyslist = Collections.list(ads.keys());
		
		for (int i=0;i<keyslist.size();i++)
		{
			// Skip advertisements that are too new or too old.
			bfgad ad = ads.get(keyslist.get(i));
			// Ads with a begin date in the future or an end date in the past are left out, judged
			// against the single time taken at the start; a null date sets no limit.
			if ((ad.getbeginDate() != null) &&
					(ad.getbeginDate().compareTo(d) > 0))
			{
				// Don't show unactivated ads.
				continue;
			}
			
			if ((ad.getendDate() != null) &&
					(ad.getendDate().compareTo(d) < 0))
			{
				// Don't show expired ads.
				continue;
			}

			// Ads with this type never enter the list, whatever their weight.
			if (ad.getadtype().compareTo("apple") == 0)
			{
				// Skip Apple ads.
				continue;
			}
		
			for (int j=0;j<ad.getweight();j++)
		    {
		        weightlist.add(keyslist.get(i));
		    }
		}
	}

	public void destroy()
	{
		NSNotificationCenter.defaultCenter().removeObserver(this);
		lastad = null;
		
		if (ads != null)
		{
			List<bfgad> theVals = Collections.list(ads.elements());
			for (int i=0;i<theVals.size();i++)
			{
				theVals.get(i).destroy();
			}
			
			ads.clear();
			ads = null;
		}
		
		if (tags != null)
		{
			tags.clear();
			tags = null;
		}
		
		if (weightlist != null)
		{
			weightlist.clear();
			weightlist = null;
		}
		random = null;
	}

	public Hashtable<String, bfgad> getads()
	{
		return ads;
	}

	public int getdisplayLength()
	{
		return displayLength;
	}

	public String getlastad()
	{
		return lastad;
	}

	public int gettimeBetweenAds()
	{
		return timeBetweenAds;
	}

	public void loadRules(Hashtable<String, Object> dictionary)
	{
		// Defaults are display_length 5, time_between_ads 1 and transition_time 1; the controller
		// multiplies the first two by 1000 to get milliseconds.
		displayLength = bfgUtils.readIntFromDictionary(dictionary, "display_length", 5);
		timeBetweenAds = bfgUtils.readIntFromDictionary(dictionary, "time_between_ads", 1);
		transitionTime = bfgUtils.readIntFromDictionary(dictionary, "transition_time", 1);

		Hashtable<String, Object> currads = (Hashtable<String, Object>)dictionary.get("ads");
		
		// Load in ads.
		if (currads.size() > 0)
		{
			Set<String> keyset = currads.keySet();
			Iterator<String> iterator = keyset.iterator();
			while (iterator.hasNext()) 
			{
				String key = iterator.next();
				
				Object o = currads.get(key);
				if (!(o instanceof Hashtable))
					continue;

				Hashtable<String, Object> theDict = (Hashtable<String, Object>)o;
				// Overwrites each ad's own transition_time in the parsed JSON with the package
				// value, so every bfgad gets the same one.
				theDict.put("transition_time", transitionTime);
				bfgad ad = new bfgad();
				ad.initWithDictionary(theDict);
				ads.put(key, ad);
			}
		}
	}

	public void setads(Hashtable<String, bfgad> newAdPackageAds)
	{
		ads = newAdPackageAds;
	}

	public void setdisplayLength(int newAdPackageDisplayLength)
	{
		displayLength = newAdPackageDisplayLength;
	}

	public void setlastad(String newAdPackageLastad)
	{
		lastad = newAdPackageLastad;
	}

	public void settimeBetweenAds(int newAdPackageTimeBetweenAds)
	{
		timeBetweenAds = newAdPackageTimeBetweenAds;
	}

	public void update(NSNotification notification)
	{
		tags = new Vector<String>();
		// New collections on each call drop ads from an earlier load; ads must exist before
		// loadRules, which puts entries into it.
		ads = new Hashtable<String, bfgad>();

		Hashtable<String, Object> ADJsonDictionary = bfgAdManager.sharedInstance().loadJSONUseDefaultOnException(bfgAdManager.BFGADS_FILENAME_RULES_JSON);
		if (ADJsonDictionary != null)
		{
			loadRules(ADJsonDictionary);
			createWeightList();
		}
		
	}

}
