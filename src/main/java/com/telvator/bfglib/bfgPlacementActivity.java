/*
 * Hosts PlayHaven full-screen content for one preloaded placement and passes its outcome to the
 * game as notifications. initWithPlacement stores the placement in static state and clears the
 * launch intent. onResume then launches the FullScreen activity once. onActivityResult turns the
 * returned extras into reward, purchase and closed notifications, then finishes this activity. The
 * static intent field also marks that content is on screen, so it must be null before a new
 * placement can launch.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.ArrayList;
import java.util.Hashtable;

public class bfgPlacementActivity extends bfgActivity 
{
    /**
     * Non-null from the launch in onResume until the result arrives or initWithPlacement resets
     * it; onResume and onBackPressed both read it.
     */
    static Intent mPlacementIntent;
	/**
	 * Set only by initWithPlacement and used to build the FullScreen intent.
	 */
	static Placement mPlacement;

    /**
     * Results for any other request code are ignored and leave this activity running.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	switch(requestCode) 
    	{
    		case bfgPlacements.PLAYHAVEN_REQUEST_CODE:
    		
    	    	// Notifications need both a notification center and result data, but the
    	    	// bookkeeping and finish below run either way, so a null result still closes this
    	    	// activity.
    	    	if(NSNotificationCenter.defaultCenter() != null && data != null)
    	    	{
    	    		String tag = data.getStringExtra("placementTag");
    	    		PlayHavenView.DismissType trigger = (PlayHavenView.DismissType)data.getSerializableExtra("dismissType");
    	    		
    	    		// The nested bundle holds the reward and purchase lists the content produced;
    	    		// it may be absent.
    	    		Bundle bundle = data.getBundleExtra("data");
    	    		
    	    		if(bundle != null)
    	    		{
    	    			if(bundle.containsKey("data.reward"))
    	    			{
    	    				ArrayList<Reward> rewards = bundle.getParcelableArrayList("data.reward");
    	    				
    	    				// notify the game of each unlocked reward
    	    				for(Reward reward : rewards)
    	    				{
    	    					Double quantity = reward.getQuantity();
    	    					Double receipts = reward.getReceipt();
    	    					
    	    					// Hashtable rejects null values, hence each put is guarded; the
    	    					// name key carries the Reward object itself.
    	    					Hashtable<String, Object> parameters = new Hashtable<String, Object>();

    	    					if(reward != null)
    	    						parameters.put(bfgPlacements.BFG_PLACEMENT_REWARD_NAME_KEY, reward);
    	    					if(quantity != null)
    	    						parameters.put(bfgPlacements.BFG_PLACEMENT_REWARD_QUANTITY_KEY, quantity);
    	    					if(receipts != null)
    	    						parameters.put(bfgPlacements.BFG_PLACEMENT_REWARD_RECEIPT_KEY, receipts);
    	    					
    	    					// Posts one unlock notification per reward; for example, two
    	    					// rewards and one purchase give two of these, then one
    	    					// start-purchase, then one closed notification.
    	    					NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD, parameters), 0);
    	    				}  
    	    			}
    	    			
    	    			if(bundle.containsKey("data.purchase"))
    	    			{
    	    				ArrayList<Purchase> purchases = bundle.getParcelableArrayList("data.purchase");
    	    				
    	    				// notify the game of each purchase the content asks to start
    	    				for(Purchase purchase : purchases)
    	    				{
    	    					String productID = purchase.getSKU();
    	    					String quantity = purchase.getQuantity();
    	    					String receipt = purchase.getReceipt();
    	    					String item = purchase.getPlacementTag();
    	    					
    	    					Hashtable<String, Object> parameters = new Hashtable<String, Object>();
    	    					
    	    					if(productID != null)
    	    						parameters.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY, productID);
    	    					if(quantity != null)
    	    						parameters.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_QUANTITY_KEY, quantity);
    	    					if(receipt != null)
    	    						parameters.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_RECEIPT_KEY, receipt);
    	    					if(item != null)
    	    						parameters.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_ITEM_KEY, item);
    	    					
    	    					NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE,parameters), 0);
    	    				}
    	    			}
    	    		}
    	    		
	    			// Posted once per result, after every reward and purchase notification.
	    			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
    	    		if(tag!= null)
    	    			parameters.put(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY, tag);
    	    		if(trigger!= null)
    	    			parameters.put(bfgPlacements.BFG_PLACEMENT_CONTENT_TRIGGER_KEY, trigger);
    	    		
    	    		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED,parameters), 0);
    	    	}
    			
    			// Balances the activityStarted call made under FullScreen's class string in
    			// onResume, then reports this activity finished.
    			bfgManager.activityFinished(FullScreen.class.toString());
    			bfgManager.activityFinished(this);
    			// Cleared so that the next placement's onResume can launch content again.
    			mPlacementIntent = null;
    			this.finish();
    			break;
    	}
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    	
    	// Reports the FullScreen content finished only while a launch is still outstanding.
    	if(mPlacementIntent != null)
    		bfgManager.activityFinished(FullScreen.class.toString());    		
    }
    
    protected void onResume()
    {
    	super.onResume();
    	
        // Guard so that resuming, as when returning from the content, does not launch it a second
        // time.
        if(mPlacementIntent == null)
        {
        	mPlacementIntent = FullScreen.createIntent( this, mPlacement );
	        startActivityForResult(mPlacementIntent, bfgPlacements.PLAYHAVEN_REQUEST_CODE);
        	bfgManager.activityStarted(FullScreen.class.toString());
        }
    }
    
    
    /**
     * Called before this activity is shown; resetting the intent lets the next onResume launch the
     * new placement.
     */
    public static void initWithPlacement(Placement placement)
    {
    	mPlacement = placement;
    	mPlacementIntent = null;
    }
}
