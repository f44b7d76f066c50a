package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgManager;

import java.util.Hashtable;
import java.util.Set;

/**
 * In-app purchases through the device's app store. Outcomes are posted as the notifications
 * NOTIFICATION_VERIFICATION_SUCCEEDED, NOTIFICATION_PURCHASE_FAILED, NOTIFICATION_RESTORE_SUCCEEDED
 * and NOTIFICATION_RESTORE_FAILED, with the product id as their object.
 */
public abstract class bfgPurchase
{
	private static bfgPurchase z_sharedInstance = null;

	private String mCurrentUser = null;

	public static synchronized bfgPurchase sharedInstance()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgPurchaseAmazon(bfgManager.getParentViewController());
		return z_sharedInstance;
	}

	public abstract String getAppstoreName();

	/**
	 * "price" (numeric text), "currency", "title" and "description" of a product whose data has
	 * arrived; null when it is unknown.
	 */
	public abstract Hashtable<String, Object> productInformation(String productId);

	/**
	 * Asks the store for the products' data.
	 */
	public abstract void requestProductInformation(Set<String> productIds);

	public abstract void startPurchase(String productId);

	public String getCurrentUser()
	{
		return mCurrentUser;
	}

	public void setCurrentUser(String user)
	{
		mCurrentUser = user;
	}
}
