package com.ixverix.dittosenderlib;

/**
 * Anything that Ditto registers and finds by type or class. begin() starts it and end() stops it.
 */
public interface DittoHandler {
	DittoHandlerType getType();
	DittoActivity getDittoActivity();
	DittoApplication getDittoApplication();
	DittoService getDittoService();
	DittoCapture getDittoCapture();
	DittoWrapper getDittoWrapper();
	Ditto getDitto();
	void begin();
	void end();
	Class<?> getDittoHandlerClass();
}
