package com.alnetia.tf;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;

/**
 * The host's part of SoundPool.load(FileDescriptor, ...), which Robolectric leaves to a native
 * player it lacks: the sound is kept under the path "fd:offset+length", and its load reported
 * complete later on the main looper, as the real pool does.
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {
	@Implementation
	protected int load(FileDescriptor fd, long offset, long length, int priority) {
		final String path = "fd:" + offset + "+" + length;
		// The path-based load gives the id and records plays under this path.
		int id = load(path, priority);
		// Posted rather than called, so the listener hears of the load only after this returns the
		// id and the main looper runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notifyPathLoaded(path, true);
			}
		});
		return id;
	}
}
