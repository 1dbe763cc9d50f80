/*
 * Robolectric tests of which key presses the launched activity passes to the engine as keyPress
 * calls.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
	private TfActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Game.launch().get();
		Game.clear();
	}

	private void press(int keyCode, int repeats) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		// Repeat 0 is the first down, and every further pass resends it as an auto-repeat before
		// one up.
		for (int repeat = 0; repeat <= repeats; repeat++) {
			activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, repeat));
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void backMenuAndSearchReachTheEngineOnRelease() {
		press(KeyEvent.KEYCODE_BACK, 0);
		press(KeyEvent.KEYCODE_MENU, 0);
		press(KeyEvent.KEYCODE_SEARCH, 0);

		// Each key is reported once, with back as -2, menu as -1 and search as -3.
		assertEquals(Arrays.asList("keyPress(-2)", "keyPress(-1)", "keyPress(-3)"), Game.engine());
	}

	@Test
	public void heldKeyFiresOnceAndHomeIsSwallowed() {
		press(KeyEvent.KEYCODE_MENU, 3);
		press(KeyEvent.KEYCODE_HOME, 0);

		// Three repeats of a held menu key still give one keyPress, and home neither reaches the
		// engine nor finishes the activity.
		assertEquals(Arrays.asList("keyPress(-1)"), Game.engine());
		assertEquals(false, activity.isFinishing());
	}
}
