package com.ixverix.dittosenderlib;

/**
 * The two sides of a share.
 */
public enum DittoRole {
	Sender,
	Receiver
}
