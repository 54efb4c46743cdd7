// Stand-in for the Mobile Ads SDK: a blank ad, loaded at once and closed as soon as it is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private AdListener adListener;
	private boolean loaded = false;
	
	public InterstitialAd(Context context)
	{
	}
	
	public void setAdUnitId(String adUnitId)
	{
	}
	
	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}
	
	public void loadAd(AdRequest request)
	{
		// Loaded at once, unlike the SDK.
		loaded = true;
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public void show()
	{
		loaded = false;
		if(adListener != null)
		{
			adListener.onAdClosed();
		}
	}
}
