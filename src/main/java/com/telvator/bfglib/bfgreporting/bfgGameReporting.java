package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgPlacements;

import java.util.Hashtable;

/**
 * Top-level interface to game requests.
 *                                      
 * Implements functionality (MainMenuShown, RateMainMenuCanceled, 
 * PurchasePayWallShown, PurchaseMainMenuShown, GameCompleted, etc) by means of bfgPlacements and bfgReporting.
 *                                      
 */
public class bfgGameReporting {

	/**
	 * Values held in mPurchaseLocation. It stays UNDEFINED until a paywall or the main-menu
	 * purchase screen is shown.
	 */
	public static final String BFG_PURCHASE_TYPE_MAIN = "main";
	public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";
	public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";
	
	/**
	 * Indexes accepted by logIAPButtonTapped; any other value is logged with an empty button name.
	 */
	public static final int BFG_PURCHASE_BUTTON_BUY = 0;
	public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
	public static final int BFG_PURCHASE_BUTTON_LATER = 2;
	public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;
	
	/**
	 * Created on the first sharedInstance call and never reset, so the purchase location lasts for
	 * the process.
	 */
	private static bfgGameReporting z_sharedInstance = null;
	
	private String mPurchaseLocation;
	
	private bfgGameReporting() {
		mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;
	}
	
	public static bfgGameReporting sharedInstance() {
		if (null == z_sharedInstance) {
			z_sharedInstance = new bfgGameReporting();
		}
		return z_sharedInstance;
	}
	
	/**
	 * The most recent purchase screen shown; closing a screen does not clear it.
	 */
	public final String getPurchaseLocation() {
		return mPurchaseLocation;
	}
	
	
	/*************************************
	 * Achievements
	 *************************************/

