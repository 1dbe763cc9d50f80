/*
 * Glue between Android and the native library "jni". Native code calls the static methods to play
 * music through MediaPlayerThread and effects through one shared SoundPool, show a hidden EditText
 * that captures soft-keyboard text, open URLs and share text or images with a Twitter or Facebook
 * app. The native methods carry events such as touches, keys, typed text, sound loads and music
 * completion back the other way. The static app, main_handler and root fields have to be assigned
 * before the methods that use them run; init_lib needs app. Instances serve only as listeners.
 */
package com.alnetia.tf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class JNILib implements MediaPlayer.OnCompletionListener, SoundPool.OnLoadCompleteListener {

	public static Application app;
	public static Context context;	
	public static Handler main_handler;
	public static Object inputLock = new Object();
	public static ViewGroup root;
	public static int screen_width;
	public static int screen_height;

	/**
	 * The hidden input field while it is shown, otherwise null. It is set and cleared on the
	 * main_handler thread, and keyboard_show also reads it on its caller's thread as a quick first
	 * check.
	 */
	private static EditText the_keyboard;

	static {
		// Loads the library when the class is first initialised, before any native method declared
		// here can be called.
		System.loadLibrary("jni");
	}

	private static String TAG = "tf";
	/**
	 * Shared by all sound_ methods; at most 60 streams play at once.
	 */
	private static SoundPool sounds = new SoundPool(60, AudioManager.STREAM_MUSIC, 0);
			
	/**
	 * Only stored and returned by this class; 0 until set_framerate is called.
	 */
	private static int framerate = 0;	

	public void onLoadComplete(SoundPool pool, int sound_id, int status) {
		Log.d(TAG, "Sound status " + status + " for sound id " + sound_id + ".");
		// SoundPool reports success as status 0; failed loads are only logged and native code
		// never hears of them.
		if (status == 0) {
			soundLoaded(sound_id);
		}
	}

	public static void init_lib(String apkPath) {
		Log.d(TAG, "JNILib.init_lib");
		// Order: native init with the APK path, then both documents directories, then the locale,
		// then the music player is fetched and the sound-load listener is registered.
		init(apkPath);

		// getDir creates the directory if needed, and both the user and the application documents
		// directory point at this one path.
		File path = app.getDir("files", 0);
		setUserDocumentsDir(path.toString());
		setApplicationDocumentsDir(path.toString());

		Locale locale = Locale.getDefault(); 
		Log.d(TAG, "country " + locale.getCountry());
		Log.d(TAG, "language " + locale.getLanguage());
		setLocales(locale.getLanguage(), locale.getCountry());

		// The returned player is discarded; the call only obtains it during init.
		MediaPlayerThread.getMplayer(JNILib.app);
		// A fresh instance is enough, since the listener keeps no state of its own.
		sounds.setOnLoadCompleteListener(new JNILib());

	}

	public static void resize(int width, int height) {
		// Stays 1.0 if the metrics lookup throws, so native code always gets a usable scale; for
		// example 1080x1920 at density 3.0 passes (1080, 1920, 3.0).
		float density = 1.0f;
		try {
			density = app.getResources().getDisplayMetrics().density;
			Log.e(TAG, "Got a display size density of " + density);
		} catch (Exception caughtException) {
			Log.e(TAG, "Trying to acquire display metrics: " + caughtException.toString());
		}
		screen_width = width;
		screen_height = height;
		nativeResize(screen_width, screen_height, density);
	}

	private static native void setLocales(String language, String country);
	
	private static native void nativeResize(int width, int height, float density);

	private static native void setUserDocumentsDir(String path);

	private static native void setApplicationDocumentsDir(String path);

	public void onCompletion(MediaPlayer mp) {
		musicFinished();
	}

	public static void music_load(String fname) {
		// Stops the current track before the new file is loaded into the same shared player.
		music_stop();

		MediaPlayerThread mpt = MediaPlayerThread.getMplayer(JNILib.app);
		mpt.load(fname);

	}

	public static void music_play(boolean should_loop) {

		MediaPlayerThread mpt = MediaPlayerThread.getMplayer(JNILib.app);
		mpt.play(should_loop);
	}

	public static void music_pause() {
		MediaPlayerThread mpt = MediaPlayerThread.getMplayer(JNILib.app);
		mpt.pause();

	}

	public static void music_unpause() {
		MediaPlayerThread mpt = MediaPlayerThread.getMplayer(JNILib.app);
		mpt.unpause();
	}

	public static void music_stop() {
		MediaPlayerThread mpt = MediaPlayerThread.getMplayer(JNILib.app);
		mpt.stopMusic();
	}

	public static void music_set_volume(float v) {
		MediaPlayerThread mpt = MediaPlayerThread.getMplayer(JNILib.app);
		mpt.setVolume(v);
	}

	public static int sound_load(String fname) {
		Log.d("sound_load", fname);
		AssetManager am = app.getAssets();
		try {
			// Drops everything up to and including the first '/', so "data/a.ogg" becomes "a.ogg";
			// a name with no '/' stays whole, because indexOf returns -1 and the substring starts
			// at 0.
			fname = fname.substring(fname.indexOf('/') + 1);
			AssetFileDescriptor fd = am.openFd(fname);
			try {
				// Priority 1. openFd only works for assets stored uncompressed, and any failure
				// lands in the catch below.
				int i = sounds.load(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), 1);
				Log.e(TAG, "loaded sound " + i + " from file " + fname + " offset " + fd.getStartOffset() + " size " + fd.getLength());
				return i;
			} finally {
				// Closed whether or not load throws.
				fd.close();
			}
		} catch (Exception caughtException) {
			Log.e(TAG, "sound_load error: " + caughtException.toString());
		}
		// 0 tells native code that loading failed.
		return 0;
	}

	public static int sound_play(int sound_id, float volume, boolean looping, float pitch) {
		// Loop count -1 repeats forever and 0 plays once; both channels get the same volume.
		// Returns the stream id that the stop, pause and unpause calls take.
		int stream_id = sounds.play(sound_id, volume, volume, 0, looping ? -1 : 0, pitch);
		return stream_id;
	}

	public static void sound_stop(int stream_id) {
		sounds.stop(stream_id);
	}

	public static void sound_pause(int stream_id) {
		sounds.pause(stream_id);
	}

	public static void sound_unpause(int stream_id) {
		sounds.resume(stream_id);
	}

	public static void sound_unload(int sound_id) {
		sounds.unload(sound_id);
	}

	/**
	 * SoundPool applies setRate, setLoop and setVolume to a stream, so the id passed here and in
	 * the next two methods has to be one returned by sound_play.
	 */
	public static void sound_set_pitch(int sound_id, float pitch) {
		sounds.setRate(sound_id, pitch);
	}

	public static void sound_set_looping(int sound_id, boolean looping) {
		sounds.setLoop(sound_id, looping ? -1 : 0);
	}

	public static void sound_set_volume(int sound_id, float volume) {
		sounds.setVolume(sound_id, volume, volume);
	}

	/**
	 * Only one field is made. Quick repeated calls can each post a creation before the first sets
	 * the_keyboard, so the posted creation checks again.
	 */
	public static void keyboard_show() {
		if (the_keyboard == null) {

			Log.d(TAG, "keyboard_show");
			main_handler.post(new Runnable() {
				public void run() {
					if (the_keyboard != null) {
						return;
					}
					Log.d(TAG, "Going to create a new EditText");
					final EditText et = new EditText(app);
					et.setSingleLine();					
					et.setImeOptions(EditorInfo.IME_ACTION_DONE);

					et.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							Log.d(TAG, "onTextChanged "+s+" "+start+" " +before+" " +count);
							String ss = s.toString();
							// A change whose first inserted character is '\n' counts as Enter, for
							// example onTextChanged("ab\n", 2, 0, 1). Native code then gets
							// enterTextOnKeyboardDone instead of the text, and the keyboard is
							// hidden. Deletions have count 0, so they always take the else branch.
							if (count > 0 && ss.charAt(start) == '\n') {
								Log.d(TAG, "enter pressed!");
								enterTextOnKeyboardDone();								
								InputMethodManager in = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
								in.hideSoftInputFromWindow(et.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

							} else {
								// Passes the whole current text with TextWatcher's start, before
								// and count values, so native code can apply the edit.
								enterTextOnKeyboard(ss, start, before, count);								
							}
						}

						@Override
						public void afterTextChanged(Editable s) {
							Log.d(TAG, "afterTextChanged");							
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							Log.d(TAG, "beforeTextChanged");							
						}
					});

					et.setLongClickable(false);

					et.setFocusable(true);
					et.setFocusableInTouchMode(true);

					// A 1000x100 field pushed 10000 pixels to the right is laid out off screen,
					// yet it can still take focus and receive soft-keyboard input.
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(1000, 100);
					rlp.leftMargin = 10000;
					rlp.topMargin = 200;
					root.addView(et, rlp);

					et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							Log.d(TAG, "UNKNOWN EDITOR ACTION" + actionId);
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								Log.d(TAG, "keyboard done!");
								JNILib.enterTextOnKeyboardDone();
								InputMethodManager in = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
								in.hideSoftInputFromWindow(et.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
							// Returning false lets the default handling of the editor action run
							// as well.
							return false;
						}
					});

					// showSoftInput acts on the focused view, so focus is requested first.
					et.requestFocus();

					InputMethodManager in = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

					// Assigned last, once the field is added and focused; a keyboard_hide posted
					// later on the same handler runs after this and removes it.
					JNILib.the_keyboard = et;
					Log.w(TAG, "Done creating EditText");
				}
			});
		}
	}

	public static void keyboard_hide() {
		Log.d(TAG, "keyboard_hide");
		main_handler.post(new Runnable() {
			public void run() {
				root.removeView(the_keyboard);
				// Clearing the field lets the next keyboard_show build a new one.
				the_keyboard = null;
			}
		});
	}

	public static void open_url(String url) {

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// app is an Application context, not an activity, so starting an activity from it needs
		// NEW_TASK.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);

	}

	public static void system_deactivate_task() {
		Log.d(TAG,"Deactivating current activity?");
		// Only asks TalraTor to quit while an activity exists.
		if (TfActivity.main_activity != null) {
			TalraTor.maybeQuit();
		}
	}

	public static void set_framerate(int fr) {
		Log.d(TAG, "java: set_framerate " + fr);
		framerate = fr;		
	}

	public static int get_framerate() {
		return framerate;
	}

	public static Intent internalFindTwitterClient() {
		// Package name prefixes, checked in order of preference
		final String[] twitterApps = {
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android"
		};
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.setType("text/plain");
		// Lets the chosen app read the image URI that tweet may attach.
		tweetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		tweetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PackageManager pm = app.getPackageManager();
		List<ResolveInfo> lract = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// The outer loop walks the preferred prefixes and the inner loop the installed handlers,
		// so the earliest prefix with any match wins whatever order the query returns; with no
		// match the result is null, which canTweet reports as false.
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo ri : lract) {
				String p = ri.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					return tweetIntent;
				}
			}
		}
		return null;
	}

	public static boolean canTweet() {
		Intent i = internalFindTwitterClient();
		return i != null;
	}

	public static void tweet(final String txt, final String url, final String filename) {
		Intent intent = internalFindTwitterClient();
		if (intent != null) {

			// With empty txt and url, s is " " (length 1) and no text extra is added; any
			// non-empty part makes the length at least 2.
			String s = txt + " " + url;
			if (s.length() > 1) {
				intent.putExtra(Intent.EXTRA_TEXT, s);

			}

			if (filename.length() != 0) {
				File file = new File(filename);
				// The two-argument setReadable exists from API 9; passing false for ownerOnly
				// makes the file readable by every app, including the one receiving the intent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					file.setReadable(true, false);
				}
				Log.e(TAG, "Filename "+file.getAbsolutePath());
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// Takes the text after the last '.', so "shot.png" gives "png"; with no '.'
				// lastIndexOf returns -1 and the whole name is used.
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				String type = mime.getMimeTypeFromExtension(ext);
				ContentValues values = new ContentValues(2);
				values.put(MediaStore.Images.Media.MIME_TYPE, type);
				values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
				// Adds a MediaStore image row that points at the file path, to get a content URI
				// for EXTRA_STREAM; the intent type then changes from text/plain to the file's
				// MIME type.
				Uri screenshotUri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				intent.setType(type);
			}

			app.startActivity(intent);
		}
	}
	
	/**
	 * Same lookup as internalFindTwitterClient, with a single package prefix.
	 */
	public static Intent internalFindFacebookClient() {
		final String[] apps = {
				"com.facebook.katana",
		};
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PackageManager pm = app.getPackageManager();
		List<ResolveInfo> lract = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		for (int i = 0; i < apps.length; i++) {
			for (ResolveInfo ri : lract) {
				String p = ri.activityInfo.packageName;
				if (p != null && p.startsWith(apps[i])) {
					intent.setPackage(p);
					return intent;
				}
			}
		}
		return null;
	}

	public static boolean canShareOnFacebook() {
		Intent i = internalFindFacebookClient();
		return i != null;
	}

	public static void shareOnFacebook(final String txt, final String url, final String filename) {
		Intent intent = internalFindFacebookClient();
		if (intent != null) {

			String s = url;
			// Only a url longer than one character is added as text.
			if (s.length() > 1) {
				Log.e(TAG, "sharing url "+s);
				intent.putExtra(Intent.EXTRA_TEXT, s);

			}

			if (filename.length() != 0) {
				File file = new File(filename);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					file.setReadable(true, false);
				}
				Log.e(TAG, "Filename "+file.getAbsolutePath());
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				String type = mime.getMimeTypeFromExtension(ext);
				ContentValues values = new ContentValues(2);
				values.put(MediaStore.Images.Media.MIME_TYPE, type);
				values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
				Uri screenshotUri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				intent.setType(type);
			}

			app.startActivity(intent);
		}
	}
	
	/**
	 * As a static synchronized method it holds the JNILib class lock, so it never runs at the same
	 * time as musicFinished, canPlayBackgroundMusic, canPlaySoundEffects or iapRegisterFromStore.
	 */
	public static synchronized native void step();

	public static native void init(String apkPath);

	public static native void onStart();

	public static native void onStop();

	public static native void onRestart();

	public static native void onResume();

	public static native void onPause();

	public static native void onDestroy();

	public static native void setPackageName(String pn);

	/**
	 * Reached from onCompletion and synchronized on the same class lock, so it waits for any step
	 * in progress to finish.
	 */
	private static synchronized native void musicFinished();	

	private static native void soundLoaded(int sound_id);

	public static native void touch(final int index, final int e, float x, float y);

	public static native void keyPress(final int keyCode);

	public static native void iapPurchaseResponse(final String json);

	public static native void enterTextOnKeyboard(String text, int pos, int count, int after);

	public static native void enterTextOnKeyboardDone();

	public static native void adAdmobLoadGood(int adid);
	public static native void adAdmobLoadBad(int error_code);

	public static native void webNodeReceivedError(int nodeid, String errorstring);
	public static native void webNodePageFinished(int nodeid,String url);
	public static native void webNodeLoadUrl(int nodeid,String url);

	public static native void handleTouches();
	public static native void handleKeypresses();
	public static native void accelerometer(float x, float y, float z);	

	public static synchronized native void canPlayBackgroundMusic(boolean enabled);

	public static synchronized native void canPlaySoundEffects(boolean enabled);

	public static synchronized native void iapRegisterFromStore(String sku, String title	, String description, String jsonPrice, String sku_type);
}
