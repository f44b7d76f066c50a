/*
 * Drives PlayHaven placements and purchase tracking from library notifications. A startup-settings
 * update configures PlayHaven once, opens a session and logs a launch or resume placement.
 * logPlacement preloads content with this object as listener, and contentLoaded hands the
 * placement to bfgPlacementActivity for display. The purchase and restore handlers price the
 * product and send a tracking request through trackPurchase. These handlers and logPlacement first
 * check isEnabled, which reads the playhaven settings.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.os.Bundle;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.PlayHavenView;

import java.util.Hashtable;
import java.util.Locale;

public class bfgPlacementsInternal extends bfgPlacements implements PlacementListener
{
	private static final String TAG = "bfgPlacements";
	
	/**
	 * Holds the UDID that PlayHaven was configured with; null means not yet configured, so the
	 * next settings update tries again.
	 */
	private String currBFGUDID = null;
	
	
	/**
	 * Creating the shared instance is what registers the notification observers.
	 */
	public static void initialize()
	{
		bfgPlacementsInternal.sharedInstance();
	}
	
	/**
	 * Removes the observers and drops the instance, so a later sharedInstance call creates it
	 * again and re-registers.
	 */
	public static void destroy()
	{
		if ( z_sharedInstance != null )
		{
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}		
	}
	
	/**
	 * Quantity is always 1, and the store is set only when the app store name, lowercased, equals
	 * google.
	 */
	private void trackPurchase(String sku, double price, String currency, Purchase.Result result)
	{
		//Purchase data transmission
		Purchase purchase = new Purchase();
		purchase.setSKU(sku);
		purchase.setPrice(price);
		
		String storeName = bfgPurchase.sharedInstance().getAppstoreName();
		if(storeName.toLowerCase(Locale.getDefault()).equals("google"))
			purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());
		
		purchase.setQuantity(1);
		purchase.setResult(result);
		
		PurchaseTrackingRequest purchaseRequest = new PurchaseTrackingRequest(purchase);
	    purchaseRequest.send(bfgManager.getBaseContext());
	}
	
	 /**
	  * Listener callback for a finished preload. It posts the loaded notification when a center
	  * exists, and it shows the activity in either case.
	  */
	 public void contentLoaded(Placement p) 
	 {
		 NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		 
			if(notificationCenter != null)
			{
				Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		    	parameters.put(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY, p.getPlacementTag());
		    
			    NSNotification notification = NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, parameters);
			    notificationCenter.postNotification(notification, 0);
			}

	    			    
	    	// Must come before showView so that the activity's onResume sees the new placement and
	    	// a cleared intent.
	    	bfgPlacementActivity.initWithPlacement(p);
	    	
	    	bfgManager.sharedInstance().showView(bfgPlacementActivity.class);
	 }

	 public void contentFailed(Placement p, PlayHavenException phError) 
	 {
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			 
		if(notificationCenter != null)
		{
			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
			parameters.put(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY, p.getPlacementTag());
		    
		    NSNotification notification = NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR, parameters);
		    
		    notificationCenter.postNotification(notification, 0);
		}
	 }

	 /**
	  * Left empty; closing is reported from bfgPlacementActivity.onActivityResult through the
	  * content's result extras.
	  */
	 public void contentDismissed(Placement p, PlayHavenView.DismissType dt, Bundle data) 
	 { 
	 }
	
	/**
	 * Token and secret are required, and the date window is checked only when a start date is set.
	 * For example, with a token and a secret but no start_datetime, this returns true whatever
	 * end_datetime holds.
	 */
	public boolean isEnabled()
	{
		String token 	= (String)getPHSetting("token", null);
		String secret 	= (String)getPHSetting("secret", null);
		String startDate	= (String)getPHSetting("start_datetime", null);
		String endDate		= (String)getPHSetting("end_datetime", null);

		if(token == null || secret == null || (startDate != null && bfgUtils.isDateEnabled(startDate, endDate) == false))
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Same request as trackPurchase but with a fixed price of 1.0 and no result set.
	 */
	public void trackPurchaseDebug(String sku)
	{
		Purchase purchase = new Purchase();
		purchase.setSKU(sku);
		purchase.setPrice(1.0);
		if(bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()).equals("google"))
			purchase.setStore(bfgPurchase.sharedInstance().getAppstoreName());
		purchase.setQuantity(1);
		
	    PurchaseTrackingRequest purchaseRequest = new PurchaseTrackingRequest(purchase);
	    purchaseRequest.send(bfgManager.getBaseContext());
	}
	
	public void logPlacement(String placement)
	{
		boolean playhaven_debug = (Boolean)bfgSettings.get("play_haven_debug", false);
		
		// The debug UI path is switched off; placements always go through PlayHaven.
		if(playhaven_debug && false)
		{
			bfgPlacementsDebugUI.requestPlacementHandlingUserInput( placement );
		}
		else
		{
    		// Do placements only if the additional condition check is true.
    		if(isEnabled())
    		{
    			// A new Placement is made on each call, so every log preloads afresh; the outcome
    			// arrives at contentLoaded or contentFailed.
    			Placement p = new Placement(placement);
    			p.setListener(this);
    			p.preload(bfgManager.getBaseContext());
    		}
		}

	}
	
	public void notification_startup_settings_updated(NSNotification notification)
	{
		if(isEnabled())
		{
			// Defaults to the resume tag and becomes the launch tag only when configuration
			// succeeds during this call.
			String tag 		= BFG_PLACEMENT_GAME_RESUMED;
			String udid 	= bfgUtils.bfgUDID();
			
			// Configure PlayHaven with the PlayHaven Token and the PlayHaven Secret
			Context context = bfgManager.getBaseContext();
			
			// Configures only once, on the first update that has a UDID; later updates skip
			// straight to opening a session.
			if ( currBFGUDID == null && udid != null )
			{
				currBFGUDID = udid;
				
				try
				{
					String projectkey	= (String)getPHSetting("projectNumber", null);
					
					// With a project number, configure also receives it and push registration is
					// attempted; a SecurityException from registration is swallowed and keeps the
					// launch tag.
					if(projectkey != null )
					{
						PlayHaven.configure(context, (String)getPHSetting("token", null), (String)getPHSetting("secret", null), projectkey);
						try
						{
							GCMRegistrationRequest greq = new GCMRegistrationRequest();
							greq.register(context);
						}
						catch ( SecurityException e ) 
						{
							// push registration failures are ignored
						}
					}
					else
					{
						PlayHaven.configure(context, (String)getPHSetting("token", null), (String)getPHSetting("secret", null));
					}
					// launch has been successful, let's tag it
					
					tag = BFG_PLACEMENT_GAME_LAUNCHED;
				}
				catch ( PlayHavenException e ) 
				{
					// configuration failed; report as a resume and configure again on the next update
					currBFGUDID = null;
				}
			}
			
	        // Open a PlayHaven session
			OpenRequest openReq = new OpenRequest();
			// A session is opened on every enabled update, whether or not configuration ran,
			// before the placement is logged.
			openReq.send(context);
			
	        logPlacement( tag );
		}
	}
	
	
	/**
	 * Reports a verified purchase as Bought; the notification object is taken as the product id.
	 */
	public void notification_verification_succeeded(NSNotification notification)
	{
		if(isEnabled())
		{
			String product_id 		= (String)notification.getObject();
			Hashtable productInfo 	= bfgPurchase.sharedInstance().productInformation(product_id);
			// Without product info, both prices are null and the currency is empty, so nothing is
			// tracked unless a price override is set.
			String priceStr			= (productInfo != null) ? (String)productInfo.get("price") 		: null;
			String priceMicroStr	= (productInfo != null) ? (String)productInfo.get("priceMicros") 	: null;
			String currencyStr		= (productInfo != null) ? (String)productInfo.get("currency") 	: "";
			
			// Price precedence is the override setting, then priceMicros, then price; when none is
			// present no request is sent. Double.parseDouble throws NumberFormatException on a
			// non-numeric string.
			String price_override = bfgSettings.getString("reporting_price_override", null);
			if(price_override != null)
			{
				trackPurchase(product_id, Double.parseDouble(price_override), currencyStr, Purchase.Result.Bought);
			}
			else if(priceMicroStr != null)
			{
				// Micros are millionths of the unit, so 990000 gives 0.99.
				double value = Double.parseDouble(priceMicroStr) / 1000000;
				trackPurchase(product_id, value, currencyStr, Purchase.Result.Bought);
			}
			else if(priceStr != null)
			{
				trackPurchase(product_id, Double.parseDouble(priceStr), currencyStr, Purchase.Result.Bought);
			}
			
		}
		
	}
	
	/**
	 * Observes both the purchase-failed and the restore-failed notifications, so a failed restore
	 * is also reported as Error.
	 */
	public void notification_purchase_failed(NSNotification notification)
	{

		if(isEnabled())
		{
			String product_id 		= (String)notification.getObject();
			Hashtable productInfo 	= bfgPurchase.sharedInstance().productInformation(product_id);
			String priceStr			= (productInfo != null) ? (String)productInfo.get("price") 		: null;
			String priceMicroStr	= (productInfo != null) ? (String)productInfo.get("priceMicros") 	: null;
			String currencyStr		= (productInfo != null) ? (String)productInfo.get("currency") 	: "";
			
			String price_override = bfgSettings.getString("reporting_price_override", null);
			if(price_override != null)
			{
				trackPurchase(product_id, Double.parseDouble(price_override), currencyStr, Purchase.Result.Error);
			}
			else if(priceMicroStr != null)
			{
				double value = Double.parseDouble(priceMicroStr) / 1000000;
				trackPurchase(product_id, value, currencyStr, Purchase.Result.Error);
			}
			else if(priceStr != null)
			{
				trackPurchase(product_id, Double.parseDouble(priceStr), currencyStr, Purchase.Result.Error);
			}
		}
	}
	
	/**
	 * Priced the same way as above and reported as Cancelled.
	 */
	public void notification_purchase_cancelled(NSNotification notification)
	{

		if(isEnabled())
		{
			String product_id 		= (String)notification.getObject();
			Hashtable productInfo 	= bfgPurchase.sharedInstance().productInformation(product_id);
			String priceStr			= (productInfo != null) ? (String)productInfo.get("price") 		: null;
			String priceMicroStr	= (productInfo != null) ? (String)productInfo.get("priceMicros") 	: null;
			String currencyStr		= (productInfo != null) ? (String)productInfo.get("currency") 	: "";
			
			String price_override = bfgSettings.getString("reporting_price_override", null);
			if(price_override != null)
			{
				trackPurchase(product_id, Double.parseDouble(price_override), currencyStr, Purchase.Result.Cancelled);
			}
			else if(priceMicroStr != null)
			{
				double value = Double.parseDouble(priceMicroStr) / 1000000;
				trackPurchase(product_id, value, currencyStr, Purchase.Result.Cancelled);
			}
			else if(priceStr != null)
			{
				trackPurchase(product_id, Double.parseDouble(priceStr), currencyStr, Purchase.Result.Cancelled);
			}
		}
	}
	
	
	/**
	 * Restored products are priced the same way and reported as Owned.
	 */
	public void notification_restore_succeeded(NSNotification notification)
	{

		if(isEnabled())
		{
			String product_id 		= (String)notification.getObject();
			Hashtable productInfo 	= bfgPurchase.sharedInstance().productInformation(product_id);
			String priceStr			= (productInfo != null) ? (String)productInfo.get("price") 		: null;
			String priceMicroStr	= (productInfo != null) ? (String)productInfo.get("priceMicros") 	: null;
			String currencyStr		= (productInfo != null) ? (String)productInfo.get("currency") 	: "";
			
			String price_override = bfgSettings.getString("reporting_price_override", null);
			if(price_override != null)
			{
				trackPurchase(product_id, Double.parseDouble(price_override), currencyStr, Purchase.Result.Owned);
			}
			else if(priceMicroStr != null)
			{
				double value = Double.parseDouble(priceMicroStr) / 1000000;
				trackPurchase(product_id, value, currencyStr, Purchase.Result.Owned);
			}
			else if(priceStr != null)
			{
				trackPurchase(product_id, Double.parseDouble(priceStr), currencyStr, Purchase.Result.Owned);
			}
		}
	}
	
}
