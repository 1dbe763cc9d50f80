package com.alnetia.tf;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
	private static void press(TfActivity activity, int keyCode, int repeats) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		for (int repeat = 0; repeat <= repeats; repeat++) {
			activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, repeat));
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void backMenuAndSearchReachTheEngineOnRelease() throws Exception {
		TfActivity activity = Game.launch().get();
		Game.clear();

		press(activity, KeyEvent.KEYCODE_BACK, 0);
		press(activity, KeyEvent.KEYCODE_MENU, 0);
		press(activity, KeyEvent.KEYCODE_SEARCH, 0);

		assertEquals(Arrays.asList("keyPress(-2)", "keyPress(-1)", "keyPress(-3)"), Game.engine());
	}

	@Test
	public void heldKeyFiresOnceAndHomeIsSwallowed() throws Exception {
		TfActivity activity = Game.launch().get();
		Game.clear();

		press(activity, KeyEvent.KEYCODE_MENU, 3);
		press(activity, KeyEvent.KEYCODE_HOME, 0);

		assertEquals(Arrays.asList("keyPress(-1)"), Game.engine());
		assertEquals(false, activity.isFinishing());
	}
}
