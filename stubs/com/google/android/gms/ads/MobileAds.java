// Stand-in for the Mobile Ads SDK: no ad service behind it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	/**
	 * Does nothing, unlike the SDK.
	 */
	public static void initialize(Context context, String applicationId)
	{
	}
}
