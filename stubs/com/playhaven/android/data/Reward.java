// Stand-in for PlayHaven's SDK: a reward that content unlocks.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Reward implements Parcelable
{
	private final Double quantity;
	private final Double receipt;

	public Reward(Double quantity, Double receipt)
	{
		this.quantity = quantity;
		this.receipt = receipt;
	}

	public Double getQuantity() { return quantity; }
	public Double getReceipt() { return receipt; }

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeValue(quantity);
		out.writeValue(receipt);
	}

	public static final Creator<Reward> CREATOR = new Creator<Reward>()
	{
		public Reward createFromParcel(Parcel in)
		{
			return new Reward((Double)in.readValue(null), (Double)in.readValue(null));
		}

		public Reward[] newArray(int size)
		{
			return new Reward[size];
		}
	};
}
