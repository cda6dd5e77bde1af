/*
 * Robolectric tests of GenericKeyboard, a fragment that builds a grid of key views from what its
 * subclass returns. The nested Keyboard gives three keys per row and two per column, six in all,
 * each of weight 1. One test sends the fragment through the back stack and expects its rebuilt
 * view to hold only six keys, attached to the window and with right-focus links. The other expects
 * pressing one key to leave another key's background unpressed.
 */
package com.ixverix.javautilities.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericKeyboardTest {
	/**
	 * Uses platform resources from android.R, so the tests need none of their own.
	 */
	public static class Keyboard extends GenericKeyboard {
		@Override protected void onKeyFocus(int x, int y, String label) { }
		@Override protected void onKey(int x, int y, String label) { }
		@Override protected int getKeyColor() { return android.R.color.black; }
		@Override protected float getKeyWeight(int x, int y) { return 1; }
		/**
		 * The label is the x digit then the y digit, so key (1, 0) reads "10".
		 */
		@Override protected String getKeyLabel(int x, int y) { return "" + x + y; }
		@Override protected int getKeyBackground() { return android.R.drawable.btn_default; }
		@Override protected int getInflationLayout() { return android.R.layout.activity_list_item; }
		@Override protected int getKeysPerRow() { return 3; }
		@Override protected int getKeysPerColumn() { return 2; }
	}

	private static Keyboard show(FragmentActivity activity) {
		Keyboard keyboard = new Keyboard();
		// commitNow runs the transaction before returning, so the fragment is added and its key
		// views exist when show returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keyboard).commitNow();
		return keyboard;
	}

	@Test
	public void aKeyboardBackFromTheBackStackHasOnlyItsNewKeys() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Keyboard keyboard = show(activity);

		// Replacing the keyboard and then popping the back stack destroys its view and builds it
		// again; the asserts expect six keys afterwards, not the old keys added to the new ones.
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.getSupportFragmentManager().popBackStackImmediate();

		assertEquals(6, keyboard.getKeyCount());
		assertTrue(keyboard.getKey(0).isAttachedToWindow());
		// In the rebuilt grid, key (0, 0) must name key (1, 0)'s id as its next focus to the
		// right.
		assertEquals(keyboard.getKey(1, 0).getId(), keyboard.getKey(0, 0).getNextFocusRightId());
	}

	@Test
	public void pressingAKeyHighlightsOnlyThatKey() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Keyboard keyboard = show(activity);

		keyboard.getKey(0, 0).setPressed(true);

		// If both keys drew the same Drawable object, its state would show pressed on key (1, 0)
		// as well.
		assertFalse(contains(keyboard.getKey(1, 0).getBackground().getState(), android.R.attr.state_pressed));
		assertTrue(contains(keyboard.getKey(0, 0).getBackground().getState(), android.R.attr.state_pressed));
	}

	/**
	 * Linear search of a drawable state array for one state attribute.
	 */
	private static boolean contains(int[] states, int state) {
		for (int each : states)
			if (each == state)
				return true;
		return false;
	}
}
