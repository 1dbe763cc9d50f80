/*
 * Plays one background music track from the app's assets through a single MediaPlayer, and posts
 * every player operation to mHandler instead of running it on the caller's thread. getMplayer
 * creates, stores and starts the one shared instance. load first queues a stop and release of any
 * current track, then queues opening the named asset and preparing a new player. play, pause,
 * unpause and setVolume act on whichever player exists when their turn comes, and do nothing while
 * none is loaded.
 */
package com.alnetia.tf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

class MediaPlayerThread extends LooperThread
{
	static MediaPlayerThread mplayer;

	public Application app;


	/**
	 * Synchronized so that two first calls cannot both create and start a thread; later calls
	 * return the existing instance and ignore their app argument.
	 */
	public static synchronized MediaPlayerThread getMplayer(Application app)
	{
		if (mplayer != null) {
			return mplayer;
		}

		mplayer = new MediaPlayerThread();
		mplayer.app = app;
		mplayer.start();
		return mplayer;
	}

	void stopMusic()
	{
		// The player is released and set to null inside the posted task, so later queued tasks see
		// null and skip their work.
		mHandler.post(new Runnable() { public void run() {
			if (music_player != null) {
				Log.d("tf", "music stop.");
				music_player.stop();
				music_player.release();
				music_player = null;
			}
		}});
	}

	void load(String fnamef)
	{
		// Queued before the load task, so the old player is stopped and released before the new
		// one replaces the field.
		stopMusic();

		mHandler.post(new Runnable() { public void run() {
			music_player = new MediaPlayer();
			// Drops everything up to the first '/': "music/theme.ogg" gives "theme.ogg"; with no
			// '/', indexOf returns -1 and the whole name is kept.
			String fname = fnamef.substring(fnamef.indexOf('/')+1);
			Log.d("tf", "music_load "+fname);
			AssetManager am = app.getAssets();
			try {
				AssetFileDescriptor fd = am.openFd(fname);
				try {
					music_player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor is closed once setDataSource has used it, whether or not that
					// call succeeded.
					fd.close();
				}
				music_player.setOnCompletionListener(new JNILib());
				// prepare() is the synchronous form, so it blocks only this player's thread and
				// not the caller's.
				music_player.prepare();
			} catch (IOException e) {
				Log.e("tf", "music_player error: "+e.toString());
			}
		}});
	}

	void play(final boolean should_loop)
	{
		mHandler.post(new Runnable() { public void run() {
			if (music_player != null) {
				music_player.setLooping(should_loop);
				music_player.start();
			}
		}});
	}

	void pause()
	{
		mHandler.post(new Runnable() { public void run() {
			if (music_player != null) {
				music_player.pause();
			}
		}});
	}

	void unpause()
	{
		mHandler.post(new Runnable() { public void run() {
			if (music_player != null) {
				music_player.start();
			}
		}});
	}

	void setVolume(final float f)
	{
		mHandler.post(new Runnable() { public void run() {
			if (music_player != null) {
				music_player.setVolume(f, f);
			}
		}});
	}

	public MediaPlayer music_player;
}
