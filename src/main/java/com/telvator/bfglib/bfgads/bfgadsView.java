/*
 * bfgAdsController builds the view through createFromAd, which uses the controller's ad parent as
 * context, loads the ad's bitmap once and makes the view listen to its own taps. mLoaded is set
 * only when a bitmap came back, so isLoaded shows whether the image failed.
 */
package com.telvator.bfglib.bfgads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.telvator.bfglib.bfgManager;

/**
 * The view of one ad: its image; a tap opens the ad's appstore_url.
 */
public class bfgadsView extends ImageView implements View.OnClickListener
{
	private bfgad mAd;
	private boolean mLoaded;

	public bfgadsView(Context context)
	{
		super(context);
	}

	/**
	 * Null for a null ad.
	 */
	public static bfgadsView createFromAd(bfgad ad, bfgAdsController controller, int orientation)
	{
		if (ad == null)
			return null;

		bfgadsView view = new bfgadsView(controller.getadParent());
		view.mAd = ad;
		Bitmap image = ad.loadImage();
		if (image != null)
		{
			view.setImageBitmap(image);
			view.mLoaded = true;
		}
		view.setOnClickListener(view);
		return view;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void onClick(View view)
	{
		// With no appstore URL a tap does nothing; otherwise the link opens through bfgManager
		// from the top-most screen.
		if (mAd.getappstoreUrl() != null)
			bfgManager.sharedInstance().navigateToURL(mAd.getappstoreUrl());
	}
}
