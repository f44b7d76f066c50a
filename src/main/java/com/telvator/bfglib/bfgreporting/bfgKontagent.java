/*
 * Reports custom and revenue events to Kontagent through one session per configured API key
 * (api_key1, api_key2) read from the "kontagent" settings table. sharedInstance registers the
 * instance for startup-settings, purchase-verification and app-pause notifications. setup runs on
 * settings updates, building the sessions once and starting any stopped ones with the BFGUDID as
 * custom ID, and a pause stops them. Custom events are validated, clamped and truncated, then sent
 * to every session with a JSON string of standard device and user parameters under "data", while
 * verified purchases become revenue events in whole cents. Nothing is sent unless isEnabled finds
 * the date window open and at least one API key.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kontagent.Kontagent;
import com.kontagent.session.ISession;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class bfgKontagent
{
	/**
	 * Limits applied to events: detail strings are cut to 32 characters, levels outside 0 to 255
	 * become 0, and a data JSON longer than 2000 characters blocks the event.
	 */
	private static final int KT_MAX_STRING = 32;
	private static final int KT_MAX_LEVEL_VALUE = 255;
	private static final int KT_MIN_LEVEL_VALUE = 0;
	private static final int KT_MAX_DATA_JSON = 2000;
	/**
	 * Key order sets the order of sessions in mKTSessions; a key with no setting gets no session.
	 */
	private static final String[] KT_API_KEY_LIST = new String[] { bfgKontagent.KT_SETTING_API_KEY1, bfgKontagent.KT_SETTING_API_KEY2 };
	private static final String KT_SETTING_API_KEY1 = "api_key1";
	private static final String KT_SETTING_API_KEY2 = "api_key2";
	private static final String KT_SETTING_APP = "app_version";
	private static bfgKontagent z_sharedInstance = null;
	private static final String TAG = "bfgKontagent";

	/**
	 * Null until setup builds it and again after destroy; sessions are kept after stopping so
	 * setup can restart them.
	 */
	private Vector<ISession> mKTSessions;
	
	/**
	 * Set only by setup; custom events are refused while it is null.
	 */
	private String currBFGUDID;
	
	
	private void _logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data )
	{
		if (!isEnabled()) return;

		// Built before validation because its length is one of the checks.
		String dataStr = generateStandardParamsJSON(data);
		
		if( verifyEventParams(name, value, level, details1, details2, details3, dataStr) )
		{
			// Empty strings fill the lower detail slots so a later slot is never sent without the
			// ones before it; with only details3 given, st1 and st2 go out as "". The details2
			// fill must run first so the details1 check sees it.
			if( details3 != null && details2 == null )
				details2 = "";
			
			if( details2 != null && details1 == null )
				details1 = "";
			
			Hashtable<String, String> eventParams = new Hashtable<String, String>();
			
			if( value != null ) 
				eventParams.put( "v", Integer.toString(value));
			
			if( level != null )
			{
				String valueStr;
				
				// verifyEventParams only logs a bad level; the replacement happens here, so 300 or
				// -1 is sent as "0".
				if( level < KT_MIN_LEVEL_VALUE || level > KT_MAX_LEVEL_VALUE )
				{
					valueStr = Integer.toString(KT_MIN_LEVEL_VALUE);
				}
				else
					valueStr = Integer.toString(level);
				
				eventParams.put( "l", valueStr );
			}
			
			if( details1 != null )
				eventParams.put( "st1", details1.substring(0,Math.min(details1.length(), KT_MAX_STRING)));
			
			if( details2 != null )
				eventParams.put( "st2", details2.substring(0,Math.min(details2.length(), KT_MAX_STRING)));
			
			if (details3 != null)
			{
				eventParams.put( "st3", details3.substring(0, Math.min(details3.length(), KT_MAX_STRING)));
				
			}

			addEventParamsData(eventParams,dataStr);
			
			// currBFGUDID is non-null only after setup, which builds mKTSessions in the same call,
			// so the vector exists once validation has passed.
			for( ISession s :mKTSessions )
				s.customEvent( name, eventParams );

		}
		
		return;
	}

	/**
	 * Stops every session and drops them together with the singleton and its notification
	 * registrations; the next sharedInstance call starts from an instance with no sessions.
	 */
	public static void destroy()
	{
		if  (z_sharedInstance != null)
		{
			  NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			if (z_sharedInstance.mKTSessions != null)
			{
				Iterator<ISession> i = z_sharedInstance.mKTSessions.iterator();
				while (i.hasNext())
				{
					ISession session = i.next();
					session.stop();
				}
				z_sharedInstance.mKTSessions = null;
			}
			z_sharedInstance = null;
		}
	}
	
	public static Object getKTSetting(String name, Object defaultValue)
	{
		Object ret = defaultValue;
		Hashtable settingsKontagent = (Hashtable)bfgSettings.get( "kontagent");
		if (settingsKontagent!=null && settingsKontagent.get(name)!=null)
			ret = settingsKontagent.get(name);
		return ret;
	}
	
	
	public static void initialize()
	{
		bfgKontagent.sharedInstance();
	}

	//Static wrapper for the _logCustomEvent method
	public static void logCustomEvent(String event, Integer value, Integer level, String detail1, String detail2, String detail3, Hashtable<String, Object> data)
	{
		// Does nothing until initialize or sharedInstance has created the instance.
		if (z_sharedInstance != null)
			z_sharedInstance._logCustomEvent(event, value, level, detail1, detail2, detail3, data);
		return;
	}

	//We need an integer value of cents to pass to KT. 
	private void logRevenueEvent(int priceInCents)
	{
		// Nothing is sent before setup has built the sessions.
		if (!isEnabled() || mKTSessions == null) return;

		// Revenue events carry only the standard parameters, with no caller data.
		String dataStr = generateStandardParamsJSON(null);
		if( verifyDataJSON(dataStr)) {
			Hashtable<String, String> eventParams = new Hashtable<String, String>();
			addEventParamsData(eventParams, dataStr);
		
			Iterator<ISession> i = mKTSessions.iterator();
			while (i.hasNext())
			{
				i.next().revenueTracking(priceInCents, eventParams);
			}
		}
		else {
			Log.e(TAG, "Kontagent revenue event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON + " characters.");
		}
	}

	private void setup()
	{
		// Requires the date window, at least one API key and a BFGUDID; otherwise nothing changes
		// and the call can succeed on a later settings update.
		if (!isEnabled()) return;
		if (bfgUtils.bfgUDID()==null) return;
		
		currBFGUDID = bfgUtils.bfgUDID();

		// Send device information when the game starts
		Hashtable deviceInfo = new Hashtable();
		deviceInfo.put("data", bfgUtils.standardizePostPayload(true,null));
		deviceInfo.put("v_maj", (String)getKTSetting(bfgKontagent.KT_SETTING_APP, "Default"));

		// Sessions are created only on the first successful call, so API keys added or changed
		// later produce no new session while this vector exists.
		if (mKTSessions==null)
		{

			mKTSessions = new Vector<ISession>();
			for( String key : bfgKontagent.KT_API_KEY_LIST )
			{
				String apiKey = (String)getKTSetting(key, null);
	
				if (apiKey != null)
				{
					ISession ktSession = Kontagent.createSession(bfgManager.getParentViewController(), apiKey, null, "production", "TRUE");
					mKTSessions.add(ktSession);
				}
			}
		}

		for( Iterator<ISession> i = mKTSessions.iterator(); i.hasNext(); )
		{
			ISession s = i.next();
				
			// Sessions stopped by a pause are restarted on the next settings update, each with the
			// current BFGUDID and a fresh device-information send.
			if( !s.isStarted()) // start a new session if needed
			{
				s.setCustomId(currBFGUDID);
				s.start();
				s.sendDeviceInformation(deviceInfo); // send device info on new session
			}
		}
	}
		
	/**
	 * Lazily creates the single instance and registers it once; each second argument matches the
	 * name of a handler method below.
	 */
	public static bfgKontagent sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgKontagent();
			
 			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, 
					"notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

 			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, 
					"notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);

  			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, 
					"notification_pause_app", "bfg_app_pause", null);

		}
		return z_sharedInstance;
	}
		
	protected boolean verifyDataJSON(String data)
	{
		// A null string passes; 2000 characters pass and 2001 fail.
		if( data == null || data.length() <= KT_MAX_DATA_JSON )
		{
			return true;
		}
		
		return false;
	}

    public void notification_verification_succeeded( NSNotification notification )
	{
        String productID = (String)notification.getObject();
		Hashtable<String, Object> productInfo = bfgPurchase.sharedInstance().productInformation( productID);
		String localizedPrice = null;
		if( productInfo != null)
			localizedPrice = (String) productInfo.get("price");
		String priceMicros = null;
		if( productInfo != null)
			priceMicros = (String) productInfo.get("priceMicros");
		// Same price priority as the Kochava reporter: override, then priceMicros, then price.
		// priceMicros "1990000" gives 1.99 and then 199 cents; the int cast drops any fraction.
		// With no price at all, nothing is sent or logged.
		String priceOverride = bfgSettings.getString( "reporting_price_override", null);

		if( priceOverride != null) {
			logRevenueEvent((int) (Double.parseDouble(priceOverride) * 100.0));
		}
		else if( priceMicros != null) {
			double price = Double.parseDouble(priceMicros) / 1000000.0;
			logRevenueEvent( ( int) ( price * 100.0));
		}
		else if( localizedPrice != null) {
			double price = Double.parseDouble(localizedPrice);
			logRevenueEvent( ( int) (price * 100.0));
		}
		
		return;
	}
	
	public void notification_startup_settings_updated( NSNotification notification )
	{
		setup();
	} 
	
	/**
	 * Stops sessions but keeps them in mKTSessions, so a later setup call restarts them instead of
	 * creating new ones.
	 */
	public void stopSessions() {
		if( mKTSessions != null ) {
		    for(Iterator<ISession> i = mKTSessions.iterator(); i.hasNext(); ) {
		        ISession s = i.next();
		        s.stop();
		    }
		}
	}
	
	public void notification_pause_app( NSNotification notification )
	{
	    stopSessions();
	}

	/*
	 * Standard payload includes a mix of device information, udids, and user information.
	 */
	protected void addStandardParamsToTable(Hashtable<String, Object> data)
	{
		// A null table is left alone and nothing is added.
		if( data != null )
		{
			AdvertisingIdClient.Info adInfo = null;

			// Any failure of the advertising-ID lookup leaves adInfo null, and the IFA key is then
			// left out.
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
			} catch (Exception e) { //Yeah, we catch Exception.
			}

			if( adInfo != null )
			{
				data.put("IFA", adInfo.getId());
			}

			data.put( "playSessionId", (String)bfgSettings.get("session_id", ""));
			data.put( "appVersion", bfgUtils.getAppVersion());
			data.put( "platform", "android");
			data.put( "build", Build.VERSION.RELEASE);
			data.put( "bfgudid", currBFGUDID);
			String raveId = bfgReporting.sharedInstance().getRaveId();
			if (raveId!=null && !raveId.equals(""))
				data.put( "raveID", raveId);
		}
		return;
	}
	
	protected String generateStandardParamsJSON(Hashtable<String, Object> data)
	{
		// The caller's table is cloned, so the standard keys never land in it; on a name clash the
		// standard value wins, e.g. a caller "platform" entry is sent as "android". The clone is
		// shallow, so nested values are shared.
		Hashtable<String,Object> bfgData;
		
		if( data == null)
			bfgData = new Hashtable<String, Object>();
		else
			bfgData = (Hashtable<String, Object>) data.clone();
		
		addStandardParamsToTable(bfgData);
		return bfgSettings.writeToJSON(bfgData);
	}
	
	protected void addEventParamsData(Hashtable<String, String> data, String json )
	{
		if( data != null &&  json != null)
			data.put( "data", json); // data is expected to be a JSON string

		return;
	}
	
	/**
	 * Only a missing name, a missing BFGUDID or oversized data JSON reject the event; a bad level
	 * or long details only log, and _logCustomEvent corrects them.
	 */
	private boolean verifyEventParams(String name, Integer value, Integer level, String details1, String details2, String details3, String data )
	{
		if( name == null ) {
			Log.e(TAG, "Kontagent custom event: Not sent -  No name specified.");
			return false;
		}

		if (currBFGUDID==null){
			Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
			return false;
		}

		if( !verifyDataJSON(data)) {
			Log.e(TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON + " characters.");
			return false;
		}

        if (level!=null){
            if( level < KT_MIN_LEVEL_VALUE || level > KT_MAX_LEVEL_VALUE ) {
                Log.e(TAG, "Kontagent custom event: The specified level isn't between " + KT_MIN_LEVEL_VALUE + " and " + KT_MAX_LEVEL_VALUE + ". Defaulting level to " + KT_MIN_LEVEL_VALUE + ".");
            }
        }

		// && binds tighter than ||, so each detail is checked on its own for null and length.
		if( details1 != null && details1.length() > KT_MAX_STRING || details2 != null && details2.length() > KT_MAX_STRING || details3 != null && details3.length() > KT_MAX_STRING ) {
			Log.w(TAG,  "details length > KT_MAX_STRING. Details string will be truncated.");
		}
		
		return true;
	}
	
	public boolean isEnabled()
	{
		String sTime = (String)getKTSetting("start_datetime", null);
		String eTime = (String)getKTSetting("end_datetime", null);
        String apiKey1 = (String)getKTSetting(bfgKontagent.KT_SETTING_API_KEY1, null);
        String apiKey2 = (String)getKTSetting(bfgKontagent.KT_SETTING_API_KEY2, null);

		// Settings are read on each call, so a settings update changes the result at once.
		return (bfgUtils.isDateEnabled(sTime,eTime) && (apiKey1 != null || apiKey2 != null));
	}
	
}
