/*
 * Forwards analytics events to a Kochava Feature tracker and holds them in a static queue until a
 * tracker exists. sharedInstance creates the single instance and registers it for four
 * notifications. Startup-settings updates call setup, which builds the tracker from the "kochava"
 * settings table and flushes the queue. UDID updates link the BFGUDID identity, resume sends an
 * open event, and purchase verification turns product price data into a revenue event. Each send
 * path first checks isEnabled, the settings date window, so events outside it are dropped rather
 * than queued. initialize sends the install event once, guarded by a flag persisted in
 * bfgSettings.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgKochava
{
	public static final String KOCHAVA_OPEN_KEY = "open";
	public static final String KOCHAVA_PURCHASE_KEY = "revenue";
	public static final String KOCHAVA_FIRST_LAUNCH_KEY = "bfginstall";
	public static final String KOCHAVA_PAY_WALL_PURCHASE = "purchased_pay_wall";
    public static final String KOCHAVA_DAY_ONE_RETENTION = "D1";

    public static final String KOCHAVA_DAY_THREE_RETENTION = "D3";

    private static final String TAG = "bfgKochava";
    private static bfgKochava    z_sharedInstance = null;

    private Feature kTracker = null;

    private String  kochavaAppID;

    public static class KeyValuePair
    {
        public String key=null;
        public String value=null;

        public KeyValuePair( String k, String v)
        {
            key=k; value=v;
        }
    }
    
    /**
     * Static, so queued events outlive any one instance until destroy clears them; pairs keep
     * arrival order and are sent first-in first-out.
     */
    private static LinkedBlockingQueue<KeyValuePair> eventQueue = new LinkedBlockingQueue<KeyValuePair>();

    /**
     * Unregisters the instance so notifications stop reaching it and drops any events still
     * queued; the next sharedInstance call builds a new instance with fresh registrations and no
     * tracker.
     */
    public static void destroy()
    {
        if (z_sharedInstance != null)
        {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }
        eventQueue.clear();
    }

	public static void initialize()
	{
		bfgKochava.sharedInstance();
        // The flag is stored before sending, so the install event is attempted on the first call
        // only; if sendEvent drops it because the date window is closed, later calls do not try
        // again.
        if (!bfgSettings.getBoolean(KOCHAVA_FIRST_LAUNCH_KEY, false))
        {
            bfgSettings.set(KOCHAVA_FIRST_LAUNCH_KEY, true);
            sharedInstance().sendEvent (KOCHAVA_FIRST_LAUNCH_KEY, KOCHAVA_FIRST_LAUNCH_KEY);
        }
	}

    /**
     * Sends each queued pair in order and removes it after sending; callers reach it only with
     * kTracker set. The queue's iterator tolerates removal during the loop.
     */
    private void runEventQueue()
    {
        for (KeyValuePair pair : eventQueue)
        {
            kTracker.event(pair.key, pair.value);
            eventQueue.remove(pair);
        }
    }
    
    private void setup()
    {
        if (!isEnabled()) return;
        String kochavaSettingsAppID = (String)getKochavaSetting( "app_id", null);

        // A tracker is built when none exists, or rebuilt when settings name a different app_id. A
        // missing app_id keeps the current tracker and builds no first one, so events stay queued
        // until settings name one.
        if( kochavaSettingsAppID != null && (kTracker == null || !kochavaSettingsAppID.equals(kochavaAppID))) {
            kochavaAppID = kochavaSettingsAppID;
            kTracker = new Feature( bfgManager.getBaseContext(), kochavaAppID );
        }

        // Flushes whenever a tracker exists, including one kept from an earlier call.
        if (kTracker != null) runEventQueue();
    }

	/**
	 * Lazily creates the single instance; registration happens only at creation, and each second
	 * argument matches the name of a handler method below.
	 */
	public static bfgKochava sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgKochava ();

            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
					"notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

 			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
					"notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

 			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
					"notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);

            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
                    "notification_on_resume", "bfg_app_resume", null);
        }

		return z_sharedInstance;
	}

  // Kochava event
	private void trackSimplePurchase(
	    double price,
	    String currency,
	    String productID)
	{
        String bfgudid = (String) bfgSettings.get( "BFGUDID");
        JSONObject kochavaJsonData = new JSONObject();
        try {
            kochavaJsonData.put("revenue", price);
            kochavaJsonData.put("currency", currency);
            kochavaJsonData.put("restore", false);
            kochavaJsonData.put("BFGUDID", bfgudid);
            kochavaJsonData.put("productID", productID);
        } catch (JSONException e) {
            // org.json rejects NaN or infinite doubles, so a price that parsed to one of them ends
            // the method without sending anything.
            Log.d(TAG, "bfgKochava.trackSimplePurchase: JSONException thrown while populating JSON object.  No Kochava event will be sent.");
            return;
        }
        // The same JSON string is sent as the revenue event and, for paywall purchases, as a
        // second event.
        String kochavaString = kochavaJsonData.toString();
        sendEvent(KOCHAVA_PURCHASE_KEY, kochavaString);

        if ( bfgGameReporting.BFG_PURCHASE_TYPE_PAYWALL.equals(bfgGameReporting.sharedInstance().getPurchaseLocation()) )
        {
            sendEvent(KOCHAVA_PAY_WALL_PURCHASE, kochavaString);
        }
	}

	/**
	 * Returns defaultValue when the "kochava" table is absent or has no entry for name; the table
	 * is read fresh on every call, so settings updates take effect at once.
	 */
	public Object getKochavaSetting(String name, Object defaultValue)
	{
		Object ret = defaultValue;
		Hashtable settingsKochava = (Hashtable)bfgSettings.get( "kochava");
		if (settingsKochava != null && settingsKochava.get(name)!=null)
			ret = settingsKochava.get(name);
		return ret;
	}

    public boolean isEnabled()
    {
        return bfgUtils.isDateEnabled((String)this.getKochavaSetting("start_datetime", null),(String)this.getKochavaSetting("end_datetime", null));
    }

    public void notification_bfgudid_updated( NSNotification notification )
    {
        setup();
        // setup may return early or build no tracker, so linking happens only inside the date
        // window and once a tracker exists.
        if (!isEnabled()) return;

        String bfgudid = (String) bfgSettings.get("BFGUDID");

        if( kTracker != null && bfgudid != null && !bfgudid.equals(bfgUtils.NO_UDID)) {
            Map <String, String> identities = new HashMap<String, String>();
            identities.put("BFGUDID", bfgudid);
            kTracker.linkIdentity(identities);
        }
    }

    public void notification_on_resume( NSNotification notification )
    {
        sendEvent( KOCHAVA_OPEN_KEY, KOCHAVA_OPEN_KEY);
    }

	public void notification_startup_settings_updated( NSNotification notification )
	{
		setup();
	}

	public void notification_verification_succeeded( NSNotification notification )
	{
        // The notification object carries the product ID used to look up price data.
        String productID = (String)notification.getObject();
        Hashtable<String, Object> productInfo = bfgPurchase.sharedInstance().productInformation( productID);
        String localizedPrice = null;
        if( productInfo != null)
            localizedPrice = (String) productInfo.get("price");
        String priceMicros = null;
        if( productInfo != null)
            priceMicros = (String) productInfo.get("priceMicros");
        String currency = "";
        if( productInfo != null)
            currency = (String) productInfo.get("currency");
        // Price source priority is the reporting_price_override setting, then priceMicros, then
        // price. For example, priceMicros "990000" gives 990000 / 1000000.0 = 0.99. Without
        // product info, currency stays "" and only the override can yield an event.
        String priceOverride = bfgSettings.getString( "reporting_price_override", null);

        if( priceOverride != null) {
            trackSimplePurchase(Double.parseDouble(priceOverride), currency, productID);
        }
        else if( priceMicros != null) {
            double price = Double.parseDouble(priceMicros) / 1000000.0;
            trackSimplePurchase( price, currency, productID);
        }
        else if( localizedPrice != null) {
            double price = Double.parseDouble(localizedPrice);
            trackSimplePurchase( price, currency, productID);
        }
        else
            Log.d( TAG, "bfgKochava.notification_verification_succeeded: No price retrieved; no Kochava event sent." );
	}

    // Kochava pass-through to Kochava's Tracker event method; will hold events until kTracker has been initialized
   public void sendEvent ( String eventType, String json )
   {
       // Events outside the date window are dropped, not queued.
       if (!isEnabled()) return;
       if( kTracker == null ) {
           eventQueue.add(new KeyValuePair( eventType, json));
       }
       else {
           // Flushing first keeps earlier queued events ahead of this one.
           runEventQueue();
           kTracker.event(eventType, json);
       }
   }

}
