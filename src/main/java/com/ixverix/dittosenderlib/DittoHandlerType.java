package com.ixverix.dittosenderlib;

/**
 * Kind of a DittoHandler. Ditto keys its registry by name(), so the names must not change.
 */
public enum DittoHandlerType {
	Ditto,
	DittoApplication,
	DittoActivity,
	DittoFragment,
	DittoService,
	DittoWrapper,
	DittoCapture,
	DittoContext,
	DittoTouchback,
	DittoNotifications,
	DittoLogger
}
