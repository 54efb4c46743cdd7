package com.norrira.cliggo_music.valentine_music_radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Web view that hosts the app, with Android's file chooser for the file inputs of its pages.
 */
public class ModifiedXWalkView extends WebView
{
	// Request code of the file chooser
	public final static int FILE_CHOOSER_REQUEST = 1;
	
	// Callback of the page that waits for the chosen files
	private ValueCallback<Uri[]> filePathCallback = null;
	
	public ModifiedXWalkView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void init(final Activity activity)
	{
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams)
			{
				filePathCallback = callback;
				activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
				// True tells the web view the callback will be answered, so every chooser result,
				// cancel included, must reach onActivityResult.
				return true;
			}
		});
	}
	
	/**
	 * Hands the chosen files back to the page, once.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null)
		{
			// parseResult gives null on cancel, which the page takes as no file.
			filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			// Cleared so a later result with this code cannot answer the page twice.
			filePathCallback = null;
		}
	}
}
