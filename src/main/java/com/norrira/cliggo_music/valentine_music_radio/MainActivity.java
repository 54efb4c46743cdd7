/*
 * Hosts a web-based radio player, loaded from bundled assets, inside a custom web view and
 * connects it to native Android features. onCreate sets up the view, cookies and a JavaScript
 * bridge. It turns any deep-link host and path into a startup_parameters query on the asset page,
 * starts MusicService and loads an interstitial ad. The page reports track info, play state and
 * volume through the bridge into the public fields and then asks an attached music service for a
 * new notification. The javascriptPlayer methods call back into the page. A static instance set in
 * onCreate lets other classes reach the running activity.
 */
package com.norrira.cliggo_music.valentine_music_radio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.norrira.cliggo_music.valentine_music_radio.Data.Song;
import com.norrira.cliggo_music.valentine_music_radio.Service.MusicControls;
import com.norrira.cliggo_music.valentine_music_radio.Service.MusicService;

import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends Activity
{
	// Interstitial ad
	private InterstitialAd mInterstitialAd;
	
	// Web view that hosts the app
	private ModifiedXWalkView xwalkView;
	
	// Check websorce if music is playing or stopped
	protected Boolean currentPlaying = false;
	
	// Static instance
	public static MainActivity activityInstance = null;
	
	// Default notification texts
	String notificationTitleDefault = "Valentine Love Radio";
	String notificationSubTitleDefault = "Create Your Radio ...";
	
	// Notification texts
	String notificationTitle = notificationTitleDefault;
	String notificationSubTitle = notificationSubTitleDefault;
	
	// Notification image
	Bitmap notificationBitmap = null;
	URL notificationSmallIconUrl = null;
	
	// Music service variables
	public String currentTrackTitle = notificationTitleDefault;
	public String currentSubTitle = notificationSubTitleDefault;
	public URL currentNotificationBitmapURL = null;
	public Bitmap currentNotificationBitmap = null;
		
	// MusicService instance
	public MusicService musicService = null;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Super
		super.onCreate(savedInstanceState);
		
		// Check if application initial page parameter exists
        String startupParameters = "";
        
        // Handle incoming intents
        if(this.getIntent().getData() != null)
        {
            Uri data = this.getIntent().getData();
            if(data != null)
            {
                String host = data.getHost();
                String path = data.getPath();
                // For a deep link with host "station" and path "/42" the result is "station/42",
                // which is later appended to the asset page url.
                startupParameters = host + path;
            }
        }

		// Set the main view
		setContentView(R.layout.activity_main);
		
		// Get the Crosswalkview
		xwalkView = findViewById(R.id.modifiedxwalkview);
		xwalkView.init(this);
		
		// Manage cookies
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
	        // The third-party cookie setting exists only from Lollipop on, so older devices get
	        // just the general accept flag.
	        CookieManager.getInstance().setAcceptThirdPartyCookies(xwalkView, true);  
		}
        
        // Set advanced settings for webview
		WebSettings webSettings = xwalkView.getSettings();
        
        // Enable javascript
        webSettings.setJavaScriptEnabled(true);
        
        // disable zoom
        webSettings.setSupportZoom(false);
        
        // allow local storage
        webSettings.setDomStorageEnabled(true);
        
		// Set user agent
        xwalkView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41 Safari/537.36 CLiGGO_MUSIC/1.5.0  AndroMo");
        
        // Add JavaScript - Java Interface
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        // The page calls the bridge through the global name "AndroidJSInterface", for example
        // AndroidJSInterface.setStatusPlay(true); on API 17 and later only methods annotated with
        // @JavascriptInterface are exposed.
        xwalkView.addJavascriptInterface(jsInterface, "AndroidJSInterface");
        
        // Add custom webview client
        xwalkView.setWebViewClient(new ModifiedWebViewClient(this));
		
    	// Allow music autoplay without a user gesture
    	xwalkView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    	
    	// Fix for mixed cpntent
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			xwalkView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		// Load the new local page (Assets, webresources)
        String loadUrl = startupParameters.isEmpty()? "file:///android_asset/index.html" : "file:///android_asset/index.html?startup_parameters=" + startupParameters;
        xwalkView.loadUrl(loadUrl, null);
        
		// Set static instance
		setInstance();
		
		// Start the musicservice
		try
		{
			// Uses the application context so the started service is not tied to this activity;
			// any start failure is ignored so the page still comes up.
			Intent myService = new Intent(getApplicationContext() , MusicService.class);
			startService(myService);
		}
		catch(Exception ex)
		{

		}

		// If the ad SDK throws here, mInterstitialAd may stay null; onResume's catch absorbs that
		// case.
		try {
			// Initialize the Mobile Ads SDK.
			MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

			// Set interstitial ad
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			mInterstitialAd.loadAd(new AdRequest.Builder().build());
			mInterstitialAd.setAdListener(new AdListener()
			{
				@Override
				public void onAdClosed()
				{
					// Loads the next ad as soon as one is closed, so a later onResume finds one
					// ready.
					mInterstitialAd.loadAd(new AdRequest.Builder().build());
				}
			});
		}
		catch (Exception ex) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Shows the ad on any resume where one has finished loading.
			if (mInterstitialAd.isLoaded())
				mInterstitialAd.show();
		}
		catch (Exception ex) {

		}
	}
	
	private void setInstance()
	{
		activityInstance = this;
	}
	
	public static MainActivity getInstance()
	{
		return activityInstance;
	}
	
	// update UI static function
	public static void updateUI(Song currentSong, Context currentContext, boolean PlayingStatus)
	{
		
	}
	
	// Request Permission Callback
	public final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
	
	/** 
	 * Permission 
	 */
	public boolean checkPermissionREAD_EXTERNAL_STORAGE(final Context context)
	{
		// Returns true right away below Marshmallow, where permissions are granted at install.
		// Otherwise it returns false whenever it has started a request or a rationale dialog, and
		// the outcome arrives later in onRequestPermissionsResult. The context must be an
		// Activity, because it is cast.
		int currentAPIVersion = Build.VERSION.SDK_INT;
		if(currentAPIVersion>=android.os.Build.VERSION_CODES.M)
		{
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
		        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE))
		        {
		        	showDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);
		        }
				else
				{
		            ActivityCompat.requestPermissions((Activity) context,	new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
		        }
				return false;
			}
			else
			{
				return true;
			}
			
		}
		else
		{
			return true;
		}
	}

	// Show Dialog
	public void showDialog(final String msg, final Context context,	final String permission)
	{
	    // The dialog has only a positive button, so cancelling it sends no request and no result
	    // callback follows.
	    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
	    alertBuilder.setCancelable(true);
	    alertBuilder.setTitle("Permission necessary");
	    alertBuilder.setMessage(msg + " permission is necessary");
	    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            // Every permission passed in is requested under the same request code.
	            ActivityCompat.requestPermissions((Activity) context, new String[] {permission}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
	        }
	    });
	    AlertDialog alert = alertBuilder.create();
	    alert.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    switch(requestCode)
	    {
	    	case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
	    	{
	    		// An empty result array, as when the request is interrupted, counts as a denial
	    		// and shows the toast.
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    		{

	    		}
	    		else
	    		{
	    			Toast.makeText(MainActivity.this, "Access denied, unable to load last session data (login, playlists, etc.).", Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    	break;
	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// Also in oncreate
		Uri data = intent.getData();
        if (data != null)
        {
        	String host = data.getHost();
    		String path = data.getPath();
    		
    		// Send parameters to javascript
    		sendNavigationParameters(host + path);
        }
	}
	
	private void sendNavigationParameters(final String parameters)
	{
		// Quote the parameters as a JavaScript string literal
		String javaScript = "navigateExternalParameters(" + JSONObject.quote(parameters) + ");";
        xwalkView.evaluateJavascript(javaScript, null);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Keeps the page's JavaScript timers running after the activity leaves the foreground, so
		// the player script continues; onStop does the same.
		xwalkView.resumeTimers();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		xwalkView.resumeTimers();
	}
	
	@Override
	protected void onDestroy()
	{
		// The view and the service are torn down before the superclass call.
		if(xwalkView != null)
		{
			xwalkView.destroy(); 
		}
		if(musicService != null)
		{
			musicService.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first walks the page history; the quit dialog appears only when there is no earlier
		// page.
		if(xwalkView.canGoBack())
		{
			xwalkView.goBack();
		}
		else
		{
			new AlertDialog.Builder(this)
				.setMessage("Do you really want to quit " + getAppName() + " App?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
				 	public void onClick(DialogInterface dialog, int which)
					{
						// Runs the default back handling, which finishes the activity.
						if (which == AlertDialog.BUTTON_POSITIVE)
							superOnBackPressed();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.show();
		}
	}
	
    private String getAppName()
    {
        Resources resource = getResources();
        // Looks up app_name by name at runtime; if no such string exists, getIdentifier returns 0
        // and getText throws Resources.NotFoundException.
        int appName = resource.getIdentifier("app_name", "string", getPackageName());
        return (String) resource.getText(appName);
    }
	
	/**
	 * Runs the default back press handling, used from the quit dialog.
	 */
	public void superOnBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Used to synchronize playing button (<audio> tag) with notification pause and play button 
	 */
	public void setPlayingStatus(boolean Status)
	{	
		currentPlaying = Status;
	}
	
	/**
	 * Used to synchronize playing button (<audio> tag) with notification pause and play button
	 */
	public boolean getPlayingStatus()
	{
		return currentPlaying;
	}
	
	/**
	 * The WebView calls these methods on its own background thread, not the UI thread, and they
	 * write the activity's fields directly.
	 */
	public class JavaScriptInterface implements JavascriptInterface
	{
		private MainActivity m_Activity;

		@SuppressWarnings("unused")
		public JavaScriptInterface(MainActivity main)
		{
			m_Activity = main;
		}

		@JavascriptInterface
		@SuppressWarnings("unused")
		public void setNewTrackInfo(String trackTitle, String trackSubTitle, String trackBitMapURL)
		{
			URL mTrackBitMapURL = null;
			
			// An empty or malformed image url leaves the stored url as null.
			if(trackBitMapURL.equals("") == false)
			{
				try
				{
					mTrackBitMapURL = new URL(trackBitMapURL);
				}
				catch (MalformedURLException e)
				{

				}
			}
			
			// Variabels filled
			trackTitle = trackTitle.equals("") ? null : trackTitle;
			trackSubTitle = trackSubTitle.equals("") ? null : trackSubTitle;
			
			// Set the variables
			currentTrackTitle = trackTitle;
			currentSubTitle = trackSubTitle;
			currentNotificationBitmapURL = mTrackBitMapURL;
			
			// Without an attached service the track info is still stored, but no notification is
			// built.
			if(musicService != null)
				musicService.newNotification();
		}

		@JavascriptInterface
		@SuppressWarnings("unused")
		public void setStatusPlay(boolean status)
		{
			// Play radio stream
			if (status)
			{
				// The play state is stored before the music controls are told, so both paths leave
				// the flag matching the last command from the page.
				m_Activity.setPlayingStatus(true);
				MusicControls.playControl(getApplicationContext());
			}
			// Pause radio stream
			else
			{
				m_Activity.setPlayingStatus(false);
				MusicControls.pauseControl(getApplicationContext());
			}
			
			if(musicService != null)
				musicService.newNotification();
		}
		
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void resetTitleInfo()
		{
			// Clears only the cached bitmap; the title fields and image url keep their values.
			currentNotificationBitmap = null;
		}

		@JavascriptInterface
		@SuppressWarnings("unused")
		public void setVolume(float Vol)
		{
			// The page passes a fraction of the maximum volume; see setSystemMusicVolume.
			m_Activity.setSystemMusicVolume(Vol);
		}

		@Override
		public Class<? extends Annotation> annotationType()
		{
			return null;
		}
	}
	
	/**
	 * Each of these four methods runs a global function in the page through a "javascript:" url
	 * and ignores any exception, so a missing view or page function fails silently.
	 */
	public void javascriptPlayerPlay()
	{
		try
		{
			xwalkView.loadUrl("javascript:remotePlayerPlay()", null);
		}
		catch(Exception ex)
		{
		    
		}
	}
	
	public void javascriptPlayerPause()
	{
		try
		{
			xwalkView.loadUrl("javascript:remotePlayerPause()", null);
		}
		catch(Exception ex)
		{
		    
		}
	}
	
	public void javascriptPlayerPrevious()
	{
		try
		{
		    xwalkView.loadUrl("javascript:remotePlayerPrevious()", null);
		}
		catch(Exception ex)
		{
		    
		}
	}
	
	public void javascriptPlayerNext()
	{
		try
		{
			xwalkView.loadUrl("javascript:remotePlayerNext()", null);
		}
		catch(Exception ex)
		{
		    
		}
	}
	
	/**
	 * Sets the music stream volume as a fraction of its maximum.
	 */
	public void setSystemMusicVolume(float Vol)
	{
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// The product is cast to int, which truncates: with a maximum of 15 and Vol 0.5, 7.5
		// becomes 7.
		int value = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * Vol);
		// Flag 0 changes the volume without showing the system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
	}
	
	/**
	 * Returns the launcher icon as the default notification image.
	 */
	public Bitmap getDefaultNotificationIcon()
	{
		return ((BitmapDrawable)getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
    }
	
	public class NotificationIcon implements Runnable
	{
		/**
		 * Volatile makes the worker thread's writes visible to the thread that later calls
		 * getBitmap.
		 */
		private volatile URL imageUrl;
		private volatile Bitmap largeIcon;
		
		public NotificationIcon(URL paramURL)
		{
			imageUrl = paramURL;
		}
		
		@Override
		public void run()
		{
			try
			{
				// Any failure, including a null url from getURLForBiggerImages, leaves the bitmap
				// null.
				largeIcon = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
			}
			catch (Exception e)
			{
				largeIcon = null;
			}
		}
		
		public Bitmap getBitmap()
		{
			try
			{
				return largeIcon;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}
	
	/**
	 * Starts a worker thread and then waits for it with join, so the caller blocks until the
	 * download ends. The network access still runs off the calling thread, which Android requires
	 * when the caller is the main thread.
	 */
	public Bitmap getBitmapFromURL(URL paramURL, boolean highRes)
	{
		NotificationIcon notificationIcon;
		
		// Make an nice high res image for the lockscreen
		if(highRes)
		{
			URL newParamURL = getURLForBiggerImages(paramURL);
			notificationIcon = new NotificationIcon(newParamURL);
		}
		else
		{
			notificationIcon = new NotificationIcon(paramURL);
		}
		
		Thread thread = new Thread(notificationIcon);
		thread.start();
		Bitmap bmp = null;
		try
		{
			thread.join();
			bmp = notificationIcon.getBitmap();
		}
		catch (InterruptedException e1)
		{
			// Only an interrupt during the wait falls back to the normal-size url; a high-res
			// download that fails returns null without a retry.
			if(highRes)
			{
				bmp = getBitmapFromURL(paramURL, false);
			}
		}
		
		return bmp;
	}
	
	/**
	 * Returns the url of a larger version of the image: 55x55 becomes 200x200 and /34s/ becomes /300x300/.
	 */
	private URL getURLForBiggerImages(URL paramURL)
	{
		if(paramURL != null)
		{
			try
			{
				// replaceAll takes regular expressions, but neither pattern has special
				// characters, so ".../55x55bb.jpg" becomes ".../200x200bb.jpg" and ".../34s/a.jpg"
				// becomes ".../300x300/a.jpg".
				return new URL(paramURL.toString().replaceAll("55x55", "200x200").replaceAll("/34s/", "/300x300/"));
			}
			catch (MalformedURLException e)
			{
				return null;
			}
		}
		return null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes results on to the view so it receives the results of activities it started.
		xwalkView.onActivityResult(requestCode, resultCode, intent);
	}
}
