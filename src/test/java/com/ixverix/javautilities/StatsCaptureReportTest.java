/*
 * Robolectric tests of StatsCaptureReport as a Parcelable. Putting a report in a Bundle must not
 * make the Bundle report file descriptors. Reading a report back from a Parcel is expected to drop
 * only an entry that fails to parse, keep the others and leave the parcel right after the report's
 * data.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StatsCaptureReportTest {
	@Test
	public void aReportInABundleCarriesNoFileDescriptors() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("report", new StatsCaptureReport(null, false, 1, 0));

		assertFalse(bundle.hasFileDescriptors());
	}

	@Test
	public void aPairThatFailsToParseSkipsOnlyItself() {
		HashMap<String, Object> stats = new HashMap<>();
		// A Double under the timestamp key; the three-entry size asserted below shows this entry,
		// and only this one, is missing after the round trip.
		stats.put(StatsCaptureReport.LOCAL_TIMESTAMP_KEY, 12.5);
		stats.put(StatsCaptureReport.LOCAL_TIME_SECONDS_KEY, 7L);
		stats.put(StatsCaptureReport.LOCAL_TIME_MICROSECONDS_KEY, 250L);
		stats.put(StatsCaptureReport.CPU_USAGE_KEY, 0.5);
		Parcel parcel = Parcel.obtain();
		new StatsCaptureReport(stats, true, 3, 4).writeToParcel(parcel, 0);
		// A marker written after the report; reading it back last shows the report's reader
		// consumed exactly its own data, even with an entry skipped.
		parcel.writeString("next");
		// Rewinds the parcel so the constructor reads from the report's first byte.
		parcel.setDataPosition(0);

		HashMap<String, Object> read = new StatsCaptureReport(parcel).getReport();

		assertEquals(3, read.size());
		assertEquals(7L, read.get(StatsCaptureReport.LOCAL_TIME_SECONDS_KEY));
		assertEquals(250L, read.get(StatsCaptureReport.LOCAL_TIME_MICROSECONDS_KEY));
		assertEquals(0.5, read.get(StatsCaptureReport.CPU_USAGE_KEY));
		assertEquals("next", parcel.readString());
		parcel.recycle();
	}
}
