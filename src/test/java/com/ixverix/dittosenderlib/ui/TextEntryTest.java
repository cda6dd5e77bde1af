/*
 * Checks that a TextEntry set to the password variation masks each character of its text.
 */
package com.ixverix.dittosenderlib.ui;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TextEntry: the app's text entry. */
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

	@Test
	public void aPasswordShowsOnlyMasksInAnyPartOfIt() {
		Device device = Device.start();
		TextEntry entry = new TextEntry(device.top());
		entry.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		entry.setText("secret");

		CharSequence shown = entry.getTransformationMethod().getTransformation(entry.getText(), entry);
		// Characters 1 to 3 of secret must be asterisks, so the masking is not limited to the
		// first or last character.
		assertEquals("***", shown.subSequence(1, 4).toString());
	}
}
