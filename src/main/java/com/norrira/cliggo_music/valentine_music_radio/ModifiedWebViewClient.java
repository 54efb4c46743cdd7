/*
 * Decides, for each navigation in the web view, whether the view loads the url or hands it to
 * another app. Both shouldOverrideUrlLoading overloads go through overrideUrlLoading. That method
 * checks the url for allowed words and a "share:" prefix, opens anything outside with an
 * ACTION_VIEW intent through the activity, and returns true to stop the view from loading it. A
 * static helper checks that a set of permissions is granted.
 */
package com.norrira.cliggo_music.valentine_music_radio;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Keeps app urls inside the view and opens all other urls in an external app.
 */
public class ModifiedWebViewClient extends WebViewClient
{
	private MainActivity mainActivity;
	
	public ModifiedWebViewClient(MainActivity mAc)
	{
		super();
		mainActivity = mAc;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request)
	{  
		return super.shouldInterceptRequest(web, request);
	}

	/**
	 * Older WebViews call this string form; the request form below runs the same logic, so both
	 * give the same answer.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		return overrideUrlLoading(url);
	}
	
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		return overrideUrlLoading(request.getUrl().toString());
	}
	
	private boolean overrideUrlLoading(String paramUrl)
	{
		// Internal app url
	    boolean isUrlAcceptable = isUrlAcceptable(paramUrl);
	    
	    // Share it to an other app
	    if(paramUrl.startsWith("share:"))
	    {
	    	isUrlAcceptable = false;
	    	paramUrl = paramUrl.replaceFirst("share:", "");
	    }
	    
		if(isUrlAcceptable == false)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paramUrl));
				mainActivity.startActivity(intent);
			}
			catch(ActivityNotFoundException anfe)
			{
				Toast.makeText(mainActivity, "No matching app found!", Toast.LENGTH_LONG).show();
			}
			catch(Exception ex)
			{
				Toast.makeText(mainActivity, "Unable to share link!", Toast.LENGTH_LONG).show();
			}
		}
		// True tells the view not to load the url, because it has been handed to another app or
		// failed with a toast.
		return !isUrlAcceptable;      
	}
	
	private boolean isUrlAcceptable(String url)
	{
		// Lowercasing first makes the word checks case-insensitive.
		url = url.toLowerCase();
		Uri uri = Uri.parse(url);
		// An outside link is named by its scheme and host, never by its path or query
		if(!"file".equals(uri.getScheme()))
		{
			url = uri.getScheme() + "://" + uri.getHost();
		}
		String wordsToCheck[] = new String[] { "android_asset" , "cliggo"};
	    boolean isUrlAcceptable = false;

	    // One matching word is enough, but any string containing play.google.com is refused, even
	    // if it also matches.
	    for(int i = 0; i < wordsToCheck.length; i++)
	    {
	    	if(url.contains(wordsToCheck[i]))
	    	{
	    		if(!url.contains("play.google.com"))
	    		{
	    			isUrlAcceptable = true;
	    		}
	    	}
	    }
		return isUrlAcceptable;
	}
	
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		
	}
	
	@Override
	public void onLoadResource(WebView page, String url)
	{
		if (url.contains("app_creator"))
		{
		}
		super.onLoadResource(page, url);
	}
	
	public static boolean hasPermissions(Context context, String... permissions)
	{
		// A null context, a null array or an empty array all give true; the first permission not
		// granted gives false.
		if (context != null && permissions != null)
		{
			for (String permission : permissions)
			{
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
		}
		return true;
	}
}
