/*
 * Turns Amazon appstore responses into NSNotifications for the game. startPurchase files each
 * request id with its product id, so onPurchaseTaskComplete can name the product even without a
 * receipt. Product data becomes a table of price, currency, title and description per SKU for
 * productInformation. Restores arrive in batches: onPurchaseUpdatesTaskComplete gathers live SKUs
 * and onPurchaseUpdatesLastBatchProcessed posts one success per SKU, so the batches must end with
 * that call.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Purchases through the Amazon appstore; bfgPurchasingObserver hands its responses here.
 */
public class bfgPurchaseAmazon extends bfgPurchase
{
	/**
	 * Product tables by SKU, filled by onProductInfoRetrieved; a SKU seen again replaces its
	 * table.
	 */
	private final Hashtable<String, Hashtable<String, Object>> mProducts = new Hashtable<String, Hashtable<String, Object>>();
	/** Product ids of the purchases under way, by request id. */
	private final Hashtable<String, String> mPurchaseRequests = new Hashtable<String, String>();
	/**
	 * SKUs gathered in the current restore, without duplicates; emptied once posted or when the
	 * user changes.
	 */
	private final Vector<String> mRestoredSkus = new Vector<String>();

	public bfgPurchaseAmazon(Activity activity)
	{
		PurchasingService.registerListener(activity.getApplicationContext(), new bfgPurchasingObserver(activity));
		PurchasingService.getUserData();
	}

	@Override
	public String getAppstoreName()
	{
		return "amazon";
	}

	/**
	 * Restored products of an earlier user are dropped when the user changes.
	 */
	@Override
	public void setCurrentUser(String user)
	{
		// A null user or the same user keeps the SKUs already gathered.
		if (user != null && !user.equals(getCurrentUser()))
			mRestoredSkus.clear();
		super.setCurrentUser(user);
	}

	@Override
	public Hashtable<String, Object> productInformation(String productId)
	{
		return (productId != null) ? mProducts.get(productId) : null;
	}

	@Override
	public void requestProductInformation(Set<String> productIds)
	{
		PurchasingService.getProductData(productIds);
	}

	@Override
	public void startPurchase(String productId)
	{
		// The request id is turned into text to key the map, matching the lookup in
		// onPurchaseTaskComplete.
		mPurchaseRequests.put(PurchasingService.purchase(productId).toString(), productId);
	}

	/**
	 * "$0.99" is kept as price "0.99" and currency "$"; a decimal comma, as in "0,99 €", is read
	 * as the decimal point.
	 */
	public void onProductInfoRetrieved(Product product)
	{
		String price = (product.getPrice() != null) ? product.getPrice() : "";
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		// The comma becomes a point only when one or two digits and then non-digits end the text;
		// "$1,299.00" keeps its comma there, so the second replace drops it, giving "1299.00". A
		// null price gives "" for price and currency.
		info.put("price", price.replaceAll(",(?=\\d{1,2}\\D*$)", ".").replaceAll("[^0-9.]", ""));
		// Whatever is left after removing digits, points, commas and whitespace: "$1,299.00" gives
		// "$".
		info.put("currency", price.replaceAll("[0-9.,\\s]", ""));
		info.put("title", (product.getTitle() != null) ? product.getTitle() : "");
		info.put("description", (product.getDescription() != null) ? product.getDescription() : "");
		mProducts.put(product.getSku(), info);
	}

	public void onPurchaseTaskComplete(PurchaseResponse response)
	{
		// Removed first, so the map holds only pending requests; an unknown request id gives a
		// null product id.
		String productId = mPurchaseRequests.remove(response.getRequestId().toString());
		switch (response.getRequestStatus())
		{
			case SUCCESSFUL:
				post("NOTIFICATION_VERIFICATION_SUCCEEDED", response.getReceipt().getSku());
				break;
			// An item already owned is reported as restored, named by the product id filed at
			// startPurchase.
			case ALREADY_PURCHASED:
				post("NOTIFICATION_RESTORE_SUCCEEDED", productId);
				break;
			default:
				post("NOTIFICATION_PURCHASE_FAILED", productId);
				break;
		}
	}

	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response)
	{
		switch (response.getRequestStatus())
		{
			case SUCCESSFUL:
				for (Receipt receipt : response.getReceipts())
				{
					if (!receipt.isCanceled() && !mRestoredSkus.contains(receipt.getSku()))
						mRestoredSkus.add(receipt.getSku());
				}
				break;
			default:
				post("NOTIFICATION_RESTORE_FAILED", null);
				break;
		}
	}

	public void onPurchaseUpdatesLastBatchProcessed()
	{
		for (String sku : mRestoredSkus)
			post("NOTIFICATION_RESTORE_SUCCEEDED", sku);
		mRestoredSkus.clear();
	}

	private void post(final String name, final Object productId)
	{
		bfgManager.post(new Runnable()
		{
			public void run()
			{
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, productId), 0);
			}
		});
	}
}