	/**
	 * Logs the given achievement.
	 * @param achievement_id the achievement ID
	 */
	public void logAchievementEarned(String achievement_id) {
		// Each ID-carrying event appends the ID under one key and increments a different key.
		// Change both together if either key changes.
		bfgReporting.sharedInstance().logDataAppend(56,achievement_id);
		bfgReporting.sharedInstance().logDataIncrement(57);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_ACHEIVEMENT_EARNED);
	}
	
	/*************************************
	 * Main Menu
	 *************************************/

	/**
	 * Logs the event where the main menu was shown.
	 */
	public void logMainMenuShown() {
		bfgReporting.sharedInstance().logDataIncrement(37);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_MAINMENU_SHOWN);
	}
	
	/*************************************
	 *                                   *
	 * Rating Game                       *
	 *                                   *
	 *************************************/

	/**
	 * Logs the event where the rate button on the main menu was canceled
	 */
	public void logRateMainMenuCanceled() {
		bfgReporting.sharedInstance().logDataIncrement(38);
	}

	/*************************************
	 *                                   *
	 * Purchase                          *
	 *                                   *
	 *************************************/

	/**
	 * Logs the event where the paywall is shown, with the given paywall ID.
	 * @param item_id the paywall ID
	 */
	public void logPurchasePayWallShown(String item_id) {
		bfgReporting.sharedInstance().logDataIncrement(43);
		bfgReporting.sharedInstance().logDataAppend(42,item_id);
		// The paywall ID is passed twice, appended under one key and logged under a third.
		bfgReporting.sharedInstance().logData(44,item_id);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_END_PAYWALL_OPENED);
		
		// Set after logging, so later purchases are attributed to the paywall until the main-menu
		// paywall is shown.
		mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
	}

	/**
	 * Logs the event where the paywall is closed.
	 */
	public void logPurchasePayWallClosed() {
		// Only a placement is logged; the purchase location keeps its paywall value.
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_END_PAYWALL_CLOSED);
	}    

	/**
	 * Logs the event where the main menu paywall is shown.
	 */
	public void logPurchaseMainMenuShown() {
		bfgReporting.sharedInstance().logDataIncrement(41);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED);
		
		// Overrides a previous paywall location for purchases that follow.
		mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
	}
	
	/**
	 * Logs the event where the main menu paywall is closed.
	 */
	public void logPurchaseMainMenuClosed() {
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED);
	}    
	
	/*************************************
	 * Options
	 *************************************/
	
	/**
	 * Logs the event where the options are shown.
	 */
	public void logOptionsShown() {
		bfgReporting.sharedInstance().logDataIncrement(39);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_OPTIONS_SHOWN);
	}
	
	
	/*************************************
	 *                                   *
	 * Hints and Mini Games              *
	 *                                   *
	 *************************************/
		
	/**
	 * Logs the event where a game hint has been requested.
	 */
	public void logGameHintRequested() {
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_GAME_HINT);
	}    
	
	/**
	 * Logs the event of starting a mini-game
	 * @param item_id
	 */
	public void logMiniGameStart(String item_id) {
		bfgReporting.sharedInstance().logDataAppend(50,item_id);
		bfgReporting.sharedInstance().logDataIncrement(51);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_MINIGAME_STARTED);
	}
	
	/**
	 * Logs the event where mini-game is finished.
	 * @param item_id
	 */
	public void logMiniGameFinished(String item_id) {
		bfgReporting.sharedInstance().logDataAppend(52,item_id);
		bfgReporting.sharedInstance().logDataIncrement(53);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_MINIGAME_FINISHED);
	}
	
	/**
	 * Logs the event where mini-game is skipped
	 * @param item_id
	 */	
	public void logMiniGameSkipped(String item_id) {
		bfgReporting.sharedInstance().logDataAppend(54,item_id);
		bfgReporting.sharedInstance().logDataIncrement(55);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_MINIGAME_SKIPPED);
	}

	/**
	 * Logs the event where Level is started.
	 * @param item_id the level ID that has been started
	 */
	public void logLevelStart(String item_id) {
		bfgReporting.sharedInstance().logDataAppend(46,item_id);
		bfgReporting.sharedInstance().logDataIncrement(47);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_LEVEL_STARTED);
	}
	
	/**
	 * Logs the event where Level is finished.
	 * @param item_id the level ID that has been finished
	 */
	public void logLevelFinished(String item_id) {
		bfgReporting.sharedInstance().logDataAppend(48,item_id);
		bfgReporting.sharedInstance().logDataIncrement(49);
		bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_LEVEL_FINISHED);
	}
	
	/**
	 * Logs the event when a custom placement is made.
	 * @param placement_name the placement type name
	 */
	public void logCustomPlacement(String placement_name) {
		// The name is forwarded unchecked as the placement type.
		bfgPlacements.sharedInstance().logPlacement(placement_name);
	}
	
 
	/**
	 * Logs a custom event.
	 * 
	 * @param event_name Name of custom event
	 * @param event_value Numerical value
	 * @param group_id Numerical group id
	 * @param level_id Level ID
	 * @param custom_01 Custom data point
	 * @param custom_02 Custom data point
	 * @param custom_03 Custom data point
	 */
	public void logCustomEvent(String event_name,
               Integer event_value,
               Integer group_id,
               String level_id,
               String custom_01,
               String custom_02,
               String custom_03,
               Hashtable<String, Object> parameters) {
        
        // Kontagent takes group_id as its level and the custom points as its details; level_id has
        // no Kontagent field. Nulls and parameters are passed through unchanged.
        bfgKontagent.logCustomEvent(event_name, event_value, 
                                    group_id,
                                    custom_01, custom_02, custom_03,
                                    parameters);
    }


    /**
     * Logs the event where a game has been completed.
     */
    public void logGameCompleted() {
        bfgReporting.sharedInstance().logDataIncrement(45);
        bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_GAME_COMPLETED);
    }    
	
    /**
     * Logs taps on the in-app purchase button.
     * @param buttonIndex  The button index constants
     *        are defined in this class as bfgGameReporting.BFG_PURCHASE_BUTTON_*
     */
    public void logIAPButtonTapped(int buttonIndex) {        
        // An unknown index leaves the name empty and the event is still sent.
        String buttonName = "";
        switch(buttonIndex) {
        case BFG_PURCHASE_BUTTON_BUY:
            buttonName = "buy";
            break;
        case BFG_PURCHASE_BUTTON_RESTORE:
            buttonName = "restore";
            break;
        case BFG_PURCHASE_BUTTON_LATER:
            buttonName = "later";
            break;
        case BFG_PURCHASE_BUTTON_CLOSE:
            buttonName = "close";
            break;
        }
        // Hashtable rejects null keys and values; buttonName is never null here.
        Hashtable<String,String> params = new Hashtable<String,String>();
        params.put("button", buttonName);
        bfgReporting.sharedInstance().logEvent("IAP_btn_tapped", params);
    }


     
}

// EOF
