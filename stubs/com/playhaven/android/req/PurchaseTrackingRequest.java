// Stand-in for PlayHaven's SDK: logs the purchase it would report.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

import com.playhaven.android.data.Purchase;

public class PurchaseTrackingRequest
{
	private final Purchase purchase;

	public PurchaseTrackingRequest(Purchase purchase)
	{
		this.purchase = purchase;
	}

	public void send(Context context)
	{
		Log.i("PlayHaven", "track purchase sku=" + purchase.getSKU() + " price=" + purchase.getPrice() + " store=" + purchase.getStore()
				+ " quantity=" + purchase.getQuantity() + " result=" + purchase.getResult());
	}
}
