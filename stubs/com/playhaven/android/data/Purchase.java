// Stand-in for PlayHaven's SDK: a purchase that content asks for, or that is reported.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Purchase implements Parcelable
{
	public enum Result { Bought, Cancelled, Error, Owned }

	private String sku;
	private double price;
	private String store;
	private String quantity;
	private Result result;
	private String receipt;
	private String placementTag;

	public Purchase()
	{
	}

	public String getSKU() { return sku; }
	public void setSKU(String sku) { this.sku = sku; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
	public String getStore() { return store; }
	public void setStore(String store) { this.store = store; }
	public String getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = Integer.toString(quantity); }
	public Result getResult() { return result; }
	public void setResult(Result result) { this.result = result; }
	public String getReceipt() { return receipt; }
	public String getPlacementTag() { return placementTag; }

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(sku);
		out.writeDouble(price);
		out.writeString(store);
		out.writeString(quantity);
		out.writeString((result != null) ? result.name() : null);
		out.writeString(receipt);
		out.writeString(placementTag);
	}

	public static final Creator<Purchase> CREATOR = new Creator<Purchase>()
	{
		public Purchase createFromParcel(Parcel in)
		{
			Purchase purchase = new Purchase();
			purchase.sku = in.readString();
			purchase.price = in.readDouble();
			purchase.store = in.readString();
			purchase.quantity = in.readString();
			String result = in.readString();
			purchase.result = (result != null) ? Result.valueOf(result) : null;
			purchase.receipt = in.readString();
			purchase.placementTag = in.readString();
			return purchase;
		}

		public Purchase[] newArray(int size)
		{
			return new Purchase[size];
		}
	};
}
