package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * @exclude
 * bfgPlacements provides an API for enabling and configuring of PlayHaven content offerings.
 * 
 * <h2>Getting Started</h2>
 * To begin using bfgPlacements, retrieve a reference to the shared instance via
 * <code>sharedInstance()</code>.
 * <br/><i>See:</i> <code>{@link bfgPlacements#sharedInstance()}</code><br/><br/>
 * 
 * This object is configured from the "playhaven" settings, and is set up
 * when the startup settings are updated.
 * 
 * <h3>Dispatching Notifications</h3>
 * Operations performed by this system may send notifications as they are performed.
 * Before using this API you should understand how the notifications dispatched 
 * by it function, and specifically how they are wired up to your presentation layer.
 * 
 * <h3>Related Notifications</h3>
 * <li><code>bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED</code> This notification
 * is dispatched when placement content has been loaded.
 * A <i>contentName</i> attribute is included with this notification.</li>
 * <li><code>bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR</code> This notification
 * is dispatched when there was an error loading placement content.
 * A <i>contentName</i> attribute is included with this notification.</li>
 * <li><code>bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED</code> This notification
 * is dispatched when the placement content has been closed.</li>
 */
public abstract class bfgPlacements 
{
	/**
	 * Created lazily by sharedInstance and cleared by bfgPlacementsInternal.destroy.
	 */
	static protected bfgPlacements 	z_sharedInstance = null;
	
	/**
	 * Notification field
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
	/**
	 * Notification field
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR = "BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR";
	/**
	 * Notification field
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
	/**
	 * Notification field
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
	/**
	 * Notification field
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";

	/**
	 * Interaction Trigger key
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_PLACEMENT_CONTENT_TRIGGER_KEY = "contentTrigger";
	/**
	 * Interaction Name key
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_PLACEMENT_CONTENT_NAME_KEY = "contentName";

	/**
	 * Rewards
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_PLACEMENT_REWARD_NAME_KEY = "rewardName";
	/**
	 * The reward-name key holds the Reward object itself, not a string. The quantity and receipt
	 * keys hold Double values, and each key is present only when its value is non-null.
	 */
	public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY = "rewardQuantity";
	public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY = "rewardReceipts";

	/**
	 * Purchases
	 * <br/><i>See:</i> NotificationCenter
	 */
	public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY = "purchaseProductID";
	/**
	 * Purchase keys hold String values, and each is present only when the purchase supplied that
	 * field.
	 */
	public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY 	= "purchaseQuantity";
	public static final String BFG_PLACEMENT_PURCHASE_RECEIPT_KEY 	= "purchaseReceipt";
	public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY 		= "purchaseItem";

	
	/* Placement IDs */
	public static final String BFG_PLACEMENT_GAME_LAUNCHED  	= "game_launched";
	public static final String BFG_PLACEMENT_OPTIONS_SHOWN 		= "options_shown";
	public static final String BFG_PLACEMENT_RATE_GAME				= "rate_game";
	public static final String BFG_PLACEMENT_MOREGAMES_OPENED		= "moregames_opened";
	public static final String BFG_PLACEMENT_MOREGAMES_CLOSED		= "moregames_closed";
	

	/**
	 * These tags are passed to logPlacement. game_launched and game_resumed are logged
	 * automatically on every enabled startup-settings update.
	 */
	public static final String BFG_PLACEMENT_GAME_RESUMED 		= "game_resumed";   
	public static final String BFG_PLACEMENT_LEVEL_STARTED 		= "level_started";
	public static final String BFG_PLACEMENT_LEVEL_FINISHED 		= "level_finished";
	
	public static final String BFG_PLACEMENT_GAME_COMPLETED 	= "game_completed";
	public static final String BFG_PLACEMENT_END_PAYWALL_OPENED 	= "end_paywall_opened";
	public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED 	= "end_paywall_closed";

	public static final String BFG_PLACEMENT_MINIGAME_STARTED 		= "minigame_started";
	public static final String BFG_PLACEMENT_MINIGAME_SKIPPED 		= "minigame_skipped";
	public static final String BFG_PLACEMENT_MINIGAME_FINISHED 		= "minigame_finished";

	public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED 		= "achievement_earned";
	public static final String BFG_PLACEMENT_GAME_HINT 				= "game_hint";
	
	public static final String BFG_PLACEMENT_MAINMENU_SHOWN  		= "mainmenu_shown";
	public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED		= "mainmenu_paywall_opened";
	public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED		= "mainmenu_paywall_closed";
	
	/**
	 * Links the full-screen result back to bfgPlacementActivity.onActivityResult. No other request
	 * that activity starts should reuse this value.
	 */
	public static final int PLAYHAVEN_REQUEST_CODE	= 1;
	
	/**
	 * Look up a value in the "playhaven" settings.
	 * @return The setting's value, or the given default if it is not set.
	 */
	public static Object getPHSetting(String setting, Object defaultValue)
	{
		// The default is returned when the "playhaven" settings or the key are missing. Values are
		// not type-checked, so a caller's cast fails if a setting holds another type.
		Object value = defaultValue;
		
		Hashtable phSettings = (Hashtable)bfgSettings.get("playhaven");
		if(phSettings != null && phSettings.get(setting) != null)
			value = phSettings.get(setting);
		
		return value;
	}
	
	
	/**
	 * Get shared instance of bfgPlacements object.
	 * Only one bfgPlacements object is ever created, so all references point to
	 * the same object.
	 * @return Shared bfgPlacements object.
	 */
	public static bfgPlacements sharedInstance()
	{
		if ( z_sharedInstance == null )
		{
			// The concrete instance is always bfgPlacementsInternal. Each method-name string below
			// names a public method of that class, so renaming one of those methods means changing
			// the string as well.
			z_sharedInstance = new bfgPlacementsInternal();
			
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_cancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);

			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
			// Restore failures share the purchase-failed handler, so PlayHaven records them with
			// Purchase.Result.Error.
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_purchase_failed", "NOTIFICATION_RESTORE_FAILED", null);

		}
		return z_sharedInstance;
	}
	
	/**
	 * Query system to find out whether it is configured and within its enabled date range. 
	 */
	public abstract boolean isEnabled();
	
	/**
	 * Log a placement so content can be offered.
	 */
	public abstract void logPlacement(String placement);
	
	/**
	 * Send a test purchase tracking request. FOR TESTING PURPOSES ONLY, DO NOT INCLUDE IN GAMES
	 */
	public abstract void trackPurchaseDebug(String sku);
	
}
