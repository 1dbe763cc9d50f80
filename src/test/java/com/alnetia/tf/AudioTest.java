/*
 * Robolectric tests of JNILib's audio calls: music from the assets plays and reports its end,
 * loading again ends the playing player, and sound effects load into a SoundPool whose finished
 * loads reach the engine. Each test starts from a launched game with its surface created.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Before
	public void startTheEngine() throws Exception {
		// Asset tracks last 60 ms for the host's media player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60, 0));
		// Calling onSurfaceCreated by hand runs JNILib.init_lib as the GL thread would; clear then
		// drops the launch and init calls.
		Game.launch().get().mView.onSurfaceCreated(null, null);
		Game.clear();
	}

	private static MediaPlayer player() {
		return MediaPlayerThread.getMplayer(null).music_player;
	}

	@Test
	public void musicPlaysAnAssetAndItsEndReachesTheEngine() throws Exception {
		JNILib.music_load("data/snd/a.ogg");
		JNILib.music_play(false);

		Game.await(() -> Game.engine().contains("musicFinished()"));
		assertEquals(Arrays.asList("musicFinished()"), Game.engine());
	}

	@Test
	public void loadingNewMusicStopsThePlayingTrack() throws Exception {
		JNILib.music_load("data/snd/a.ogg");
		JNILib.music_play(true);
		Game.await(() -> player() != null && player().isPlaying());
		MediaPlayer first = player();

		JNILib.music_load("data/snd/a.ogg");

		// The second load is expected to release the first player, whose shadow ends in state END,
		// and make a new one, without any musicFinished call.
		Game.await(() -> player() != first && player() != null);
		assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(first)).getState());
		assertEquals(Collections.emptyList(), Game.engine());
	}

	@Test
	public void soundLoadsFromAssetsPlaysAndItsLoadReachesTheEngine() throws Exception {
		int sound = JNILib.sound_load("data/snd/a.ogg");
		// Load completion is posted to the main looper, so soundLoaded shows only after idling.
		Game.idle();
		int stream = JNILib.sound_play(sound, 0.5f, true, 1f);

		assertNotEquals(0, sound);
		assertNotEquals(0, stream);
		assertEquals(Arrays.asList("soundLoaded(" + sound + ")"), Game.engine());
		AssetFileDescriptor asset = JNILib.app.getAssets().openFd("snd/a.ogg");
		SoundPool pool = ReflectionHelpers.getStaticField(JNILib.class, "sounds");
		ShadowSoundPool.Playback playback = ((ShadowSoundPool) Shadow.extract(pool))
				.getPathPlaybacks("fd:" + asset.getStartOffset() + "+" + asset.getLength()).get(0);
		assertEquals(-1, playback.loop);
		assertEquals(0.5f, playback.leftVolume, 0f);
	}

	@Test
	public void missingSoundGivesZeroAndNoLoad() throws Exception {
		assertEquals(0, JNILib.sound_load("data/snd/missing.ogg"));
		Game.idle();
		assertEquals(Collections.emptyList(), Game.engine());
	}
}
