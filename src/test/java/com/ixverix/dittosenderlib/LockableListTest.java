/*
 * Checks that two LockableLists created with the same identifier leave the first one registered,
 * even after the second is finalized.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lists registered under an identifier. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockableListTest {
	@Test
	public void aLaterListWithTheSameIdentifierLeavesTheFirstRegistered() throws Throwable {
		LockableList<String> first = new LockableList<>("LockableListTest");
		LockableList<String> second = new LockableList<>("LockableListTest");

		// finalize is called directly instead of waiting for garbage collection, and it must not
		// unregister the first list.
		second.finalize();
		assertSame(first, LockableList.getInstance("LockableListTest"));
	}
}
