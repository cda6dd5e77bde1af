package com.ixverix.javautilities;

/**
 * Stats capture points of the video pipeline. getTag() gives the code handed to the native
 * stats calls; the codes follow the declaration order.
 */
public enum StatsCaptureTag {
	AP_CAPTURE_GRAB_SCREEN_START,
	AP_CAPTURE_GRAB_SCREEN_END,
	AP_CAPTURE_SCALE_START,
	AP_CAPTURE_SCALE_END,
	AP_CAPTURE_COLOR_CONVERT_START,
	AP_CAPTURE_COLOR_CONVERT_END,
	AP_CAPTURE_ENQUEUE,
	AP_CAPTURE_DEQUEUE,
	AP_CAPTURE_ENCODE_START,
	AP_CAPTURE_ENCODE_SUBMISSIONS,
	AP_CAPTURE_ENCODE_END,
	AP_SEND_QUEUE_START,
	AP_SEND_QUEUE_END;

	public int getTag() {
		return ordinal();
	}
}
