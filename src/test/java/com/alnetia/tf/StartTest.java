/*
 * Checks that the manifest's launcher entry is the game's TfActivity subclass, that its content
 * layout holds a JNIView as first child, and which engine calls a fresh start makes.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsTheGameWithItsViewAndReachesTheEngine() throws Exception {
		TfActivity activity = Game.launch().get();

		assertEquals("com.alnetia.benjibananasmygamez.JNIActivity", activity.getClass().getName());
		// The layout is the content view's first child, one level below android.R.id.content.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof JNIView);
		assertEquals(Arrays.asList("setPackageName(com.alnetia.benjibananasmygamez)", "canPlayBackgroundMusic(true)",
				"canPlaySoundEffects(true)", "onStart()"), Game.engine());
	}
}
