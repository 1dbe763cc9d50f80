/*
 * Robolectric tests of which activity lifecycle steps reach the engine, and that only the newest
 * activity reports them.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@Test
	public void lifecycleReachesTheEngineButNotTheFirstResume() throws Exception {
		ActivityController<? extends TfActivity> game = Game.launch();

		game.pause().stop().restart().resume().pause().stop().destroy();

		// The launch's own resume is not reported, while its start and every later step are;
		// launch also sends the package name and two audio flags first.
		assertEquals(Arrays.asList("setPackageName(com.alnetia.benjibananasmygamez)", "canPlayBackgroundMusic(true)",
				"canPlaySoundEffects(true)", "onStart()", "onPause()", "onStop()", "onRestart()", "onStart()",
				"onResume()", "onPause()", "onStop()", "onDestroy()"), Game.engine());
	}

	@Test
	public void anOlderActivityChangesNothingOnceANewerOneIsCreated() throws Exception {
		ActivityController<? extends TfActivity> older = Game.launch();
		Game.launch();
		Game.clear();

		// After a second launch, the older activity's pause, resume, stop and destroy do not reach
		// the engine at all.
		older.pause().resume().pause().stop().destroy();

		assertEquals(Collections.emptyList(), Game.engine());
	}
}
