/*
 * Robolectric tests that launch MainActivity as the launcher would and build the MusicService it
 * starts. They then drive the app through the entry points Android uses: the page's JavaScript
 * interface, notification PendingIntents, media-button broadcasts, the WebViewClient, back
 * presses, permission results and the file chooser. Results are read from what Robolectric
 * records, such as the web view's last loaded URL or evaluated script, posted notifications,
 * started or stopped activities and services, audio focus calls, dialogs and toasts. Broadcasts
 * and dialog clicks post work to the main looper, so tests idle it before checking.
 */
package com.norrira.cliggo_music.valentine_music_radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.google.android.gms.ads.InterstitialAd;
import com.norrira.cliggo_music.valentine_music_radio.Service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * What the app does, run from MainActivity and NotificationBroadcast as Android calls them.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MainActivityTest
{
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ModifiedXWalkView view;
	/**
	 * The object the page reaches as AndroidJSInterface; calling its methods directly plays the
	 * page's part.
	 */
	private MainActivity.JavaScriptInterface page;
	private ServiceController<MusicService> musicService;
	
	@Before
	public void startFromLauncher()
	{
		app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate, resume and visible, so the page load and the
		// service start have already happened.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.modifiedxwalkview);
		page = (MainActivity.JavaScriptInterface) shadowOf(view).getJavascriptInterface("AndroidJSInterface");
		// Robolectric does not run started services by itself, so the service is built from the
		// intent the activity sent; its onCreate links it to the activity and posts the first
		// notification.
		Intent service = shadowOf(app).getNextStartedService();
		musicService = Robolectric.buildService(MusicService.class, service).create().startCommand(0, 1);
	}
	
	private Notification notification()
	{
		// Only one notification id is used, so the first posted notification is the current one;
		// this throws if none has been posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
	}
	
	private String lastUrl()
	{
		// Both page loads and javascript: commands sent with loadUrl show up here.
		return shadowOf(view).getLastLoadedUrl();
	}
	
	@Test
	public void startLoadsThePageStartsMusicServiceAndAd() throws Exception
	{
		assertEquals("file:///android_asset/index.html", lastUrl());
		assertTrue(shadowOf(view).getWebViewClient() instanceof ModifiedWebViewClient);
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertSame(musicService.get(), activity.musicService);
		// The notification carries this title before the page has sent any track info.
		assertEquals("Valentine Love Radio", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		
		// The bundled page defines each function that the app calls
		try (InputStream in = activity.getAssets().open("index.html"))
		{
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String function : new String[] { "remotePlayerPlay", "remotePlayerPause", "remotePlayerPrevious", "remotePlayerNext", "navigateExternalParameters" })
			{
				// A function missing from the asset fails here, rather than leaving a notification
				// button with nothing to call.
				assertTrue(function, html.contains("function " + function + "("));
			}
		}
		
		// The ad was loaded at start, shown on resume and loaded again when closed
		Field ad = MainActivity.class.getDeclaredField("mInterstitialAd");
		// mInterstitialAd is private, so it is read by reflection.
		ad.setAccessible(true);
		// In the InterstitialAd class used here, loadAd sets loaded, and show clears it before
		// calling onAdClosed; true can only come from a load after the last show.
		assertTrue(((InterstitialAd) ad.get(activity)).isLoaded());
	}
	
	@Test
	public void deepLinksAtStartAndWhileRunning()
	{
		MainActivity linked = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cliggo://station/2"))).setup().get();
		ModifiedXWalkView linkedView = linked.findViewById(R.id.modifiedxwalkview);
		assertEquals("file:///android_asset/index.html?startup_parameters=station/2", shadowOf(linkedView).getLastLoadedUrl());
		
		// A running activity gets the link through onNewIntent. The decoded path is
		// station/2");x(, and it must arrive as a quoted JavaScript string with the slash as \/
		// and the quote as \", so the call's argument cannot end early.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cliggo://station/2%22);x(")));
		assertEquals("navigateExternalParameters(\"station\\/2\\\");x(\");", shadowOf(view).getLastEvaluatedJavascript());
	}
	
	@Test
	public void trackInfoPlayStateAndVolumeFromThePage() throws Exception
	{
		// Only the larger variant of the image exists; smaller than the launcher icon, so it is not scaled down
		File folder = Files.createTempDirectory("covers").toFile();
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "cover200x200.png"));
		// Clears track info first so the image checked below comes from this call.
		page.resetTitleInfo();
		// The URL names cover55x55.png, which does not exist; the width of 32 below shows that
		// cover200x200.png was the file read.
		page.setNewTrackInfo("Love FM", "Ballads", new File(folder, "cover55x55.png").toURI().toString());
		// Reporting play rebuilds the notification with Pause and the ongoing flag, and requests
		// audio focus.
		page.setStatusPlay(true);
		Notification playing = notification();
		assertEquals("Love FM", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ballads", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(32, playing.getLargeIcon().getBitmap().getWidth());
		assertEquals("Pause", playing.actions[1].title);
		assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The listener is kept so the check below can show that pausing abandons the same one that
		// playing requested.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audioManager).getLastAudioFocusRequest().streamType);
		
		page.setStatusPlay(false);
		assertEquals("Play", notification().actions[1].title);
		assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
		
		page.setVolume(0.5f);
		// The expected volume is half the stream maximum, rounded down, e.g. a maximum of 15 gives
		// 7.
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		page.resetTitleInfo();
		// Clearing track info drops the cached bitmap too.
		assertNull(activity.currentNotificationBitmap);
	}
	
	@Test
	public void emptyTrackInfoAndMalformedImageUrl()
	{
		int launcherWidth = activity.getDefaultNotificationIcon().getWidth();
		// Empty strings leave no title or text at all, not empty text, and an empty image URL
		// keeps the launcher icon.
		page.setNewTrackInfo("", "", "");
		assertNull(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
		assertNull(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(launcherWidth, notification().getLargeIcon().getBitmap().getWidth());
		
		// Text that is not a URL is dropped rather than stored, and the icon stays the launcher
		// icon.
		page.setNewTrackInfo("Love FM", "Ballads", "no url");
		assertNull(activity.currentNotificationBitmapURL);
		assertEquals(launcherWidth, notification().getLargeIcon().getBitmap().getWidth());
	}
	
	private void send(Notification.Action action) throws Exception
	{
		// send only queues the broadcast; idling the main looper delivers it before the check.
		action.actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void notificationButtonsDriveThePage() throws Exception
	{
		// Action order follows addAction in MusicService: 0 previous, 1 play or pause, 2 next.
		send(notification().actions[0]);
		assertEquals("javascript:remotePlayerPrevious()", lastUrl());
		send(notification().actions[1]);
		assertEquals("javascript:remotePlayerPlay()", lastUrl());
		send(notification().actions[2]);
		assertEquals("javascript:remotePlayerNext()", lastUrl());
		page.setStatusPlay(true);
		// The notification is read again after setStatusPlay, because the rebuilt one has a middle
		// action that sends pause.
		send(notification().actions[1]);
		assertEquals("javascript:remotePlayerPause()", lastUrl());
		
		notification().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		
		// Dismissing the notification stops MusicService and also starts MainActivity.
		notification().deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Destroying the service cancels its notification and unlinks it from the activity.
		musicService.destroy();
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertNull(activity.musicService);
	}
	
	private void pressKey(int action, int keyCode)
	{
		// The KeyEvent travels in EXTRA_KEY_EVENT of an ACTION_MEDIA_BUTTON broadcast, the form in
		// which Android delivers media buttons.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void mediaKeysDriveThePage()
	{
		// The headset button toggles: while not playing, it plays.
		pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		assertEquals("javascript:remotePlayerPlay()", lastUrl());
		page.setStatusPlay(true);
		pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals("javascript:remotePlayerPause()", lastUrl());
		pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("javascript:remotePlayerNext()", lastUrl());
		// Key-up events are ignored, so the last URL is still the one from NEXT.
		pressKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("javascript:remotePlayerNext()", lastUrl());
		pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("javascript:remotePlayerPrevious()", lastUrl());
		// Stop is handled as pause.
		pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals("javascript:remotePlayerPause()", lastUrl());
	}
	
	@Test
	public void linksStayOrOpenInAnotherApp()
	{
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/index.html#stations"));
		// Asset URLs and the site's own host stay in the web view, and the host matches regardless
		// of letter case.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://www.CLiGGO.com/radio"));
		assertNull(shadowOf(app).getNextStartedActivity());
		
		assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=cliggo"));
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=cliggo"), shadowOf(app).getNextStartedActivity().getData());
		// The share: prefix is removed and the rest is opened with ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(view, "share:https://www.cliggo.com/radio"));
		Intent shared = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shared.getAction());
		assertEquals(Uri.parse("https://www.cliggo.com/radio"), shared.getData());
		// A foreign host opens outside even though its path and query contain the site name and
		// android_asset, so a plain substring match on the whole URL would fail this.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/cliggo?page=android_asset"));
		assertEquals(Uri.parse("https://example.com/cliggo?page=android_asset"), shadowOf(app).getNextStartedActivity().getData());
		
		// checkActivities makes startActivity fail when no app resolves the intent; the client
		// then shows a toast and still reports the URL as handled.
		shadowOf(app).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/"));
		assertEquals("No matching app found!", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void backGoesBackElseAsksToQuit()
	{
		shadowOf(view).setCanGoBack(true);
		activity.onBackPressed();
		// With history, back goes back exactly once and opens no dialog.
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		
		shadowOf(view).setCanGoBack(false);
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to quit Valentine Love Radio App?", shadowOf(dialog).getMessage().toString());
		// The negative button keeps the activity running; the positive one below finishes it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void storagePermission()
	{
		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		shadowOf(app).grantPermissions(permission);
		// Once the permission is granted, both checks return true.
		assertTrue(activity.checkPermissionREAD_EXTERNAL_STORAGE(activity));
		assertTrue(ModifiedWebViewClient.hasPermissions(activity, permission));
		
		shadowOf(app).denyPermissions(permission);
		assertFalse(ModifiedWebViewClient.hasPermissions(activity, permission));
		assertFalse(activity.checkPermissionREAD_EXTERNAL_STORAGE(activity));
		// When denied and no explanation is due, the permission is requested at once with the
		// activity's request code, and no dialog is shown.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { permission }, asked.requestedPermissions);
		assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, asked.requestCode);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		
		// Android says to explain first
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		assertFalse(activity.checkPermissionREAD_EXTERNAL_STORAGE(activity));
		// With an explanation due, no new request is made yet; the last request is still the
		// earlier object.
		assertSame(asked, shadowOf(activity).getLastRequestedPermission());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("External storage permission is necessary", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button makes the request, recorded as a new PermissionsRequest
		// object.
		assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
		
		activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, new String[] { permission }, new int[] { PackageManager.PERMISSION_DENIED });
		// A denied result only shows a toast.
		assertEquals("Access denied, unable to load last session data (login, playlists, etc.).", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void fileChooserHandsTheChosenFileToThePage() throws Exception
	{
		// The web view's provider, which Android hands in, parses the chooser's result
		ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
		// parseResult calls through the web view factory's provider statics. This proxy returns
		// the result intent's data for RESULT_OK and null otherwise, and the provider proxy is put
		// into the private sProviderInstance field by reflection.
		final Object statics = Proxy.newProxyInstance(loader, new Class<?>[] { WebViewFactoryProvider.Statics.class }, (proxy, method, args) ->
			(int) args[0] == Activity.RESULT_OK ? new Uri[] { ((Intent) args[1]).getData() } : null);
		Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
		provider.setAccessible(true);
		provider.set(null, Proxy.newProxyInstance(loader, new Class<?>[] { WebViewFactoryProvider.class }, (proxy, method, args) -> statics));
		
		// A one-element array lets the anonymous callback store the value it receives.
		final Uri[][] chosen = new Uri[1][];
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>()
		{
			@Override
			public void onReceiveValue(Uri[] value)
			{
				chosen[0] = value;
			}
		}, new WebChromeClient.FileChooserParams()
		{
			// What the web view hands in for an <input type="file">
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return new String[] { "audio/*" }; }
			@Override public boolean isCaptureEnabled() { return false; }
			@Override public CharSequence getTitle() { return null; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"); }
		});
		// The chrome client starts the intent that the params' createIntent built.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		
		Uri file = Uri.parse("content://media/external/audio/1");
		// The value reaches chosen only through ModifiedXWalkView.onActivityResult, so this checks
		// that the activity hands its result on to the view.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		// The provider field is reset for later tests; the callback has already run, so the
		// assertion after it is unaffected.
		provider.set(null, null);
		assertArrayEquals(new Uri[] { file }, chosen[0]);
	}
}
