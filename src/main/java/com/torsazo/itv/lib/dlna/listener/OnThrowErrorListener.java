/*
 * Lets the app react to an error code raised while searching.
 */
package com.torsazo.itv.lib.dlna.listener;

/**
 * Receives the set-top box proxy's error code (502) from DeviceSearchReceiver.
 */
public interface OnThrowErrorListener {
	void throwError(int errorCode);
}
